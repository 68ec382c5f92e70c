/*
 * Hides the save button, found by its label, on a single-table or master-detail screen's toolbar.
 * It applies the same caller checks as ForbidprintRule, and its per-row and UI-setup hooks are
 * no-ops. main is a standalone demo that opens a parameter dialog over a goods table model and
 * prints the result.
 */
package com.callebex.np.rule.define;

import com.callebex.np.demo.ste.Pub_goods_ste;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;

public class ForbidsaveRule extends Rulebase {
  
  //规则处理类型的分类名字
  static String[] ruleTypes = {
	  "屏蔽保存"
 };
  
  /**
  * 判断Rule对象是否能够处理指定的规则类型
  * @param ruletype String
  * @return boolean
  */
 public static boolean canProcessruletype(String ruletype){
	 // Returns true only on an exact, case-sensitive match; a null argument gives false.
	 for (int i = 0; ruleTypes != null && i < ruleTypes.length; i++) {
		 if (ruleTypes[i].equals(ruletype)) {
			 return true;
		 }
	 }
	 return false;
 }

 /**
  * 得到Rule能够处理规则类型名
  * @return String[]
  */
 public static String[] getRuleypes(){
	 return ruleTypes;
 }
 
 /**
  * 按行处理，本规则不处理
  * @param caller Object
  * @return int -1
  * @throws Exception
  */
 @Override
 public int process(Object caller, int row) throws Exception{
	 // -1 means no row-level handling.
	 return -1;
 }

 /**
  * 规则处理
  * @param caller Object 调用者，CSteModel或CMdeModel
  * @return int  0
  */
 @Override
 public int process(Object caller)
         throws Exception
 {
   
	 // A null rule type throws here. A CSteModel uses its own root panel, while a CMdeModel uses
	 // its master model's root panel.
	 if (getRuletype().equals("屏蔽保存")) {
		 if (caller instanceof CSteModel) 
		 {
			 CStetoolbar ctoolbar = findToolbar(((CSteModel) caller).getRootpanel() );
			 if (ctoolbar != null) {
				 hideButton(ctoolbar, "保存");
			 }
		 } else if (caller instanceof CMdeModel) {
			 // If no toolbar is found, nothing is hidden and 0 is still returned.
			 CStetoolbar ctoolbar = findToolbar(((CMdeModel) caller).getMasterModel().getRootpanel() );
			 if (ctoolbar != null) {
				 hideButton(ctoolbar, "保存");
			 }
		 } else {
			 throw new Exception("caller " + caller + " 一定是CSteModel或CMdeModel");
		 }
	 }
	 else {
		 // A different rule type accepts only CMdeModel callers and throws for any other caller.
		 if (caller instanceof CMdeModel) {
			 CStetoolbar ctoolbar = findToolbar(((CMdeModel) caller).getMasterModel().getRootpanel() );
			 if (ctoolbar != null) {
				 hideButton(ctoolbar, "保存");
			 }
		 } else {
			 throw new Exception("caller " + caller + " 必须是CMdeModel");
		 }
	 }
     return 0;
 }

 /**
  * 设置界面，本规则无需设置
  * @param caller Object
  * @return boolean
  */
 @Override
 public boolean setupUI(Object caller)  throws Exception   {
   return true;
 }

 // 演示参数对话框
 public static void main(String[] argv){

	 // Builds the demo model so that its table model can feed the dialog.
	 Pub_goods_ste m = new Pub_goods_ste(null);
	 // The second argument presets the dialog's parameter text.
	 Initrule.ParamDialog dlg = new Initrule.ParamDialog(m.getDBtableModel(), "credate:当前时间");
	 dlg.pack();
	 dlg.setVisible(true);
	 // The result is printed only when the dialog was confirmed; a cancelled dialog prints
	 // nothing.
	 if(dlg.getOk()){
		 System.out.println(dlg.getResult());
	 }

 }

}
