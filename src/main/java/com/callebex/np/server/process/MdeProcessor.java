/*
 * Saves a master/detail screen in one transaction. process accepts only the model's save command,
 * takes the master and detail row models from the request and passes them to doSave with commit
 * on, then copies the collected ResultCommands into the reply. doSave works in a fixed order: it
 * deletes the detail rows of the affected masters, saves the masters, copies the master key values
 * into the linked detail rows, saves the details, and then commits or rolls back. Subclasses
 * supply the model and both table names. getDbMastertablename and getDbDetailtablename are the
 * names doSave actually writes to.
 */
package com.callebex.np.server.process;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DBModel2Jdbc;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.server.RequestProcessorAdapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

/**
 * Saves a master/detail screen. Request: [0] StringCommand(the model's getSaveCommandString()),
 * [1] DataCommand master rows, [2] DataCommand detail rows. Reply: [0] ResultCommand of the
 * master, [1] ResultCommand of the detail, or [0] StringCommand "-ERROR:..". One transaction.
 */
public abstract class MdeProcessor extends RequestProcessorAdapter {

	/** The screen's model, built without a frame. */
	protected abstract CMdeModel getMdeModel();

	/**
	 * The master table's name; getDbMastertablename returns it unchanged unless it is overridden.
	 */
	protected abstract String getMastertablename();

	protected abstract String getDetailtablename();

	/** The table the master rows are written to. */
	public String getDbMastertablename() {
		return getMastertablename();
	}

	/** The table the detail rows are written to. */
	public String getDbDetailtablename() {
		return getDetailtablename();
	}

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		String command = req.getCommand();
		// Any other command, or a request with no command, is handed to super.process untouched
		// and its return value is passed on.
		if (command == null || !command.equals(getMdeModel().getSaveCommandString())) {
			return super.process(userinfo, req, resp);
		}
		// The casts run before the try, so a request whose commands 1 or 2 are not DataCommands
		// throws out of process without an "-ERROR:" reply.
		DBTableModel master = ((DataCommand) req.commandAt(1)).getDbmodel();
		DBTableModel detail = ((DataCommand) req.commandAt(2)).getDbmodel();
		Connection con = null;
		try {
			con = getConnection();
			Vector<ResultCommand> results = new Vector<ResultCommand>();
			// With commit true, doSave ends the transaction itself. results gets the master
			// ResultCommand, plus the detail ResultCommand when the master succeeded, so the reply
			// holds one or two commands.
			doSave(con, userinfo, master, detail, results, true);
			for (ResultCommand rc : results) {
				resp.addCommand(rc);
			}
		} catch (Exception e) {
			logger.error("save " + getDbMastertablename(), e);
			// con is null only when getConnection failed. Results are copied into the reply only
			// after doSave returns, so after an exception the reply holds just the error string.
			if (con != null) con.rollback();
			resp.addCommand("-ERROR:" + e.getMessage());
		} finally {
			close(con);
		}
		return 0;
	}

	/**
	 * Deletes the detail rows of each deleted master (by the detail's relate columns), then writes
	 * the master rows, then the detail rows; a detail row takes its relate
	 * columns from its master row (the one whose tmppkid is the row's relatevalue). The two ResultCommands are added to results. With
	 * commit, the transaction is committed when both succeeded, else rolled back. A failed detail save marks the master rows not saved.
	 */
	public void doSave(Connection con, Userruninfo userinfo, DBTableModel masterdbmodel,
			DBTableModel detaildbmodel, Vector<ResultCommand> results, boolean commit) throws Exception {
		CMdeModel mde = getMdeModel();
		// Both lists are comma-separated and paired by position. The bound i < both lengths
		// ignores the extra names of the longer list: "a,b" against "x" pairs only a with x.
		String[] mcols = mde.getMasterRelatecolname().split(",");
		String[] dcols = mde.getDetailRelatecolname().split(",");
		for (int m = 0; m < masterdbmodel.getRowCount(); m++) {
			// Only master rows with dbstatus 3 reach the delete. All these deletes run before the
			// master save, on the same connection.
			if (masterdbmodel.getdbStatus(m) != 3)
				continue;
			// For mcols "billid,seq" and dcols "bid,sq", this builds "delete from <detail table>
			// where bid=? and sq=?".
			String sql = "delete from " + getDbDetailtablename();
			for (int i = 0; i < mcols.length && i < dcols.length; i++)
				sql += (i == 0 ? " where " : " and ") + dcols[i].trim() + "=?";
			PreparedStatement ps = con.prepareStatement(sql);
			try {
				for (int i = 0; i < mcols.length && i < dcols.length; i++)
					ps.setString(i + 1, masterdbmodel.getRecordThunk(m).getdbValueAt(masterdbmodel.getColumnindex(mcols[i].trim())));
				ps.executeUpdate();
			} finally {
				// The statement is closed even when executeUpdate throws; the exception then
				// leaves doSave before anything is committed.
				ps.close();
			}
		}
		// The master save happens after the deletes on the same connection, so deletes and writes
		// share one transaction.
		ResultCommand mrc = DBModel2Jdbc.save2DB(con, userinfo, getDbMastertablename(), null,
				masterdbmodel.getDisplaycolumninfos(), masterdbmodel, null, false);
		results.add(mrc);
		ResultCommand drc = null;
		// When the master save fails, the detail is neither linked nor saved, drc stays null, and
		// with commit the transaction is rolled back.
		if (mrc.getResult() == 0) {
			if (detaildbmodel.getRowCount() > 0) {
				// a detail row names its master by the master row's tmppkid (relatevalue); save2DB
				// leaves the saved values (e.g. a key from a sequence) in the master model
				for (int row = 0; row < detaildbmodel.getRowCount(); row++) {
					String rv = detaildbmodel.getRecordThunk(row).getRelatevalue();
					// A detail row with no relatevalue keeps its own relate values. The loop does
					// not stop at the first match, so if tmppkids repeat, the last matching master
					// row wins.
					for (int m = 0; rv != null && m < masterdbmodel.getRowCount(); m++) {
						if (!rv.equals(masterdbmodel.getRecordThunk(m).getTmppkid()))
							continue;
						for (int i = 0; i < mcols.length && i < dcols.length; i++)
							detaildbmodel.setItemValue(row, dcols[i].trim(), masterdbmodel.getItemValue(m, mcols[i].trim()));
					}
				}
			}
			// The detail save runs even when there are no detail rows; the ResultCommand is added
			// in every case.
			drc = DBModel2Jdbc.save2DB(con, userinfo, getDbDetailtablename(), null,
					detaildbmodel.getDisplaycolumninfos(), detaildbmodel, null, false);
			results.add(drc);
			if (drc.getResult() != 0)
				DBModel2Jdbc.setNotsaved(mrc, "细单保存失败," + drc.getMessage());
		}
		if (commit) {
			// Commit needs both saves to have succeeded; drc is null when the master failed. With
			// commit false, ending the transaction is left to the caller.
			if (drc != null && drc.getResult() == 0) {
				con.commit();
			} else {
				con.rollback();
			}
		}
	}
}
