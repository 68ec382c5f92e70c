/*
 * Wraps the single-table model so that each query, new, modify, delete, save and export hook first
 * checks a role authorization value read through Aphelper by this model's op id. When that value
 * forbids the action, the hook sets a status message and stops without calling the parent. The
 * constructor applies per-column hide_ and initvalue_ values. buildSelectSql appends the wheres
 * value to every query, and isColumneditable honours forbidedit_. In develop mode the popup menu
 * offers a dialog for editing these values.
 */
package com.callebex.npx.ste;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DBHelper;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npx.ap.Aphelper;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * 按角色授权属性(Ap)控制的单表模型：禁止查询、新增、修改、删除，查询条件，禁止修改的列
 */
public abstract class CSteModelAp extends CSteModel implements ApIF {
	Vector<Apinfo> selfdefapinfos = new Vector<Apinfo>();

	public CSteModelAp() {
	}

	public CSteModelAp(CFrame frame, String title) throws HeadlessException {
		super(frame, title);
		// Runs the rule 自定义授权属性 against this model before the columns are adjusted.
		if (ruleeng != null)
			ruleeng.process(this, "自定义授权属性");
		// The column name is lower-cased for the key. A column PRICE is hidden by hide_price =
		// "true", and it gets its initial value from initvalue_price only when that value is
		// non-empty.
		for (DBColumnDisplayInfo c : formcolumndisplayinfos) {
			if ("true".equals(getApvalue("hide_" + c.getColname().toLowerCase())))
				c.setHide(true);
			String init = getApvalue("initvalue_" + c.getColname().toLowerCase());
			if (init != null && init.length() > 0)
				c.setInitvalue(init);
		}
	}

	/**
	 * 下载角色roleid在本功能上的授权属性
	 */
	public void downloadAp(String roleid) {
		Aphelper.downloadApvalues(roleid, getOpid());
	}

	public String getApvalue(String apname) {
		return Aphelper.getApvalue(getOpid(), apname);
	}

	public Vector<Apinfo> getParamapinfos() {
		return selfdefapinfos;
	}

	/**
	 * 规则"自定义授权属性"定义的授权属性
	 */
	public void addSelfdefapinfos(Vector<Apinfo> apinfos) {
		selfdefapinfos.addAll(apinfos);
	}

	public boolean isApCanquery() {
		// Only "true" forbids. An unset value ("" per ApIF) or any other text allows the action.
		return !"true".equals(getApvalue(Apinfo.APNAME_FORBIDQUERY));
	}

	public boolean isApCannew() {
		return !"true".equals(getApvalue(Apinfo.APNAME_FORBIDNEW));
	}

	public boolean isApCanmodify() {
		return !"true".equals(getApvalue(Apinfo.APNAME_FORBIDMODIFY));
	}

	public boolean isApCandelete() {
		return !"true".equals(getApvalue(Apinfo.APNAME_FORBIDDELETE));
	}

	protected int on_beforequery() {
		if (!isApCanquery()) {
			setStatusmessage("你没有查询的授权");
			return -1;
		}
		return super.on_beforequery();
	}

	protected int on_beforeNew() {
		if (!isApCannew()) {
			setStatusmessage("你没有新增的授权");
			return -1;
		}
		return super.on_beforeNew();
	}

	protected int on_beforemodify(int row) {
		if (!isApCanmodify()) {
			setStatusmessage("你没有修改的授权");
			return -1;
		}
		return super.on_beforemodify(row);
	}

	protected int on_beforedel(int row) {
		if (!isApCandelete()) {
			setStatusmessage("你没有删除的授权");
			return -1;
		}
		return super.on_beforedel(row);
	}

	protected int on_beforesave() {
		if ("true".equals(getApvalue(Apinfo.APNAME_FORBIDSAVE))) {
			setStatusmessage("你没有保存的授权");
			return -1;
		}
		return super.on_beforesave();
	}

	protected int on_actionPerformed(String command) {
		// Export and Export As both fall under forbidexport. The method returns 0 without calling
		// super, so the export does not run through this path.
		if ((command.equals("导出") || command.equals("导出为")) && "true".equals(getApvalue(Apinfo.APNAME_FORBIDEXPORT))) {
			setStatusmessage("你没有导出的授权");
			return 0;
		}
		return super.on_actionPerformed(command);
	}

	protected boolean isForbidReprint() {
		return "true".equals(getApvalue(Apinfo.APNAME_FORBIDREPRINT));
	}

	/**
	 * 电子档案的上传、下载、删除授权"opefiles.标题.upload|download|delete"，没有设置时允许
	 */
	protected boolean canEfile(String func) {
		String ap = getApvalue("opefiles." + getTitle() + "." + func);
		// An empty value or "1" allows the action; anything else, such as "0", forbids it. For a
		// title 合同, the upload check reads opefiles.合同.upload.
		return ap.length() == 0 || "1".equals(ap);
	}

	protected boolean canEfileupload() {
		return canEfile("upload");
	}

	protected boolean canEfiledownload() {
		return canEfile("download");
	}

	protected boolean canEfiledelete() {
		return canEfile("delete");
	}

	/**
	 * 开发模式下右键菜单有"授权属性设置"：按角色设置本功能的授权属性
	 */
	protected JPopupMenu createPopmenu() {
		JPopupMenu menu = super.createPopmenu();
		// The item is added only when develop is 1 and this model has an op id, because the dialog
		// is built for that op id.
		if (DefaultNPParam.develop == 1 && getOpid().length() > 0) {
			JMenuItem mi = new JMenuItem("授权属性设置");
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						ApSetupupDlgBase dlg = new ApSetupupDlgBase(getParentFrame(), "授权属性设置", CSteModelAp.this);
						dlg.buildUi(getOpid(), getFormcolumndisplayinfos());
						dlg.pack();
						dlg.setVisible(true);
					} catch (Exception ex) {
						errorMessage("授权属性设置", ex.getMessage());
					}
				}
			});
			menu.add(mi);
		}
		return menu;
	}

	/**
	 * 加上授权的查询条件
	 */
	public String buildSelectSql(String wheres) {
		String sql = super.buildSelectSql(wheres);
		String apwheres = getApvalue(Apinfo.APNAME_WHERES);
		if (apwheres.length() == 0)
			return sql;
		// The value is wrapped in parentheses before filtering, so a clause like a=1 or b=2 stays
		// grouped when added to the existing conditions. With no wheres value, the parent's SQL is
		// returned unchanged.
		return DBHelper.addWheres(sql, Aphelper.filterApwheres("(" + apwheres + ")"));
	}

	/**
	 * 授权"forbidedit_列名"为true的列不能修改
	 */
	protected boolean isColumneditable(int row, String colname) {
		// This is checked before the parent's rule, so forbidedit_ wins even where the parent
		// would allow editing. The column name is lower-cased, as in the constructor.
		if ("true".equals(getApvalue("forbidedit_" + colname.toLowerCase())))
			return false;
		return super.isColumneditable(row, colname);
	}
}
