/*
 * Saves a single-table screen. process accepts only the model's save command and calls doSave on a
 * fresh connection. It then commits when the ResultCommand's result is 0 and rolls back otherwise.
 * doSave runs on_beforesave for every row, writes all rows with one save2DB call, and runs
 * on_aftersave for every row only when that call succeeded. Subclasses give the model and the
 * table name, and may override the two hooks. Both hooks run inside the transaction that process
 * ends.
 */
package com.callebex.np.server.process;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DBModel2Jdbc;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.RequestProcessorAdapter;

import java.sql.Connection;

/**
 * Saves the rows of a single-table screen. Request: [0] StringCommand(the model's
 * getSaveCommandString()), [1] DataCommand(the modified rows). Reply: [0] ResultCommand with one
 * line result per row, or [0] StringCommand "-ERROR:..". All rows are saved in one transaction,
 * rolled back when any row fails.
 */
public abstract class SteProcessor extends RequestProcessorAdapter {

	/** The screen's model, built without a frame. */
	protected abstract CSteModel getSteModel();

	/** The table (or view) of the screen. */
	protected abstract String getTablename();

	/** The table the rows are written to. */
	public String getDbtablename() {
		// doSave writes to this name, so overriding it moves the writes without changing
		// getTablename.
		return getTablename();
	}

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		String command = req.getCommand();
		// Other commands, or a missing one, go to super.process untouched.
		if (command == null || !command.equals(getSteModel().getSaveCommandString())) {
			return super.process(userinfo, req, resp);
		}
		DBTableModel dbmodel = ((DataCommand) req.commandAt(1)).getDbmodel();
		Connection con = null;
		try {
			con = getConnection();
			// The flag is passed as false here.
			ResultCommand rc = doSave(con, userinfo, dbmodel, false);
			// rc is sent after a rollback too, so the client sees the per-row results of a failed
			// save.
			if (rc.getResult() == 0) {
				con.commit();
			} else {
				con.rollback();
			}
			resp.addCommand(rc);
		} catch (Exception e) {
			logger.error("save " + getDbtablename(), e);
			// Exceptions thrown by the hooks land here. The transaction is rolled back and only
			// the error string is sent.
			if (con != null) con.rollback();
			resp.addCommand("-ERROR:" + e.getMessage());
		} finally {
			close(con);
		}
		return 0;
	}

	/**
	 * Writes the rows (by their dbstatus) to getDbtablename() without committing; on_beforesave
	 * runs for every row first, on_aftersave for every row when all rows were saved.
	 */
	public ResultCommand doSave(Connection con, Userruninfo userinfo, DBTableModel dbmodel,
			boolean detectcheckoutstatus) throws Exception {
		// Every on_beforesave runs before anything is written. A hook that throws stops the save
		// before save2DB is called.
		for (int row = 0; row < dbmodel.getRowCount(); row++) {
			on_beforesave(con, userinfo, dbmodel, row);
		}
		ResultCommand rc = DBModel2Jdbc.save2DB(con, userinfo, getDbtablename(), null,
				dbmodel.getDisplaycolumninfos(), dbmodel, null, false);
		// The after hooks run only when every row was saved, and before process commits. A throw
		// there is caught by process and rolled back.
		if (rc.getResult() == 0) {
			for (int row = 0; row < dbmodel.getRowCount(); row++) {
				on_aftersave(con, userinfo, dbmodel, row);
			}
		}
		return rc;
	}

	/** Before a row is written; throwing aborts the save. */
	public void on_beforesave(Connection con, Userruninfo userinfo, DBTableModel dbmodel, int row)
			throws Exception {
	}

	/** After all rows were written, once per row; throwing aborts the save. */
	public void on_aftersave(Connection con, Userruninfo userinfo, DBTableModel saveddbmodel, int row)
			throws Exception {
	}
}
