/*
 * Master-table half of a master/detail screen. Its toolbar is built for the owning CMdeModel, and
 * saving is delegated there so master and detail rows go out together. When the owner carries
 * authorisation, the select statement gets the authorised where clause and table exports are
 * refused when forbidden.
 */
package com.callebex.np.gui.mde;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DBHelper;
import com.callebex.npx.ap.Aphelper;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.Apinfo;

import java.awt.HeadlessException;

/**
 * 主从模型中的总单模型。工具条的命令交给主从模型(CMdeModel)处理，保存由主从模型一起保存总单和细单。
 * CMasterModelA是带授权、细单查询条件等功能的完整版本，继承本类。
 */
public abstract class CMasterModel extends CSteModel {
	protected CMdeModel mdemodel;

	public CMasterModel() {
	}

	public CMasterModel(CFrame frame, String title, CMdeModel mdemodel) throws HeadlessException {
		super(frame, title);
		this.mdemodel = mdemodel;
	}

	public CMdeModel getMdemodel() {
		return mdemodel;
	}

	/**
	 * The toolbar is created for mdemodel, so master and detail toolbar commands are dispatched by
	 * CMdeModel.actionPerformed.
	 */
	protected CStetoolbar createToolbar() {
		return MdeControlFactory.createMdetoolbar(mdemodel);
	}

	/**
	 * 授权的主从模型加上授权的查询条件
	 */
	public String buildSelectSql(String wheres) {
		// With no authorisation model, or an empty authorised condition, the base select is
		// returned unchanged.
		String sql = super.buildSelectSql(wheres);
		if (!(mdemodel instanceof CMdeModelAp))
			return sql;
		String apwheres = ((CMdeModelAp) mdemodel).getApvalue(Apinfo.APNAME_WHERES);
		if (apwheres.length() == 0)
			return sql;
		// The authorised condition is wrapped in parentheses before filtering, so an "or" inside
		// it cannot loosen the other where conditions it is joined to.
		return DBHelper.addWheres(sql, Aphelper.filterApwheres("(" + apwheres + ")"));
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
	 * 总单不单独保存
	 */
	public int doSave() {
		// Returns the error-row count from CMdeModel.doSave, or -1 when nothing was saved.
		return mdemodel.doSave();
	}
}
