/*
 * Editable list of the rules stored for one function id, shown inside a modal dialog built by
 * showDialog. The constructor fills the rule-type drop-down from every registered rule class.
 * Queries are limited to ruleopid, and new rows get that id. "设置规则" builds the selected row's
 * rule, runs its setupUI against rulecaller and writes back the edited expr. After a save, the
 * shared rule cache is cleared.
 */
package com.callebex.np.rule.enginee;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.panedesign.DpanestoreHelper;
import com.callebex.np.gui.panedesign.SettaborderDlg;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steform;
import com.callebex.np.rule.define.Rulebase;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * 界面设置：一个功能的规则(np_op_rule)列出、新增、修改、删除、保存，"设置规则"打开该规则类型的设置对话框(Rulebase.setupUI)；"字段顺序"设计表单；
 * caller是规则所属界面的模型(CSteModel或CMdeModel)。
 */
public class Oprule_ste extends CSteModel {
	String ruleopid = "";
	Object rulecaller = null;

	public Oprule_ste(CFrame frame) {
		super(frame, "功能规则");
		DBColumnDisplayInfo col = getDBColumnDisplayInfo("ruletype");
		if (col != null) {
			col.setEditcomptype("combobox");
			// Each class's static getRuleypes is called by reflection; a class that fails is
			// logged and skipped, and the other classes still add their types.
			for (Class c : Ruleenginee.ruleclasses) {
				try {
					for (String t : (String[]) c.getMethod("getRuleypes").invoke(null))
						col.addComboxBoxItem(t, t);
				} catch (Exception e) {
					logger.error("规则类型" + c.getName(), e);
				}
			}
		}
	}

	public String getTablename() {
		return "np_op_rule";
	}

	public String getSaveCommandString() {
		return "np:保存功能规则";
	}

	protected String getOtherWheres() {
		// With no opid set, the filter becomes opid=-1 instead of an empty condition; the id is
		// inserted into the SQL text exactly as given.
		return "opid=" + (ruleopid.length() == 0 ? "-1" : ruleopid);
	}

	protected String getSqlOrderby() {
		return "order by ruleid";
	}

	protected CStetoolbar createToolbar() {
		CStetoolbar tb = super.createToolbar();
		tb.addCommandbutton("设置规则", "打开规则类型的设置对话框");
		return tb;
	}

	protected int on_new(int row) {
		// New rows belong to the function being edited, so they load back under the same filter.
		dbmodel.setItemValue(row, "opid", ruleopid);
		return 0;
	}

	protected int on_actionPerformed(String command) {
		// A null frame means the model was built by showDialog, so exiting closes the surrounding
		// dialog window.
		if (command.equals("退出功能") && frame == null) {
			java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(getRootpanel());
			if (w != null)
				w.dispose();
			return 0;
		}
		// Returning -1 leaves every command other than "设置规则" unhandled here.
		if (!command.equals("设置规则"))
			return -1;
		int row = getRow();
		if (row < 0)
			return 0;
		// Committing first ensures that ruletype and expr are read from the model with any edit
		// still in progress in the table included.
		commitEdit();
		Rulebase rule = Ruleenginee.createRule(getItemValue(row, "ruletype"), getItemValue(row, "expr"));
		if (rule == null) {
			warnMessage("提示", "请先选择规则类型");
			return 0;
		}
		try {
			// A cancelled dialog leaves the row unchanged; exceptions from setupUI are logged and
			// shown to the user.
			if (!rule.setupUI(rulecaller))
				return 0;
		} catch (Exception e) {
			logger.error("setup", e);
			errorMessage("设置规则错误", e.getMessage());
			return 0;
		}
		if (dbmodel.getdbStatus(row) == 0)
			dbmodel.setdbStatus(row, 2);
		setItemValue(row, "expr", rule.getExpr());
		tableChanged(row);
		bindDataSetEnable(row);
		return 0;
	}

	/**
	 * 保存后重新读入规则，新开的界面按新规则执行
	 */
	protected void on_aftersave() {
		Ruleenginee.reload();
	}

	/**
	 * 表单字段的顺序(SettaborderDlg)保存为表单的设计(form/模型类名.form)，重新打开功能后按它排列
	 */
	static void setupTaborder(JDialog owner, CSteModel model) {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		for (DBColumnDisplayInfo c : model.getFormcolumndisplayinfos()) {
			// Row-number columns and hidden columns are left out of the order dialog.
			if (!c.getColtype().equals("行号") && !c.isHide())
				cols.add(c);
		}
		SettaborderDlg dlg = new SettaborderDlg(owner, "字段顺序", cols);
		dlg.pack();
		dlg.setVisible(true);
		if (!dlg.getOk())
			return;
		DpanestoreHelper.saveTaborder(Steform.getFormname(model), dlg.getColumns());
		model.infoMessage("字段顺序", "已保存，重新打开功能后生效");
	}

	/**
	 * 功能opid的规则设置对话框，caller是该功能界面的模型
	 */
	public static void showDialog(Frame owner, String opid, Object caller) {
		JDialog dlg = new JDialog(owner, "界面设置:功能规则 " + opid, Dialog.ModalityType.APPLICATION_MODAL);
		// Passing null as the frame is what makes "退出功能" close this dialog instead of a frame.
		Oprule_ste ste = new Oprule_ste(null);
		ste.ruleopid = opid;
		ste.rulecaller = caller;
		dlg.getContentPane().add(ste.getRootpanel(), BorderLayout.CENTER);
		// The field-order button is offered only for a CSteModel, or for the master model of a
		// CMdeModel.
		final CSteModel formmodel = caller instanceof CMdeModel ? ((CMdeModel) caller).getMasterModel()
				: caller instanceof CSteModel ? (CSteModel) caller : null;
		if (formmodel != null) {
			final JDialog setupdlg = dlg;
			JButton btn = new JButton("字段顺序");
			btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setupTaborder(setupdlg, formmodel);
				}
			});
			JPanel p = new JPanel();
			p.add(btn);
			dlg.getContentPane().add(p, BorderLayout.SOUTH);
		}
		dlg.setSize(900, 500);
		dlg.setLocationRelativeTo(owner);
		// The rules are queried before setVisible, because the modal dialog blocks there until it
		// closes.
		ste.doQuery("");
		dlg.setVisible(true);
	}
}
