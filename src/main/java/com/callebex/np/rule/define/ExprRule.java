/*
 * Rule for calculated columns. process evaluates each "column:expression" part of expr on the
 * given row and writes the result into that column of the caller's table.
 */
package com.callebex.np.rule.define;

import com.callebex.np.gui.control.DBTableModel;

import org.apache.log4j.Category;

/**
 * 计算列：expr为"列名:表达式"，多个用分号分开；按行计算表达式写入该列
 */
public class ExprRule extends Rulebase {
	Category logger = Category.getInstance(ExprRule.class);

	static String[] ruleTypes = { "计算列", "细单计算列" };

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
		if (dm == null || row < 0 || row >= dm.getRowCount() || expr == null)
			return 0;
		// One calcer serves every part, applied in order, so in "amount:qty*price;tax:amount*0.13"
		// the tax part reads the amount value just written.
		ExprCalcer calcer = new ExprCalcer(dm);
		for (String colexpr : expr.split(";")) {
			int p = colexpr.indexOf(':');
			// A part without a colon, or with an empty column name, is skipped.
			if (p <= 0)
				continue;
			String colname = colexpr.substring(0, p).trim().toLowerCase();
			try {
				dm.setItemValue(row, colname, calcer.calc(row, colexpr.substring(p + 1)));
			} catch (Exception e) {
				logger.error("计算列" + colexpr + "错误", e);
			}
		}
		return 0;
	}
}
