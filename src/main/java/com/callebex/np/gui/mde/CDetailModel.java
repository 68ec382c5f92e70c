/*
 * Detail-table half of a master/detail screen. Fetching and saving are done by the owning
 * CMdeModel, which calls doRetrieve with the relate-column condition of the selected master row.
 * It also routes save requests back to the master/detail model. There is no toolbar of its own;
 * export from the table's context menu is checked against the owner's authorisation before
 * running.
 */
package com.callebex.np.gui.mde;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DBHelper;
import com.callebex.npx.mde.CMdeModelAp;

import java.awt.HeadlessException;

/**
 * 主从模型中的细单模型。只显示当前总单行的细单；细单由主从模型按关联列取数和保存，没有自己的工具条。
 */
public abstract class CDetailModel extends CSteModel {
	protected CMdeModel mdemodel;

	public CDetailModel() {
	}

	/**
	 * The owning model must be passed so save and export checks can reach it; the no-argument
	 * constructor leaves mdemodel null.
	 */
	public CDetailModel(CFrame frame, String title, CMdeModel mdemodel) throws HeadlessException {
		super(frame, title);
		this.mdemodel = mdemodel;
	}

	public String getDtlflag() {
		return "1";
	}

	public CMdeModel getMdemodel() {
		return mdemodel;
	}

	public String getSaveCommandString() {
		return mdemodel.getSaveCommandString();
	}

	/**
	 * 细单的命令在总单工具条上
	 */
	protected CStetoolbar createToolbar() {
		return null;
	}

	/**
	 * 按条件取细单放入dm，子类可以改成自己的取数方式
	 */
	protected void doRetrieve(String wheres, DBTableModel dm) {
		String sql = buildSelectSql(wheres);
		String otherwheres = getOtherWheres();
		// Extra conditions are merged into the where clause before the order-by clause is
		// appended, so the order clause stays last.
		if (otherwheres != null && otherwheres.length() > 0)
			sql = DBHelper.addWheres(sql, otherwheres);
		String order = getSqlOrderby();
		if (order != null && order.length() > 0)
			sql = sql + " " + order;
		try {
			DBTableModel result = new RemotesqlHelper().doSelect(sql, 0, 100000);
			dm.bindMemds(result);
			// Fetched rows are marked status 0 (unchanged), so the save in CMdeModel does not send
			// them unless they are edited later.
			for (int i = 0; i < dm.getRowCount(); i++)
				dm.setdbStatus(i, 0);
		} catch (Exception e) {
			// On failure dm is left unbound and only a message is shown; the caller still caches
			// it as the row's detail.
			errorMessage("查询细单错误", e.getMessage());
		}
	}

	/**
	 * 表格右键菜单的导出不经过主从模型：授权禁止导出时不导出
	 */
	protected int on_actionPerformed(String command) {
		// Returning 0 marks the command as handled, so the export never runs.
		if (mdemodel instanceof CMdeModelAp && ((CMdeModelAp) mdemodel).forbidsExport(command)) {
			setStatusmessage("你没有导出的授权");
			return 0;
		}
		return super.on_actionPerformed(command);
	}

	/**
	 * 细单和总单一起保存
	 */
	public int doSave() {
		// Save always goes through the master/detail model so master and detail rows are sent in
		// one request.
		return mdemodel.doSave();
	}
}
