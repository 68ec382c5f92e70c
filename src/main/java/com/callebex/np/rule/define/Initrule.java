/*
 * Rule that sets starting values on a newly added row. process splits expr into "column:value"
 * parts, replaces the keyword values with the current time, the current date or the current user
 * id, and writes each value into the caller's table. setupUI edits expr as text with the table's
 * columns listed as help.
 */
package com.callebex.np.rule.define;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * 新增初始值：expr为"列名:值"，多个用分号分开；新增行时给这些列赋初值。
 * 值可以是"当前时间"、"当前日期"、"当前人员ID"或常数。
 */
public class Initrule extends Rulebase {
	static String[] ruleTypes = { "新增初始值", "细单新增初始值" };

	public static boolean canProcessruletype(String ruletype) {
		for (String t : ruleTypes) {
			if (t.equals(ruletype))
				return true;
		}
		return false;
	}

	public static String[] getRuleypes() {
		return ruleTypes;
	}

	public int process(Object caller, int row) throws Exception {
		DBTableModel dm = ExprCalcer.callerDbmodel(caller);
		// Nothing happens without a table or when row is outside it.
		if (dm == null || row < 0 || row >= dm.getRowCount() || expr == null)
			return 0;
		for (String colvalue : expr.split(";")) {
			int p = colvalue.indexOf(':');
			if (p <= 0)
				continue;
			// The value is trimmed before keyword matching, so " 当前日期 " still counts as the date
			// keyword; any other text is stored as written.
			String value = colvalue.substring(p + 1).trim();
			if (value.equals("当前时间"))
				value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			else if (value.equals("当前日期"))
				value = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			else if (value.equals("当前人员ID"))
				value = ClientUserManager.getCurrentUser().getUserid();
			// The column name is trimmed and lowercased to match how columns are looked up
			// elsewhere.
			dm.setItemValue(row, colvalue.substring(0, p).trim().toLowerCase(), value);
		}
		return 0;
	}

	public boolean setupUI(Object caller) throws Exception {
		ParamDialog dlg = new ParamDialog(ExprCalcer.callerDbmodel(caller), expr);
		dlg.pack();
		dlg.setVisible(true);
		if (!dlg.getOk())
			return false;
		expr = dlg.getResult();
		return true;
	}

	/**
	 * 编辑"列名:值;列名:值"，帮助区列出可用的列
	 */
	static class ParamDialog extends RulesetupDialogbase {
		JTextArea exprArea = new JTextArea(5, 40);

		ParamDialog(DBTableModel dm, String expr) {
			super((Frame) null, "新增初始值");
			exprArea.setText(expr == null ? "" : expr);
			getContentPane().add(new JScrollPane(exprArea), BorderLayout.CENTER);
			// The help text lists each display column as name(title), so the user can see the
			// internal names that expr needs.
			StringBuffer help = new StringBuffer("格式 列名:值;列名:值，值可以是当前时间、当前日期、当前人员ID或常数。列：");
			for (int i = 0; dm != null && i < dm.getDisplaycolumninfos().size(); i++) {
				DBColumnDisplayInfo col = dm.getDisplaycolumninfos().elementAt(i);
				help.append(col.getColname()).append("(").append(col.getTitle()).append(") ");
			}
			setHelp(help.toString());
			localCenter();
		}

		public String getResult() {
			return exprArea.getText().trim();
		}
	}
}
