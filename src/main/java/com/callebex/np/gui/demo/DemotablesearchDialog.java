/*
 * Same read-only, multi-select table dialog as the plain demo, except that getSearchcols names
 * three columns to search on. main fetches those three columns, titles them, shows the dialog
 * modally and prints goodsid for each result row when OK is chosen.
 */
package com.callebex.np.gui.demo;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.dialog.TableDialog;
import com.callebex.np.util.DefaultNPParam;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;

public class DemotablesearchDialog extends TableDialog{

	public DemotablesearchDialog(Dialog owner, String title, boolean modal,DBTableModel dbmodel) {
		super(owner, title, modal, dbmodel);
	}

	public DemotablesearchDialog(Frame owner, String title, boolean modal,	DBTableModel dbmodel) {
		super(owner, title, modal, dbmodel);
	}

	/*
	 * 返回合计列字段
	 * */
	protected String[] getSumcols(){
		return new String[]{"goodsid"};
	}
	protected boolean isTableReadonly(){
		return true;
	}
	public Dimension getPreferredSize() {
		return new Dimension(800,500);
	}
	protected boolean isMultiselect(){
		return true;
	}
	
	
	/**
	 * These names must match columns of the model, which main fetches with exactly these three
	 * names.
	 */
	protected String[] getSearchcols(){
		return new String[]{"goodsid","opcode","goodsname"};
	}
	
	public static void main(String[] args) {
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbip="203.0.113.10";
		DefaultNPParam.debugdbusrname="pm4332dev";
		DefaultNPParam.debugdbpasswd="YOUR_DB_PASSWORD";
		DefaultNPParam.prodcontext="npserver";	
		
		RemotesqlHelper helper = new RemotesqlHelper();
		String sql = "select goodsid,opcode,goodsname from pub_goods";
		Object parms=null;
		DBTableModel dbmodel;
		try {
			// If the query fails, the stack trace is printed and main returns before any dialog is
			// built.
			dbmodel = helper.doSelect(sql, 0, 1000);
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		
		
		DBColumnDisplayInfo coldis = dbmodel.getDBColumnDisplayInfo("goodsid");
		coldis.setTitle("货品ID");
		coldis.setTablecolumnwidth(100);
		
		coldis = dbmodel.getDBColumnDisplayInfo("opcode");
		coldis.setTitle("操作码");
		coldis.setTablecolumnwidth(200);
		
		coldis = dbmodel.getDBColumnDisplayInfo("goodsname");
		coldis.setTitle("品名");
		coldis.setTablecolumnwidth(300);
		
		
		DemotablesearchDialog dialog = new DemotablesearchDialog((Frame)null, "表格对话窗带搜索", true, dbmodel);
		dialog.pack();
		dialog.setVisible(true);
		if(!dialog.isOk()){
			return;
		}
		DBTableModel result  = dialog.getResult();
		// Rows are read by index from 0 to getRowCount()-1.
		for(int i=0;i<result.getRowCount();i++){
			String colval = result.getItemValue(i, "goodsid");
			System.out.println(colval);
		}
	}

}
