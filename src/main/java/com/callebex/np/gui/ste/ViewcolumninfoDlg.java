/*
 * Shows a modal dialog that lists the column metadata of several table models side by side, one
 * row per column, each row tagged with the view name paired with its model. The constructor stores
 * the model and name arrays, then initLayout builds the centre pane. The centre pane defines the
 * eight info columns, fills infoModel through addColumnInfos for each model in order, and wraps a
 * read-only table in a searchable pane. The south pane holds only a close button. The arrays must
 * be assigned before initLayout runs, because createCenterPane reads them.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class ViewcolumninfoDlg extends CDialogOkcancel {

	private DBTableModel infoModel;
	private CEditableTable columnTable;
	DBTableModel[] sourceModels;	
	String[] viewNames;	//必须保证sourceModels 和  viewnames 相对应
	public ViewcolumninfoDlg(Frame owner,String title,DBTableModel[] srcdbmodels,String[] srcviewnames){		
		super(owner,title,true);
		// Assigned before initLayout because createCenterPane iterates these arrays; a null
		// sourceModels fails there on the length access.
		this.sourceModels=srcdbmodels;
		this.viewNames=srcviewnames;
		initLayout();
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		localCenter();	
	}
	void initLayout(){
		Container con=getContentPane();
		con.setLayout(new BorderLayout());
		con.add(createCenterPane(),BorderLayout.CENTER);
		con.add(createOkcancelPane(),BorderLayout.SOUTH);
	}
	private Component createCenterPane(){
		Vector displaycolumns=new java.util.Vector();
		DBColumnDisplayInfo displaycolumninfo=null;
		//列名 中文名 数据类型  是否主键 是否数据库列 是否数据库可更新 序列号 视图名
		displaycolumninfo=new DBColumnDisplayInfo("title","varchar","中文列名");
		displaycolumninfo.setTablecolumnwidth(150);
		displaycolumns.add(displaycolumninfo);
		
		displaycolumninfo=new DBColumnDisplayInfo("colname","varchar","列名");
		displaycolumninfo.setTablecolumnwidth(150);
		displaycolumns.add(displaycolumninfo);
		
		displaycolumninfo=new DBColumnDisplayInfo("coltype","varchar","类型");
		displaycolumns.add(displaycolumninfo);
		
		displaycolumninfo=new DBColumnDisplayInfo("pkcolumn","varchar","主键");
		displaycolumninfo.setEditcomptype("checkbox");
		displaycolumns.add(displaycolumninfo);
		
		displaycolumninfo=new DBColumnDisplayInfo("seqname","varchar","序列号");
		displaycolumninfo.setTablecolumnwidth(150);
		displaycolumns.add(displaycolumninfo);
		
		displaycolumninfo=new DBColumnDisplayInfo("dbcolumn","varchar","数据库列");
		displaycolumninfo.setEditcomptype("checkbox");
		displaycolumns.add(displaycolumninfo);
		
		displaycolumninfo=new DBColumnDisplayInfo("updateable","varchar","数据库可更新");
		displaycolumninfo.setEditcomptype("checkbox");
		displaycolumns.add(displaycolumninfo);
		
		displaycolumninfo=new DBColumnDisplayInfo("viewname","varchar","表视图名");
		displaycolumninfo.setTablecolumnwidth(200);
		displaycolumns.add(displaycolumninfo);
		
		infoModel=new DBTableModel(displaycolumns);
		// The count comes from sourceModels, so a shorter viewNames array throws
		// ArrayIndexOutOfBoundsException here.
		for(int i=0;i<sourceModels.length;i++){
			addColumnInfos(sourceModels[i],viewNames[i]);
		}
		// Rows are filled before the table is built. Read-only means the checkbox columns only
		// display the stored "1"/"0" values.
		columnTable=new CEditableTable(new Sumdbmodel(infoModel));
		columnTable.setReadonly(true);
		
		// Both maps use infoModel column names as keys and values. Search is offered on colname,
		// title and viewname, and only title goes into the second map.
		HashMap searchmap=new HashMap();
		searchmap.put("colname","colname");
		searchmap.put("title","title");
		searchmap.put("viewname","viewname");		
		HashMap searchfocusmap=new HashMap();
		searchfocusmap.put("title","title");
		return new SearchablecolumnPane("viewcolinfo",columnTable,infoModel,searchmap,searchfocusmap,null);
	}
	/**
	 * Appends one row to infoModel for each display column of srcModel whose type is not "行号".
	 * Flags are stored as "1" or "0" strings to match the varchar checkbox columns. For example, a
	 * model with four columns, one of type "行号", adds three rows.
	 */
	void addColumnInfos(DBTableModel srcModel,String viewname){
		Iterator iter=srcModel.getDisplaycolumninfos().iterator();		
		while(iter.hasNext()){
			DBColumnDisplayInfo colinfo=(DBColumnDisplayInfo)iter.next();
			if(colinfo.getColtype().equals("行号")){
				continue;
			}
			// The row count is read before appendRow, so it is the index of the new row: with 5
			// rows, the appended row is index 5.
			int insertRowIndex=infoModel.getRowCount();
			infoModel.appendRow();
			infoModel.setItemValue(insertRowIndex,"colname",colinfo.getColname());
			infoModel.setItemValue(insertRowIndex,"coltype",colinfo.getColtype());			
			infoModel.setItemValue(insertRowIndex,"title",colinfo.getTitle());
			infoModel.setItemValue(insertRowIndex,"pkcolumn",colinfo.isIspk()?"1":"0");
			infoModel.setItemValue(insertRowIndex,"seqname",colinfo.getSeqname());
			infoModel.setItemValue(insertRowIndex,"dbcolumn",colinfo.isDbcolumn()?"1":"0");
			infoModel.setItemValue(insertRowIndex,"updateable",colinfo.isUpdateable()?"1":"0");
			infoModel.setItemValue(insertRowIndex,"viewname",viewname);
		}
	}
	/**
	 * Builds only a close button whose action command is "cancel". A UI design button is added
	 * when either DefaultNPParam.debug or DefaultNPParam.develop equals 1.
	 */
	protected JPanel createOkcancelPane()
    {
        JPanel pnL = new JPanel();
        Object btnOk=null;

        JButton btnCancel = new JButton("关闭");
        addEnterkeyTraver(btnCancel);
        btnCancel.addActionListener(this);
        btnCancel.setActionCommand("cancel");
        btnCancel.setName("btnCancel");
        pnL.add(btnCancel);
        if(DefaultNPParam.debug==1||DefaultNPParam.develop==1){
        	pnL.add(this.createUIDesignbutton());
        }
        return pnL;
    }
	 /**
	  * Fixed preferred size of 900 by 600, whatever the number of rows.
	  */
	 public Dimension getPreferredSize()
    {
        return  new Dimension(900, 600);
    }
}
