/*
 * Computes a column total for a sales-style grid and lets a user define it. An expression stored
 * as "column:formula" is split in process, the formula is evaluated for a row through ExprCalcer,
 * and the result is written into the last row of the owning CSteModel's sum table. setupUI picks
 * the master or detail table model from the rule type and caller, shows SumExprDialog prefilled
 * from the current expression, and stores the edited text only when the user confirms. The dialog
 * lists the table's display column names beside a text area and rebuilds the same "column:formula"
 * form.
 */
package com.callebex.np.rule.define;

import com.callebex.np.demo.ste.Pub_goods_ste;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;

import org.apache.log4j.Category;

/**
 * <p>
 * Title: 规则
 * </p>
 * <p>
 * Description: 表达式合计规则 例如销售单，列出明细以后，在表的末尾添加一个按列的合计，如：
 * 金额：(合计)300.00
 * 数量：(合计)60.00
 * 这个合计所在行通常称为合计行
 * </p>
 * <p>
 * 本规则支持两种规则方案，通过ruletype参数来指定
 * </p>
 */
public class ExprsumRule extends Rulebase {
	Category logger = Category.getInstance(ExprRule.class);
	// 支持的规则类型
	static String[] ruleTypes = {
        "自动计算合计",
        "细单自动计算合计"
	};
	
	/**
	 * 静态方法，判断规则引擎是否可以处理这种类型的规则
	 * @param ruletype
	 * @return
	 */
	public static boolean canProcessruletype(String ruletype) {
		// Matching is exact and case-sensitive, and a null ruletype returns false because
		// String.equals(null) is false.
		for (int i = 0; ruleTypes != null && i < ruleTypes.length; i++)
			if (ruleTypes[i].equals(ruletype)) return true;
		return false;
	}

	/**
	 * 获得本规则引擎可以处理的rule type数组
	 * @return
	 */
	public static String[] getRuleypes(){
		// Returns the shared static array itself, so any change a caller makes to it also changes
		// what canProcessruletype accepts.
		return ruleTypes;
	}
	/**
	 * 执行规则处理动作
	 * @param caller
	 *            发出回调的对象，CSteModel、CMdeModel或CDetailModel
	 * @param row
	 *            当前行
	 * @return 返回值，0代表成功，其他失败(暂不使用)
	 * @throws Exception
	 */
	@Override
	public int process(Object caller,int row,String editingcolname) throws Exception {
		// With no expression configured there is nothing to total, so the rule reports success
		// without touching any model.
		if (expr == null) return 0;
		ExprCalcer calcer = new ExprCalcer(caller);
		// 取计算表达式，格式为 合计列:表达式
		String[] ss = expr.split(":");
		// For example, "amount:sum(profit)/sum(total_line)" gives sumcolumn "amount" and calcexpr
		// "sum(profit)/sum(total_line)". A value without a colon gives one element and is skipped,
		// and text after a second colon is dropped.
		if (ss.length < 2) return 0; 
		String sumcolumn = ss[0];
		String calcexpr = ss[1];
		Object result = null;
		try {
			String s = calcer.calc(row, calcexpr);
			CSteModel model = null;
			// The sum table belongs to a CSteModel, so for a CMdeModel the master model is used. A
			// caller of any other type leaves model null and nothing is written.
			if (caller instanceof CSteModel) {
				model = (CSteModel)caller;
			}else if (caller instanceof CMdeModel) {
				model = ((CMdeModel)caller).getMasterModel();
			}else if (caller instanceof CDetailModel) {
				model = (CSteModel)caller;
			}
			if (model != null) {
				// 合计值写入合计表的最后一行
				DBTableModel sumdbmodel = model.getSumdbmodel();
				int rowcnt = sumdbmodel.getRowCount();
				// Totals live in the last row of the sum table: with rowcnt 3 the value goes to
				// row 2.
				int sumrow = rowcnt - 1;
				Object oldvalue = sumdbmodel.getItemValue(sumrow,sumcolumn);
				// The write and the tableChanged refresh happen only when the text differs from
				// the stored value, so repeated evaluation with an unchanged total causes no
				// repaint.
				if (s.equals(oldvalue)){
					// no change
				}else{
					sumdbmodel.setItemValue(sumrow, sumcolumn, s);
					model.tableChanged();
				}
			}
		} catch (Exception e) {
			// Errors from evaluation or from the models are logged and swallowed, and every path
			// returns 0.
			logger.error("ERROR", e);
			return 0;
		}
		return 0;
	}
		
	/**
	 * 为规则设置必要的参数
	 * @param caller
	 *            发出回调的对象，CSteModel、CMdeModel或CDetailModel
	 * @return
	 * @throws Exception
	 */
	@Override
	public boolean setupUI(Object caller) throws Exception {
		// If the caller type does not fit the branch for the current rule type, model stays null
		// and is passed to the dialog as is.
		DBTableModel model = null;
		// 设置表达式表格,从model获得对应的displaycolumninfos
		if ("自动计算合计".equals(ruletype)) {
			// 主单合计显示主单所有可见列
			if (caller instanceof CSteModel) {
				model = ((CSteModel) caller).getDBtableModel();
			}else if (caller instanceof CMdeModel) {
					model = ((CMdeModel)caller).getMasterModel().getDBtableModel();
			}
		}else{
			// 细单自动计算合计显示可见的细单列
			if (caller instanceof CMdeModel) {
					model = ((CMdeModel)caller).getDetailModel().getDBtableModel();
			}else if (caller instanceof CDetailModel) {
				model = ((CDetailModel)caller).getDBtableModel();
			}
		}
		SumExprDialog ruledlg = new SumExprDialog(model,expr);
		ruledlg.pack();
		ruledlg.setVisible(true);
		// On cancel the existing expr is kept and false is returned.
		if (ruledlg.getOk()){
			// 取出表达式,组成成一串文本
			expr = ruledlg.getExpression();
			return true;
		}
		return false;		
	}
	/**
	 * 合计表达式设置对话框
	 */
	static class SumExprDialog extends RulesetupDialogbase{
		String expr = null;
		DBTableModel tableModel = null;
		/**
		 * 构造方法
		 *
		 */
		SumExprDialog(DBTableModel tableModel,String expr){
			super((Frame) null,"合计计算表达式");
			this.expr = expr;
			this.tableModel = tableModel;
			// buildLayout must run before initLayout, because initLayout reads columnList's model,
			// which buildLayout creates.
			buildLayout();
			initLayout();
			setHelp("合计计算表达式，例如sum(profit)/sum(total_line)");
			localCenter();
		}
		/**
		 * 初始化Layout.表格项、表达式等
		 */
		protected void initLayout() {
			// A null or empty expression splits into a single element, so the method returns with
			// no column selected and an empty text area.
			if (expr == null) expr = "";
			String[] ss = expr.split(":");
			if (ss.length < 2) return; 
			String sumcolumn = ss[0];
			String calcexpr = ss[1];
			
			ListModel listModel = columnList.getModel();
			for (int i = 0 ; i < listModel.getSize() ; i++){
				// Column names are compared ignoring case, and the first match is selected.
				if (((String)listModel.getElementAt(i)).equalsIgnoreCase(sumcolumn)) {
					columnList.setSelectedIndex(i);
					break;
				}
			}		
			exprArea.setText(calcexpr);
		}
		/**
		 * This initializer runs before the constructor body, so exprArea already exists when
		 * buildLayout adds it to the content pane.
		 */
		JTextArea exprArea = new JTextArea(5, 40);
		JList columnList = null;

		/**
		 * 构造Layout布局
		 */
		protected void buildLayout() {
			Container cp = getContentPane();
			// 表达式表
			columnList = createColumnList();
			JScrollPane scrollPane = new JScrollPane(columnList);
			cp.add(scrollPane,BorderLayout.WEST);
			// 表达式框
			cp.add(exprArea, BorderLayout.CENTER);
		}
		/**
		 * 从表达式表格（显示型表格）创建一个JList
		 * @return
		 */
		JList createColumnList(){
			Vector v = new Vector();
			// List entries keep the order of the model's display column infos.
			Enumeration enumeration = tableModel.getDisplaycolumninfos().elements();
			while (enumeration.hasMoreElements()){
				DBColumnDisplayInfo info = (DBColumnDisplayInfo) enumeration.nextElement();
				v.add(info.getColname());
			}
			return new JList(v);
		}
		
		/**
		 * 获得表达式Area的值
		 * @return
		 */
		public String getExpression(){
			StringBuffer sb = new StringBuffer();
			// With no column selected the result is an empty string, which process later skips
			// because it splits into a single element.
			if (columnList.getSelectedIndex() >= 0) {
				sb.append((String) columnList.getSelectedValue());
				sb.append(":");
				sb.append(exprArea.getText());
			}
			return sb.toString();
		} 
	}
	public static void main(String[] args) {
	    com.callebex.np.demo.ste.Pub_goods_ste ste = new com.callebex.np.demo.ste.Pub_goods_ste(null);
	    ste.getRootpanel();
		// Opens the dialog on a sample expression, so "factid" is preselected if present and
		// "goodsid*2" fills the text area.
		ExprsumRule.SumExprDialog ruledlg = new ExprsumRule.SumExprDialog(ste.getDBtableModel(),"factid:goodsid*2") ;
		ruledlg.pack();
		ruledlg.setVisible(true);
		if (ruledlg.getOk()) System.out.println(ruledlg.getExpression());
	}
}
