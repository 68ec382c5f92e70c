/*
 * Rule that locks a row against editing when a condition holds. process evaluates expr on the
 * given row with ExprCalcer and maps the result to a veto code. setupUI edits expr as free text in
 * a dialog.
 */
package com.callebex.np.rule.define;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.log4j.Category;

/**
 * 根据条件禁止修改：该行的表达式结果为"1"时禁止修改
 */
public class CondforbidmodifyRule extends Rulebase {
	Category logger = Category.getInstance(CondforbidmodifyRule.class);

	static String[] ruleTypes = { "根据条件禁止修改", "细单根据条件禁止修改" };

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

	/**
	 * @return -1禁止修改，0允许
	 */
	public int process(Object caller, int row) throws Exception {
		// An empty or null expr never blocks editing.
		if (expr == null || expr.length() == 0)
			return 0;
		try {
			// Only the exact string "1" blocks; e.g. "goodsid<100" on a row whose goodsid is 50
			// yields "1" and returns -1, while any other result allows editing.
			return "1".equals(new ExprCalcer(caller).calc(row, expr)) ? -1 : 0;
		} catch (Exception e) {
			// An expression that fails to evaluate is logged and the row stays editable.
			logger.error("ERROR", e);
			return 0;
		}
	}

	public boolean setupUI(Object caller) throws Exception {
		CondModifyRuleSetupDialog d = new CondModifyRuleSetupDialog(expr);
		d.pack();
		d.setVisible(true);
		if (!d.getOk())
			return false;
		expr = d.getExpr();
		return true;
	}

	static class CondModifyRuleSetupDialog extends RulesetupDialogbase {
		JTextArea exprArea = new JTextArea(5, 40);

		CondModifyRuleSetupDialog(String expr) {
			super((Frame) null, "根据条件禁止修改 表达式");
			exprArea.setText(expr == null ? "" : expr);
			getContentPane().add(new JScrollPane(exprArea), BorderLayout.CENTER);
			setHelp("表达式结果为1时禁止修改该行，例如：goodsid<100");
			localCenter();
		}

		public String getExpr() {
			return exprArea.getText();
		}
	}
}
