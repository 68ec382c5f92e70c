/*
 * Rule that turns a table column into a drop-down. process finds the column in the caller's table
 * and registers value and display pairs on it. setupUI lets the user pick the column and type the
 * pairs, then rebuilds expr as the column name, a colon and the pairs.
 */
package com.callebex.np.rule.define;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 下拉选择：expr为"列名:值1:显示1:值2:显示2..."，把该列改成下拉框
 */
public class CComboboxDropdownRule extends Rulebase {
	static String[] ruleTypes = { "下拉选择", "细单下拉选择" };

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

	public int process(Object caller) throws Exception {
		DBTableModel dm = ExprCalcer.callerDbmodel(caller);
		// "status:0:停用:1:正式" splits into five fields: the column, then the pairs (0,停用) and
		// (1,正式); fewer than three fields means no pair and nothing changes.
		String[] fields = expr == null ? new String[0] : expr.split(":");
		if (dm == null || fields.length < 3)
			return 0;
		// The column name is trimmed and lowercased before lookup; pair values and displays are
		// used exactly as written.
		DBColumnDisplayInfo col = dm.getColumninfo(fields[0].trim().toLowerCase());
		if (col == null)
			return 0;
		col.setEditcomptype("combobox");
		// The i + 1 bound drops a trailing value that has no display text, so "a:1:x:2" adds only
		// (1,x).
		for (int i = 1; i + 1 < fields.length; i += 2)
			col.addComboxBoxItem(fields[i], fields[i + 1]);
		return 0;
	}

	public boolean setupUI(Object caller) throws Exception {
		ComboboxDropdownDialog dlg = new ComboboxDropdownDialog(ExprCalcer.callerDbmodel(caller), expr);
		dlg.pack();
		dlg.setVisible(true);
		if (!dlg.getOk())
			return false;
		expr = dlg.getResultExpr();
		return true;
	}

	/**
	 * 选列，输入"值1:显示1:值2:显示2"
	 */
	static class ComboboxDropdownDialog extends RulesetupDialogbase {
		JComboBox colBox = new JComboBox();
		JTextField itemsField = new JTextField(30);

		ComboboxDropdownDialog(DBTableModel dm, String expr) {
			super((Frame) null, "下拉选择");
			for (int i = 0; dm != null && i < dm.getDisplaycolumninfos().size(); i++)
				colBox.addItem(dm.getDisplaycolumninfos().elementAt(i).getColname());
			// The text is split at the first colon only; an expr with no colon, or starting with
			// one, leaves both fields at their defaults.
			if (expr != null && expr.indexOf(':') > 0) {
				colBox.setSelectedItem(expr.substring(0, expr.indexOf(':')));
				itemsField.setText(expr.substring(expr.indexOf(':') + 1));
			}
			JPanel p = new JPanel();
			p.add(colBox);
			p.add(itemsField);
			getContentPane().add(p, BorderLayout.CENTER);
			setHelp("选择列，输入 值1:显示1:值2:显示2，例如 0:停用:1:正式");
			localCenter();
		}

		public String getResultExpr() {
			return colBox.getSelectedItem() + ":" + itemsField.getText().trim();
		}
	}
}
