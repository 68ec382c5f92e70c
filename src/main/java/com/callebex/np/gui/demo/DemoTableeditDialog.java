/*
 * Demo of an editable table dialog. The query joins goods and stock quantities, and three of the
 * four columns are marked read-only, so only goodsqty can be edited. Selection is single-row and
 * goodsqty is summed. checkvalue refuses to accept while any row has a blank quantity, and
 * on_tableitemchanged logs each edit.
 */
package com.callebex.np.gui.demo;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.dialog.TableDialog;
import com.callebex.np.util.DefaultNPParam;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;

public class DemoTableeditDialog extends TableDialog{

	public DemoTableeditDialog(Dialog owner, String title, boolean modal,
			DBTableModel dbmodel) {
		super(owner, title, modal, dbmodel);
	}

	public DemoTableeditDialog(Frame owner, String title, boolean modal,
			DBTableModel dbmodel) {
		super(owner, title, modal, dbmodel);
	}

	/*
	 * 返回合计列字段
	 * */
	protected String[] getSumcols(){
		return new String[]{"goodsqty"};
	}
	protected boolean isTableReadonly(){
		return false;
	}
	public Dimension getPreferredSize() {
		return new Dimension(800,500);
	}
	protected boolean isMultiselect(){
		return false;
	}
	

	/**
	 * Scans rows in order and stops at the first blank. If rows at index 2 and 5 are blank, the
	 * message says row 3 (i+1, counted from 1) and selects index 2.
	 */
	protected boolean checkvalue(){
		for(int i=0;i<dbmodel.getRowCount();i++){
			String qty = dbmodel.getItemValue(i, "goodsqty");
			if(qty.trim().length()==0){
				CMessageDialog.errorMessage(this, "错误", "第"+(i+1)+"行必须输入数量");
				// Moves the selection to the row that failed, so the user lands on the cell to
				// fill in.
				setRow(i);
				return false;
			}
		}
		return true;
	}
	protected void on_tableitemchanged(int row,String colname){
		String newval = dbmodel.getItemValue(row, colname);
		// The printed row is counted from 0, unlike the row number in checkvalue's message.
		System.out.println("第" + (row) + "行，列=" + colname + "，新值="+newval);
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
		// rownum<=100 is Oracle's row limit, applied inside the query itself.
		String sql = "select t.goodsid,g.opcode,g.goodsname,t.goodsqty from pub_goods g ,bms_st_qty_lst t\n" +
				"where t.goodsid=g.goodsid and rownum<=100";
		Object parms=null;
		DBTableModel dbmodel;
		try {
			dbmodel = helper.doSelect(sql, 0, 1000);
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		
		
		DBColumnDisplayInfo coldis = dbmodel.getDBColumnDisplayInfo("goodsid");
		coldis.setTitle("货品ID");
		// Marking these columns read-only, together with isTableReadonly returning false, leaves
		// goodsqty as the only editable column.
		coldis.setReadonly(true);
		coldis.setTablecolumnwidth(100);
		
		coldis = dbmodel.getDBColumnDisplayInfo("opcode");
		coldis.setTitle("操作码");
		coldis.setReadonly(true);
		coldis.setTablecolumnwidth(100);
		
		coldis = dbmodel.getDBColumnDisplayInfo("goodsname");
		coldis.setTitle("品名");
		coldis.setReadonly(true);
		coldis.setTablecolumnwidth(300);
		
		coldis = dbmodel.getDBColumnDisplayInfo("goodsqty");
		coldis.setTitle("数量");
		coldis.setTablecolumnwidth(200);
		
		DemoTableeditDialog dialog = new DemoTableeditDialog((Frame)null, "表格可编辑对话窗", true, dbmodel);
		dialog.pack();
		dialog.setVisible(true);
		if(!dialog.isOk()){
			return;
		}
		DBTableModel result  = dialog.getResult();
		for(int i=0;i<result.getRowCount();i++){
			String colval = result.getItemValue(i, "goodsid");
			// Reads back the quantities as the user left them when OK was pressed.
			String goodsqty = result.getItemValue(i, "goodsqty");
			System.out.println(colval+",goodsqty="+goodsqty);
		}
	}

}
