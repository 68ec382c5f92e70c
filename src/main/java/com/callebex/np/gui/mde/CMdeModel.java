/*
 * Coordinates a master table and a detail table. Detail rows are cached per master row under its
 * tmppkid, and only the selected master row's details sit in the detail table. detailmasterrow
 * records which master row that is. Before the table switches rows, keepDetail writes the current
 * rows back into the cache, and doSave does the same before collecting changes. Listeners on both
 * models keep this in sync: a master row change swaps the detail, and detail edits mark the master
 * modified. doSave sends one request with the save command, changed master rows and changed detail
 * rows, then writes the server's per-row results back.
 */
package com.callebex.np.gui.mde;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.CommandBase;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CModelBase;
import com.callebex.np.gui.ste.CSteModelListenerAdaptor;
import com.callebex.np.rule.enginee.Oprule_ste;
import com.callebex.np.rule.enginee.Ruleenginee;
import com.callebex.np.util.SendHelper;
import com.callebex.qf.common.Qfeditcontrol;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 主从模型：一个总单模型(CMasterModel)和一个细单模型(CDetailModel)，按关联列相关。
 * 每条总单的细单行按总单行的tmppkid保存在detaildbmodelmap中，细单表只显示当前总单行的细单。
 * 保存时总单和细单一起发送：[0]保存命令，[1]总单修改行，[2]细单修改行（relatevalue为总单的tmppkid）。
 */
public abstract class CMdeModel extends CModelBase {
	/**
	 * Used to log the exception when a save request fails.
	 */
	protected Category logger = Category.getInstance(CMdeModel.class);
	protected CFrame frame;
	protected String title = "";
	protected CMasterModel mastermodel;
	protected CDetailModel detailmodel;
	/**
	 * 总单行tmppkid -> 该总单行的细单
	 */
	protected HashMap<String, DBTableModel> detaildbmodelmap = new HashMap<String, DBTableModel>();
	protected Ruleenginee ruleeng;
	/**
	 * 细单表当前显示的是哪一行总单的细单
	 */
	private int detailmasterrow = -1;

	public CMdeModel() {
	}

	/**
	 * The abstract factories run inside this constructor, before a subclass's own field
	 * initialisers, so they must not depend on subclass fields. Listeners are attached only after
	 * both models exist.
	 */
	public CMdeModel(CFrame frame, String title) {
		this.frame = frame;
		this.title = title;
		mastermodel = createMastermodel();
		detailmodel = createDetailmodel();
		mastermodel.addActionListener(new MasterListener());
		detailmodel.addActionListener(new DetailListener());
	}

	protected abstract CMasterModel createMastermodel();

	protected abstract CDetailModel createDetailmodel();

	/**
	 * 总单关联列，多列用逗号分隔，和细单关联列一一对应
	 */
	public abstract String getMasterRelatecolname();

	public abstract String getDetailRelatecolname();

	public abstract String getSaveCommandString();

	public CMasterModel getMasterModel() {
		return mastermodel;
	}

	public CDetailModel getDetailModel() {
		return detailmodel;
	}

	public CFrame getParentFrame() {
		return frame;
	}

	/**
	 * Created lazily and only when an operation id is set; while it stays null, callers skip all
	 * rule checks.
	 */
	public Ruleenginee getRuleeng() {
		if (ruleeng == null && getOpid().length() > 0)
			ruleeng = new Ruleenginee(getOpid());
		return ruleeng;
	}

	/**
	 * The null check covers the no-argument constructor, which never creates mastermodel.
	 */
	@Override
	public void setUsequerythread(boolean usequerythread) {
		super.setUsequerythread(usequerythread);
		if (mastermodel != null)
			mastermodel.setUsequerythread(usequerythread);
	}

	/**
	 * 是否允许新增的总单没有细单
	 */
	protected boolean isAllownodetail() {
		return false;
	}

	protected int on_beforesave() {
		return 0;
	}

	/**
	 * 修改总单前调用，非0禁止修改
	 */
	protected int on_beforemodifymaster(int row) {
		return 0;
	}

	/**
	 * 子类处理自己的命令，返回0表示已处理，-1表示未处理
	 */
	protected int on_actionPerformed(String command) {
		return -1;
	}

	/**
	 * A subclass hook returning 0 consumes the command. Detail commands go to the detail model
	 * with "细单" removed, for example "新增细单" becomes "新增". Anything unrecognised goes to the master
	 * model with the original modifiers kept.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd == null || on_actionPerformed(cmd) == 0)
			return;
		if (cmd.equals("查询")) {
			doQuery();
		} else if (cmd.equals("保存")) {
			doSave();
		} else if (cmd.equals("新增细单") || cmd.equals("修改细单") || cmd.equals("删除细单")
				|| cmd.equals("撤消细单修改") || cmd.equals("细单导出为")) {
			// 细单命令去掉"细单"交给细单模型，如"撤消细单修改"->"撤消修改"
			detailmodel.actionPerformed(new ActionEvent(this, e.getID(), cmd.replace("细单", "")));
		} else if (cmd.equals("界面设置") || cmd.equals("细单界面设置")) {
			Oprule_ste.showDialog(frame, getOpid(), this);
		} else if (cmd.equals("总单导出为")) {
			mastermodel.actionPerformed(new ActionEvent(this, e.getID(), "导出为"));
		} else {
			mastermodel.actionPerformed(new ActionEvent(this, e.getID(), cmd, e.getModifiers()));
		}
	}

	public void doQuery() {
		mastermodel.doQuery();
	}

	public void onstartRun() {
	}

	/**
	 * 取总单行row的细单
	 */
	public DBTableModel getDetaildbmodel(int row) {
		DBTableModel masterdm = mastermodel.getDBtableModel();
		if (row < 0 || row >= masterdm.getRowCount())
			return null;
		if (row == detailmasterrow)
			return detailmodel.getDBtableModel();
		return detaildbmodelmap.get(masterdm.getTmppkid(row));
	}

	/**
	 * 显示总单行row的细单
	 */
	public void retrieveDetail(int row) {
		retrieveDetail(row, detailmasterrow);
	}

	/**
	 * 保留总单oldrow的细单，显示总单row的细单：先取缓存，没有缓存且不是新增的总单就从数据库查询
	 */
	protected void retrieveDetail(int row, int oldrow) {
		DBTableModel masterdm = mastermodel.getDBtableModel();
		DBTableModel dm = detailmodel.getDBtableModel();
		if (oldrow == detailmasterrow)
			keepDetail();
		dm.clearAll();
		detailmasterrow = row;
		if (row >= 0 && row < masterdm.getRowCount()) {
			String key = masterdm.getTmppkid(row);
			DBTableModel rows = detaildbmodelmap.get(key);
			if (rows == null && masterdm.getdbStatus(row) != 1) {
				rows = dm.copyStruct();
				detailmodel.doRetrieve(buildDetailWheres(row), rows);
				detaildbmodelmap.put(key, rows);
			}
			if (rows != null)
				dm.appendDbmodel(rows);
		}
		detailmodel.tableChanged();
	}

	/**
	 * 把细单表当前的行放回所属总单行的缓存中
	 */
	private void keepDetail() {
		// Does nothing when no valid master row is shown, for example after clearDetails or once
		// doSave has set detailmasterrow to -1.
		DBTableModel masterdm = mastermodel.getDBtableModel();
		if (detailmasterrow < 0 || detailmasterrow >= masterdm.getRowCount())
			return;
		DBTableModel dm = detailmodel.getDBtableModel();
		String key = masterdm.getTmppkid(detailmasterrow);
		DBTableModel rows = detaildbmodelmap.get(key);
		if (rows == null) {
			rows = dm.copyStruct();
			detaildbmodelmap.put(key, rows);
		}
		rows.clearAll();
		rows.appendDbmodel(dm);
	}

	/**
	 * 细单关联列=总单行row的关联列值
	 */
	String buildDetailWheres(int row) {
		// Columns are paired by position and any extra names on the longer side are ignored.
		// Example: master "a,b" with values 1 and O'K, detail "x,y" gives x='1' and y='O''K'.
		// Single quotes are doubled and null becomes ''.
		String[] mcols = getMasterRelatecolname().split(",");
		String[] dcols = getDetailRelatecolname().split(",");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mcols.length && i < dcols.length; i++) {
			String value = mastermodel.getDBtableModel().getItemValue(row, mcols[i].trim());
			if (sb.length() > 0)
				sb.append(" and ");
			sb.append(dcols[i].trim());
			sb.append("='").append(value == null ? "" : value.replace("'", "''")).append("'");
		}
		return sb.toString();
	}

	/**
	 * Called when the master is re-queried, so cached details of the replaced rows are dropped and
	 * the detail table empties.
	 */
	private void clearDetails() {
		detaildbmodelmap.clear();
		detailmasterrow = -1;
		detailmodel.getDBtableModel().clearAll();
		detailmodel.tableChanged();
	}

	/**
	 * 保存总单和细单，返回出错的行数，-1表示没有保存
	 */
	public int doSave() {
		// Pending cell edits in both tables are committed first so the checks below see them.
		mastermodel.commitEdit();
		detailmodel.commitEdit();
		if (on_beforesave() != 0)
			return -1;
		// Only the detail rows in the table are checked here; rows cached for other master rows
		// are not rechecked.
		for (int i = 0; i < detailmodel.getRowCount(); i++) {
			int status = detailmodel.getdbStatus(i);
			if ((status == 1 || status == 2) && detailmodel.checkRowforce(i) != 0) {
				detailmodel.setRow(i);
				return -1;
			}
		}
		if (getRuleeng() != null && (ruleeng.processIntercontrol(null, mastermodel, -1) != 0
				|| ruleeng.processIntercontrol(this, detailmodel, mastermodel.getRow()) != 0))
			return -1;
		// Copies the shown detail rows into the cache so the loop below sees every master row's
		// details in one place.
		keepDetail();
		DBTableModel masterdm = mastermodel.getDBtableModel();
		DBTableModel detailsend = detailmodel.getDBtableModel().copyStruct();
		for (int r = 0; r < masterdm.getRowCount(); r++) {
			String key = masterdm.getTmppkid(r);
			DBTableModel rows = detaildbmodelmap.get(key);
			int count = 0;
			boolean modified = false;
			for (int i = 0; rows != null && i < rows.getRowCount(); i++) {
				if (rows.getdbStatus(i) != 3)
					count++;
				if (rows.getdbStatus(i) != 0)
					modified = true;
			}
			// A master row only its details changed in is marked modified (2) so it is sent with
			// them.
			if (modified && masterdm.getdbStatus(r) == 0)
				masterdm.setdbStatus(r, 2);
			int status = masterdm.getdbStatus(r);
			if (status == 0)
				continue;
			// count excludes deleted rows (status 3), so a new master whose details were all
			// deleted is rejected unless isAllownodetail allows it.
			if (status == 1 && count == 0 && !isAllownodetail()) {
				errorMessage("错误", "第" + (r + 1) + "行总单没有细单，不能保存");
				return -1;
			}
			if ((status == 1 || status == 2) && mastermodel.checkRowforce(r) != 0) {
				mastermodel.setRow(r);
				return -1;
			}
			for (int i = 0; rows != null && i < rows.getRowCount(); i++) {
				if (rows.getdbStatus(i) == 0)
					continue;
				RecordTrunk rt = rows.getRecordThunk(i);
				// Each sent detail row carries its master's tmppkid, which links it to the
				// matching master row in the same request.
				rt.setRelatevalue(key);
				detailsend.appendRecord(rt);
			}
		}
		DBTableModel mastersend = masterdm.getModifiedData();
		if (mastersend.getRowCount() == 0 && detailsend.getRowCount() == 0) {
			mastermodel.setStatusmessage("没有要保存的数据");
			return 0;
		}
		ClientRequest req = new ClientRequest();
		req.addCommand(new StringCommand(getSaveCommandString()));
		DataCommand mcmd = new DataCommand();
		mcmd.setDbmodel(mastersend);
		req.addCommand(mcmd);
		DataCommand dcmd = new DataCommand();
		dcmd.setDbmodel(detailsend);
		req.addCommand(dcmd);
		String error = null;
		int errorct = 0;
		setWaitCursor();
		try {
			ServerResponse resp = SendHelper.sendRequest(req);
			// A StringCommand in first place carries a server error message; otherwise the first
			// result belongs to the master rows and the second, if present, to the detail rows.
			CommandBase cmd0 = resp.commandAt(0);
			if (cmd0 instanceof StringCommand)
				throw new Exception(((StringCommand) cmd0).getString());
			errorct = bindResults(mastersend, ((ResultCommand) cmd0).getLineresults());
			// firsterror is read right after each bindResults call because the next call resets
			// it; the master's first error wins over the detail's.
			error = firsterror;
			if (resp.getCommandcount() > 1 && resp.commandAt(1) instanceof ResultCommand)
				errorct += bindResults(detailsend, ((ResultCommand) resp.commandAt(1)).getLineresults());
			if (error == null)
				error = firsterror;
		} catch (Exception e) {
			logger.error("save error", e);
			error = e.getMessage();
			// A failed request counts every sent row as an error.
			errorct = mastersend.getRowCount() + detailsend.getRowCount();
		} finally {
			setDefaultCursor();
		}
		masterdm.clearDeleted();
		for (DBTableModel rows : detaildbmodelmap.values())
			rows.clearDeleted();
		// With detailmasterrow at -1, retrieveDetail skips keepDetail, so the pre-save detail
		// table cannot overwrite the cache; the current row's details are then reloaded from the
		// cache.
		detailmasterrow = -1;
		mastermodel.tableChanged();
		retrieveDetail(mastermodel.getRow(), -1);
		if (error != null) {
			mastermodel.setStatusmessage("保存失败," + errorct + "行出错");
			errorMessage("保存失败", error);
		} else
			mastermodel.setStatusmessage("保存成功");
		// Auto flows start only when the whole save succeeded.
		if (error == null && mastermodel.getQfeditctl() instanceof Qfeditcontrol)
			((Qfeditcontrol) mastermodel.getQfeditctl()).startAutoflows(mastersend);
		// Result: the number of rows that failed, 0 when nothing needed saving, -1 when a check
		// stopped the save.
		return errorct;
	}

	private String firsterror = null;

	/**
	 * 把服务器返回的每行保存结果（按发送顺序）写回发送的行：成功的行取返回的值，删除的行去掉；
	 * 返回出错的行数，第一条错误信息放在firsterror
	 */
	private int bindResults(DBTableModel sent, Vector results) {
		int errorct = 0;
		firsterror = null;
		for (int i = 0; i < sent.getRowCount() && i < results.size(); i++) {
			RecordTrunk rt = sent.getRecordThunk(i);
			RecordTrunk result = (RecordTrunk) results.elementAt(i);
			rt.setSaveresult(result.getSaveresult(), result.getSavemessage());
			if (result.getSaveresult() != 0) {
				if (errorct++ == 0)
					firsterror = result.getSavemessage();
				continue;
			}
			if (rt.getDbstatus() == 3) {
				rt.setDbdeleted(1);
				continue;
			}
			for (int c = 0; c < rt.size() && c < result.size(); c++) {
				rt.setValueAt(c, result.getValueAt(c));
				rt.setdbValueAt(c, result.getValueAt(c));
			}
			rt.setDbstatus(0);
		}
		return errorct;
	}

	/**
	 * The frame is null under the no-argument constructor, so the cursor is left alone then.
	 */
	public void setWaitCursor() {
		if (frame != null)
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void setDefaultCursor() {
		if (frame != null)
			frame.setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Messages are shown through the master model, which owns the visible window.
	 */
	public void errorMessage(String title, String msg) {
		mastermodel.errorMessage(title, msg);
	}

	public void infoMessage(String title, String msg) {
		mastermodel.infoMessage(title, msg);
	}

	/**
	 * 总单换行时换细单；重新查询时清空细单缓存；新增总单时显示空细单
	 */
	class MasterListener extends CSteModelListenerAdaptor {
		/**
		 * Comparing with detailmasterrow avoids reloading when the row is already shown.
		 */
		public void on_tablerowchanged(int newrow, int newcol, int oldrow, int oldcol) {
			if (newrow != detailmasterrow)
				retrieveDetail(newrow, detailmasterrow);
		}

		public void on_click(int row, int col) {
			if (row != detailmasterrow)
				retrieveDetail(row, detailmasterrow);
		}

		public void on_retrievestart() {
			clearDetails();
		}

		/**
		 * Called for every new master row without comparing, so the detail table switches to that
		 * row's cached rows or empties.
		 */
		public void on_new(int row) {
			retrieveDetail(row, detailmasterrow);
		}

		public int on_beforemodify(int row) {
			return on_beforemodifymaster(row);
		}
	}

	/**
	 * 新增细单要先有总单；新细单带上总单的关联列值，总单标记为修改
	 */
	class DetailListener extends CSteModelListenerAdaptor {
		/**
		 * Detail rows may be added only when the selected master row is the one whose details are
		 * shown; then rule and approval checks must both pass.
		 */
		public int on_beforenew() {
			int mrow = mastermodel.getRow();
			if (mrow < 0 || mrow != detailmasterrow) {
				errorMessage("提示", "请先选择或新增一条总单");
				return -1;
			}
			if (getRuleeng() != null && ruleeng.process(CMdeModel.this, "细单根据总单条件禁止新增", mrow, null) != 0) {
				errorMessage("提示", "这条总单不允许新增细单");
				return -1;
			}
			return canEditdetail(mrow);
		}

		public int on_beforemodify(int row) {
			int mrow = mastermodel.getRow();
			if (getRuleeng() != null && ruleeng.process(CMdeModel.this, "细单根据总单条件禁止修改", mrow, null) != 0) {
				errorMessage("提示", "这条总单的细单不允许修改");
				return -1;
			}
			return canEditdetail(mrow);
		}

		public int on_beforedel(int row) {
			return canEditdetail(mastermodel.getRow());
		}

		/**
		 * -1 with a message when the master's document is in approval (quick approval).
		 */
		int canEditdetail(int mrow) {
			// With no quick-approval control every master row may have its details edited.
			if (mastermodel.getQfeditctl() == null || mastermodel.getQfeditctl().canEditdetail(mrow))
				return 0;
			errorMessage("快速审批", "这条总单在审批中或已审批通过，细单不能修改");
			return -1;
		}

		/**
		 * Copies the master's relate-column values into the new detail row, paired by position as
		 * in buildDetailWheres. It also tags the row with the master's tmppkid and marks an
		 * unchanged master as modified so doSave sends it.
		 */
		public void on_new(int row) {
			int mrow = mastermodel.getRow();
			if (mrow < 0)
				return;
			DBTableModel masterdm = mastermodel.getDBtableModel();
			DBTableModel dm = detailmodel.getDBtableModel();
			String[] mcols = getMasterRelatecolname().split(",");
			String[] dcols = getDetailRelatecolname().split(",");
			for (int i = 0; i < mcols.length && i < dcols.length; i++)
				dm.setItemValue(row, dcols[i].trim(), masterdm.getItemValue(mrow, mcols[i].trim()));
			dm.getRecordThunk(row).setRelatevalue(masterdm.getTmppkid(mrow));
			if (masterdm.getdbStatus(mrow) == 0)
				masterdm.setdbStatus(mrow, 2);
		}

		/**
		 * Editing a detail row marks an unchanged master row as modified (2).
		 */
		public void on_modify(int row) {
			int mrow = mastermodel.getRow();
			DBTableModel masterdm = mastermodel.getDBtableModel();
			if (mrow >= 0 && masterdm.getdbStatus(mrow) == 0)
				masterdm.setdbStatus(mrow, 2);
		}
	}
}
