/*
 * Handles the single rule type that sets a model's query connection pool name. expr holds the pool
 * name, and only the text before the first ':' is used. process applies the name to a CSteModel,
 * or to the master model of a CMdeModel. setupUI edits expr through a small text dialog. main is a
 * standalone demo that opens the combobox-dropdown rule dialog on a demo goods model and prints
 * the resulting expression.
 */
package com.callebex.np.rule.define;

import com.callebex.np.demo.ste.Pub_goods_ste;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Category;

public	class QueryConnectpoolRule extends Rulebase {
	  protected static String[] treatableruletypes =null;
	  static{
		  treatableruletypes=new String[]{"设置查询连接池"};
	  }
	  public static String[] getRuleypes() {
		return treatableruletypes;
	  }
	  public static boolean canProcessruletype(String ruletype){
		  for(int i=0;treatableruletypes!=null && i<treatableruletypes.length;i++){
			  if(treatableruletypes[i].equals(ruletype)){
				  return true;
			  }
		  }
		  return false;
	  }
	  @Override
	  public int process(Object caller) throws Exception {
		  // With no expr the model keeps whatever pool it already has.
		  if(this.expr==null || this.expr.length()==0) return 0;
		  // For "pool1:x", tmp[0] is "pool1"; for ":x" it is empty and the next check returns
		  // early.
		  String[] tmp = expr.split(":");
		  if(tmp.length<0) return 0;
		  String connectpoolname = tmp[0];
		  if(connectpoolname==null || connectpoolname.length()==0) return 0;
		  // Other rule type strings pass through with no effect.
		  if(getRuletype().equals("设置查询连接池")){
				if(caller instanceof CSteModel){
					((CSteModel)caller).setQueryConnectpoolname(connectpoolname);
					Category.getInstance(this.getClass()).info("使用查询连接池"+connectpoolname);
				}else if(caller instanceof CMdeModel){
					((CMdeModel)caller).getMasterModel().setQueryConnectpoolname(connectpoolname);
				}else{
					throw new Exception("caller "+caller+" 一定是CSteModel或CMdeModel");
				}
		  }
		  return 0;
	  }
	@Override
	public boolean setupUI(Object caller) throws Exception {
		// The dialog is prefilled with the current expr.
		ConnectpoolDialog dlg = new ConnectpoolDialog(this.expr);
		dlg.pack();
		dlg.setVisible(true);
		// The trimmed text replaces expr only on OK; a blank entry is stored as empty, which
		// process treats as nothing to do. True is returned even on cancel.
		if(dlg.ok){
			this.expr = dlg.getInputText();
		}
		return true;
	}
	static class ConnectpoolDialog extends RulesetupDialogbase{
		String expr;
		private CPlainTextField textField;
		ConnectpoolDialog(String exprText){
			// buildUI must run before initLayout, since initLayout writes into the text field that
			// buildUI creates.
			super((Frame)null,"设置连接池");
			this.expr=exprText;
			buildUI();
			initLayout();	
			localCenter();
		}
		protected void initLayout(){
			this.textField.setText(expr);
			return;
		}
		protected void buildUI(){
			Container contentPane = this.getContentPane();
			contentPane.setLayout(new BorderLayout());
			JPanel pnl = new JPanel();
			pnl.add(new JLabel("连接池名,空白表示默认"));
			this.textField = new CPlainTextField();
			this.textField.setPreferredSize(new Dimension(120,30));
			pnl.add(this.textField);
			contentPane.add(pnl,BorderLayout.CENTER);
			contentPane.add(this.createbottomPanel(), BorderLayout.SOUTH);
		}
		public String getInputText(){
			return this.textField.getText().trim();
		}
		@Override
		protected void onOk(){
			super.onOk();
		}
	}
	public static void main(String[] argv){
		Pub_goods_ste ste = new  Pub_goods_ste(null);
		// The expression pairs a column name with alternating value and label entries.
		CComboboxDropdownRule.ComboboxDropdownDialog dialog = new  CComboboxDropdownRule.ComboboxDropdownDialog(ste.getDBtableModel(),"usestatus:0:停用:1:正式");
		dialog.pack();
		dialog.setVisible(true);
		if(dialog.getOk()){
			System.out.println(dialog.getResultExpr());
		}
	}
}
