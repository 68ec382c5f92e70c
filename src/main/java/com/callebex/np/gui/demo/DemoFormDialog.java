/*
 * Sample record form built on FormDialog. createFormdbmodel declares five columns: a read-only ID,
 * a name filled through a Hovdefine lookup, a quantity, a memo and a date. initvalue puts today's
 * date into row 0, and checkvalue refuses the form while masterid is blank. main shows the form
 * modally and prints row 0 when OK is chosen.
 */
package com.callebex.np.gui.demo;

import com.jidesoft.dialog.ButtonPanel;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.dialog.FormDialog;
import com.callebex.np.gui.ste.Hovdefine;
import com.callebex.np.util.DefaultNPParam;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/*
 * 
 * 卡片对话框
 * 
 * */
public class DemoFormDialog extends FormDialog{
	public DemoFormDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public DemoFormDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	@Override
	public JComponent createBannerPanel() {
		JPanel panel = new JPanel();
		panel.add(new JLabel("这里是对话框说明，可选项"));
		return panel;
	}

	@Override
	protected DBTableModel createFormdbmodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		// Read-only, so masterid can only get a value through the lookup pairing set up below.
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("masterid","number","管理员ID");
		col.setReadonly(true);
		cols.add(col);
		col = new DBColumnDisplayInfo("mastername","varchar","管理员*");
		
		Hovdefine hovdefine = new Hovdefine("com.callebex.npclient.updatelog.Emphov", "employeename");
		// Pairs the lookup's employeeid with the form's masterid and employeename with mastername,
		// so picking an employee fills the read-only ID as well.
		hovdefine.putColpair("employeeid", "masterid");
		hovdefine.putColpair("employeename", "mastername");
		
		col.setHovdefine(hovdefine);
		cols.add(col);
		cols.add(new DBColumnDisplayInfo("goodsqty","number","数量"));
		cols.add(new DBColumnDisplayInfo("memo","varchar","说明"));
		
		
		cols.add(new DBColumnDisplayInfo("targetdate","date","目标时间"));
		
		return new DBTableModel(cols);
	}
	
	@Override
	protected void initvalue() {
		// The date is stored as yyyy-MM-dd text, because the value passed to setItemValue is the
		// formatted String.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		dmdesignpane.setItemValue(0,"targetdate",sdf.format(new Date()));
	}

	@Override
	protected boolean checkvalue() {
		// Checks masterid rather than mastername, because the ID is read-only and gets its value
		// only through the lookup.
		if(dmdesignpane.getItemValue(0,"masterid").trim().length()==0){
			CMessageDialog.errorMessage(this, "错误", "必须输入管理员");
			return false;
		}
		return true;
	}

	@Override
	protected void addOtherbutton(ButtonPanel buttonPanel) {
		// Extra buttons go into the same ButtonPanel that the dialog passes in.
		JButton button = new JButton(new AbstractAction("我的钮") {
			@Override
			public void actionPerformed(ActionEvent e) {
				
			}
		});
		buttonPanel.add(button);
	}

	@Override
	public String getOkName() {
		return "确定!";
	}



	public static void main(String[] args) {
		// Debug settings that point the demo at a development database; they are set before the
		// dialog is built.
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbip="203.0.113.10";
		DefaultNPParam.debugdbusrname="pm4332dev";
		DefaultNPParam.debugdbpasswd="YOUR_DB_PASSWORD";
		DefaultNPParam.prodcontext="npserver";	
		
		
		DemoFormDialog dialog = new DemoFormDialog((Frame)null,"卡片dialog demo",true);
		dialog.pack();
		dialog.setVisible(true);
		// isOk is read after setVisible returns, which for this modal dialog is after it closes.
		if(dialog.isOk()){
			DBTableModel dbmodel = dialog.getdbmodel();
			System.out.println(dbmodel.getItemValue(0, "masterid"));
			System.out.println(dbmodel.getItemValue(0, "goodsqty"));
			System.out.println(dbmodel.getItemValue(0, "targetdate"));
			System.out.println(dbmodel.getItemValue(0, "memo"));
			
		}
		
	}
}
