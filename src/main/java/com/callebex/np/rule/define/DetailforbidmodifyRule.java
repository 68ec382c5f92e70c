/*
 * Works like the insert rule but guards modification. process evaluates the stored header
 * expression for the given row through ExprCalcer and returns -1 to forbid the change or 0 to
 * allow it. setupUI lets the user replace that expression in ModifyRuleSetupDialog and keeps the
 * old one unless the dialog is confirmed.
 */
package com.callebex.np.rule.define;

import java.awt.Frame;

import javax.swing.JList;
import javax.swing.JTextArea;

import org.apache.log4j.Category;

public class DetailforbidmodifyRule extends Rulebase {
	Category logger = Category.getInstance(ExprRule.class);

	static String[] ruleTypes = { "细单根据总单条件禁止修改" };
	/**
	 * Matching is exact and case-sensitive, and a null ruletype returns false.
	 */
	public static boolean canProcessruletype(String ruletype) {
		for (int i = 0; ruleTypes != null && i < ruleTypes.length; i++) {
			if (ruleTypes[i].equals(ruletype)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获得所有可处理的规则类型的列表
	 * 
	 * @return 规则类型数组
	 */
	public static String[] getRuleypes() {
		return ruleTypes;
	}

	/**
	 * 进行规则处理,创建解释器,进行设置解释器中的 数据
	 * 
	 * @param caller
	 *            处理该规则的调用者，因为可能会弹出对话框对该规则进行调整
	 * @return -1 表示禁止修改, 0 表示允许
	 */
	@Override
	public int process(Object caller, int row) 
	throws Exception 
	{
		// A rule with no expression never forbids modification.
		if (this.expr == null)
			return 0;
		ExprCalcer rc = new ExprCalcer(caller);
		Object result = null;
		try {
			result = rc.calc(row,this.expr);
			 
			// Only the string "1" forbids the change. A null result throws here and ends up as 0
			// through the catch.
			if (!result.equals("1"))  // 结果为1时禁止修改, 返回-1
				return 0;
			else
				return -1;		
			
		} catch (Exception e) {
			// Evaluation errors are logged and allow the modification rather than blocking it.
			logger.error("ERROR", e);
			return 0;
		}

	}

	@Override
	public boolean setupUI(Object caller)
			throws Exception 
	{
		ModifyRuleSetupDialog d = new ModifyRuleSetupDialog(this.expr);
		d.pack();
		d.setVisible(true);
		// On cancel, expr is left unchanged.
		if (!d.getOk()) { // 取消不做调整
			return false;
		} else { // 做了调整
			this.expr = d.getExpr();
			return true;
		}
	}

	static class ModifyRuleSetupDialog extends RulesetupDialogbase {

		String expression = null;

		ModifyRuleSetupDialog(String expression) {
			super((Frame) null, "细单根据总单条件禁止修改 总单表达式");

			this.expression = expression;

			// exprArea exists from its field initializer, so buildEditor can add it before
			// initLayout sets its text, turning a null expression into "".
			buildEditor();
			initLayout();

			super.localCenter();
		}

		protected void initLayout() {
			if (expression == null)
				expression = "";
			exprArea.setText(expression);
		}

		JTextArea exprArea = new JTextArea(5, 40);

		JList itemList = null;

		protected void buildEditor() {
			this.getContentPane().add(exprArea, "Center");
		}

		/**
		 * An empty area yields "" rather than null, so the next process call evaluates it instead
		 * of returning 0 early.
		 */
		public String getExpr() {
			StringBuffer sb = new StringBuffer();

			sb.append(exprArea.getText());
			return sb.toString();
		}
	}
}
