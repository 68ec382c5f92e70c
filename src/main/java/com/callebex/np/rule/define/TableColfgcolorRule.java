/*
 * Colors the text of table cells from a stored rule of the form column,expression. processColor
 * splits the rule. When the cell's column matches, it evaluates the part after the comma for the
 * given row through ExprCalcer and unpacks the integer result into a Color. setupUI lists the
 * non-row-number columns of the master or detail table and opens ColorRuleDialog; the chosen
 * column and text become the new rule only when the user confirms. The dialog's color picker packs
 * red, green and blue into an integer in the same byte order that processColor unpacks.
 */
package com.callebex.np.rule.define;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 *  表格单元格数据字段颜色设置
 */
public class TableColfgcolorRule extends Rulebase {
	/**
	 * The first type is the master-table rule; processColor treats every other type as
	 * detail-table coloring.
	 */
	static String[] ruleTypes= new String[]{"表格单元格数据颜色","细单表格单元格数据颜色"}; 
	 
	/**
	 * Exact, case-sensitive match against ruleTypes; a null ruletype gives false, because equals
	 * returns false for null.
	 */
	public static boolean canProcessruletype(String ruletype) {
		for(int i=0;ruleTypes!=null&&i<ruleTypes.length;i++){
			if(ruleTypes[i].equals(ruletype))return true;
		}
		return false;
	}
	public static String[] getRuleypes(){
		return ruleTypes;
	}
	/**
	 * 
	 * @param caller  CSteModel、CMdeModel或CDetailModel
	 */
	public Color processColor(Object caller, int row, String cname) throws Exception {
		if (expr==null)return null;
		if (expr.length()==0)return null;
		int st = expr.indexOf(',');
		// A missing comma (-1) or an empty column name (comma at index 0) means no color. For
		// example, money,if(money<0,255,0) yields the column money and the expression
		// if(money<0,255,0).
		if(st<=0)return null;
		String colName = expr.substring(0, st);
		String ruleExpr = expr.substring(st+1);
		// The rule colors only the one named column; every other cell gets null and keeps its
		// default color.
		if(!colName.equals(cname))return null;
		DBTableModel m=null;
		// Only the exact first type takes the master branch. Every other rule type takes the
		// detail branch, which accepts only CMdeModel or CDetailModel callers and throws for
		// anything else.
		if(getRuletype().equals("表格单元格数据颜色")){
			if(caller instanceof CSteModel){
				m = ((CSteModel)caller).getDBtableModel();			
			}else if(caller instanceof CMdeModel){
				m = ((CMdeModel)caller).getMasterModel().getDBtableModel();	
			}else{
				throw new Exception("caller "+caller+" 一定是CSteModel或CMdeModel");
			}
		}else{
			if(caller instanceof CMdeModel){
				m = ((CMdeModel)caller).getDetailModel().getDBtableModel();			
			}else if(caller instanceof CDetailModel){
				m = ((CDetailModel)caller).getDBtableModel();	
			}else{
				throw new Exception("caller "+caller+" 必须是CMdeModel");
			}
		}		
		ExprCalcer calc = new ExprCalcer(caller);
		String strValue = calc.calc(row,ruleExpr);
		Integer value=0;
		// A result that is not an integer is logged and turned into no color, rather than failing
		// while the cell is drawn.
		try{
			value = Integer.parseInt(strValue);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		// Red is the low byte, green the next and blue the third: 255 gives (255,0,0) red, 65280
		// gives green and 16711680 gives blue; higher bits are dropped.
		int r = value & 0xff;
		int g = (value>>8) & 0xff;
		int b = (value>>16) & 0xff;
		return new Color(r, g,b);
	}

	public boolean setupUI(Object caller) throws Exception{
		DBTableModel m = null;
		if(caller instanceof CSteModel){
			m = ((CSteModel)caller).getDBtableModel();			
		}else if(caller instanceof DBTableModel){
			m = (DBTableModel)caller;			
		}else if(caller instanceof CMdeModel){
			m = ((CMdeModel)caller).getMasterModel().getDBtableModel();	
			// Rule types starting with the detail prefix offer the detail table's columns instead
			// of the master's.
			if(getRuletype().startsWith("细单")){
				m = ((CMdeModel)caller).getDetailModel().getDBtableModel();
			}			
		}
		ArrayList cols = new ArrayList();
		for(int i=0;i<m.getColumnCount();i++){
			DBColumnDisplayInfo dc = m.getDisplaycolumninfos().get(i);
			// Row-number columns are skipped, so they cannot be picked as the colored cell.
			if(dc.getColtype().equals("行号"))continue;
			cols.add(dc.getColname());
		}
		String[] columns = new String[cols.size()];
		cols.toArray(columns);
		ColorRuleDialog d = new ColorRuleDialog(expr,columns);
		d.pack();		
		d.setVisible(true);
		// expr changes only on confirm; returning false leaves the previous rule untouched.
		if(d.getOk()){
			expr = d.getExpression();
			return true;
		}else{
			return false;
		}
	}
	
	static class ColorRuleDialog extends RulesetupDialogbase{
		String expression=null;
		String[] columns;
		ColorRuleDialog(String expr,String[] columns){
			super((Frame)null ,"设置表格数据显示颜色");
			this.expression = expr;
			this.columns=columns;
			buildLayout();
			initLayout();			
			localCenter();			
		}
	
		protected void initLayout() {
			// A null rule is shown as empty. Without a comma the combo keeps its default selection
			// and the text area stays blank.
			if(expression==null){
				expression = "";							
			}
			int idx = expression.indexOf(",");
			if(idx>=0){
				String col = expression.substring(0,idx);
				columnCombo.setSelectedItem(col);
				textArea.setText(expression.substring(idx+1));
			}
		}
		JTextArea textArea=new JTextArea(5,20);
		private JComboBox columnCombo;

		 
		protected void buildLayout() {
			Container co = this.getContentPane();
			co.add(new JLabel("可以是if表达式,如: money,if(money<0,255,0),表示金额小于0的money格为红色."),"North");
			
			co.add(new JScrollPane(textArea),"Center");

			JPanel p = new JPanel();
			co.add(p,"West"); 
			p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));
			p.add(new JLabel("变色单元"));
			columnCombo = new JComboBox(columns);
			p.add(columnCombo);
			columnCombo.setPreferredSize(new Dimension(200,27));
			
			JLabel label=new JLabel(" ");
			p.add(label);
			label.setPreferredSize(new Dimension(20,30));
			
			
			JButton b = new JButton("选颜色");
			b.setActionCommand("colorchoose");
			b.addActionListener(this);
			co.add(b,"East");

		}
		/**
		 * Rebuilds the column,expression form that processColor splits at the first comma.
		 */
		public String getExpression(){
			return columnCombo.getSelectedItem()+","+textArea.getText();
		}
		
		public void actionPerformed(ActionEvent e){
			if(e.getActionCommand().equals("colorchoose")){
				chooseColor();
			}else
				super.actionPerformed(e);
		}
		
		void chooseColor(){
			Color cc = JColorChooser.showDialog(this, "选择颜色", null);
			if(cc==null)return;
			int r = cc.getRed();
			int g = cc.getGreen();
			int b = cc.getBlue();
			// Inverse of processColor's unpacking: pure blue (0,0,255) becomes 16711680. The
			// number replaces the text area's selection, or is inserted at the caret when nothing
			// is selected.
			int val =(b<<16)|(g<<8)|r;
			textArea.replaceSelection(String.valueOf(val));
			
		}
	}
	
	
	
	
	/**
	 * Manual check: splits a sample rule the way processColor does, opens the dialog on it and
	 * prints the rebuilt rule if the user confirms.
	 */
	public static void main(String[] args) {
		String dd="test,if(goodsid<10000,255,0)";
		int st = dd.indexOf(',');
		String cname = dd.substring(0, st);
		String expr = dd.substring(st+1);
		System.out.println(cname);
		System.out.println(expr);
		String[] s = new String[]{"goodsid","opcode","goodsname"};
		ColorRuleDialog rd = new ColorRuleDialog(dd,s);
		
		rd.pack();
		rd.setVisible(true);
		if(rd.getOk()){
			System.out.println(rd.getExpression());
		}

	}

}
