/*
 * A modal dialog that lists the report-call links stored in the pivot model's callrptlinks vector
 * and lets the user add, modify or delete them. The constructor builds the table first and then
 * fills it, because loadLinks writes into the tableModel and table that createTable creates. Table
 * rows are matched back to vector entries by title, link column and report name, not by position.
 * Adding a link opens the setup dialog and, on OK, writes the pivot model's link vectors back into
 * the style named by styleName.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.npserver.rptcenter.pivottable.model.CallrptWrap;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;
import com.callebex.npserver.rptcenter.wrap.RptcentWrap;
import com.callebex.npserver.rptcenter.wrap.RptstyleWrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;

public class ListcallrptlinkDlg extends CDialogOkcancel{
	/**
	 * Raw row store that loadLinks fills; the table displays it through a Sumdbmodel wrapper.
	 */
	private DBTableModel tableModel;   
    private CEditableTable table;
    Pivottablemodel pivotTableModel;
    RptcentWrap rptcent;
    String styleName="";
    /**
     * initLayout must run before loadLinks, since loadLinks uses the tableModel and table that
     * initLayout creates.
     */
    public ListcallrptlinkDlg(Frame frm,Pivottablemodel pivottable,RptcentWrap rptcent,String stylename) {
    	super(frm,"关联报表链接",true);
    	pivotTableModel = pivottable;
    	this.rptcent = rptcent;
    	this.styleName = stylename;
    	initLayout();
    	loadLinks();
    	localCenter();
    }
    void initLayout(){
    	Container con = getContentPane();
        con.setLayout(new BorderLayout());
        con.add(createTable(), BorderLayout.CENTER);
        con.add(createOkcancelPane(), BorderLayout.SOUTH);
    }
    
    
    /**
     * The column names given here are the keys that loadLinks, modifyLink and deleteLink pass to
     * setItemValue and getItemValue.
     */
    JComponent createTable(){
    	 Vector columns = new Vector();

         DBColumnDisplayInfo colinfo;
         colinfo = new DBColumnDisplayInfo("linktitle", "varchar", "链接名");
         colinfo.setTablecolumnwidth(200);
         columns.add(colinfo);
        
         colinfo = new DBColumnDisplayInfo("linkcolname", "varchar", "链接所在列");
         colinfo.setTablecolumnwidth(200);
         columns.add(colinfo);
         
         colinfo = new DBColumnDisplayInfo("dirpath", "number", "报表夹");         
         columns.add(colinfo);
        
         colinfo = new DBColumnDisplayInfo("rptname", "number", "报表名");       
         columns.add(colinfo);

         tableModel = new DBTableModel(columns);   
         Sumdbmodel sumModel = new Sumdbmodel(tableModel); 
         table = new CEditableTable(sumModel);
         // The table is read-only, so links can only be changed through the setup dialog that
         // modifyLink opens.
         table.setReadonly(true);
         return new JScrollPane(table);
    }
    public Dimension getPreferredSize() {
        return new Dimension(500, 300);
    }
    /**
     * Rebuilds every row from the vector, so the table mirrors the vector's order at load time.
     */
    @SuppressWarnings("unchecked")
	void loadLinks(){
    	tableModel.clearAll();
    	
    	 Vector<CallrptWrap> callrptlinks = pivotTableModel.callrptlinks;
    	 for(int i=0;i<callrptlinks.size();i++){
    		 CallrptWrap wrap = callrptlinks.get(i);
    	     // The row count is read before appendRow, so it is the new row's index: with two rows
    	     // already present, the new row lands at index 2.
    	     int rowindex = tableModel.getRowCount();
    	     tableModel.appendRow();
    	     tableModel.setItemValue(rowindex, "linktitle", wrap.title);
    	     tableModel.setItemValue(rowindex, "linkcolname", wrap.linkcolname);
    	     tableModel.setItemValue(rowindex, "dirpath", wrap.dirpath);
    	     tableModel.setItemValue(rowindex, "rptname", wrap.rptname);
    	 }
    	     	    
    	 table.tableChanged(new TableModelEvent(tableModel));  
         // Selecting the first row gives modify and delete a target without a click; an empty list
         // leaves nothing selected.
         if(tableModel.getRowCount()>0)
         {   		
        	 table.changeSelection(0,0,false,false);
         }     
         // The double-click listener is added on each call to loadLinks; in this dialog the
         // constructor is its only caller.
         table.addMouseListener(new RowDoubleClickAdapter());
    }
    
   
    protected JPanel createOkcancelPane () {

        JPanel panel = new JPanel ();
        panel.setLayout (new FlowLayout (FlowLayout.CENTER));
        JButton btn;
        Action act;
       
        act = new AbstractAction ("新增链接") {
            public void actionPerformed (ActionEvent evt) {
                addLink();
            }

        };
        btn = new JButton (act);
        panel.add (btn);
        
        act = new AbstractAction ("修改链接") {
            public void actionPerformed (ActionEvent evt) {
                modifyLink();
            }

        };
        btn = new JButton (act);
        panel.add (btn);
        
        act = new AbstractAction ("关闭") {
            public void actionPerformed(ActionEvent evt) {

                dispose();
            }

        };
        btn = new JButton (act);
        panel.add (btn);
     
        panel.add(Box.createHorizontalStrut(30));
        act = new AbstractAction ("删除") {
            public void actionPerformed(ActionEvent evt) {
                deleteLink();
            }

        };
        btn = new JButton (act);
        panel.add (btn);

        return panel;
    }
    
    /**
     * Finds the vector entry behind the selected row and opens the setup dialog on it; returns
     * silently if no row is selected or no entry matches.
     */
    protected void modifyLink(){
    	int row = table.getRow();
    	if(row<0)return;
    	String linktitle = tableModel.getItemValue(row, "linktitle");
    	String linkcolname = tableModel.getItemValue(row, "linkcolname");
    	String rptname = tableModel.getItemValue(row, "rptname");
    	CallrptWrap callrptwrap = null;
    	for(int i=0;i<pivotTableModel.callrptlinks.size();i++){
    		CallrptWrap wrap =  pivotTableModel.callrptlinks.get(i);
    		
    		// The first entry whose title, link column and report name all match is taken; dirpath
    		// is not compared.
    		if(wrap.title.equals(linktitle)&&wrap.linkcolname.equals(linkcolname)&&wrap.rptname.equals(rptname)){
    			callrptwrap = wrap;
    			break;
    		}
    	}
    	if(callrptwrap==null)return;
    	
    	CallrptcentsetupDlg dlg = new CallrptcentsetupDlg(pivotTableModel,callrptwrap,rptcent.rptdatamodel.params);
        dlg.pack();
        dlg.setVisible(true);
    	// This dialog is closed once the setup dialog returns from setVisible.
    	dispose();
    }
    
    /**
     * A click count above one counts as a double click and runs the same path as the modify
     * button.
     */
    class RowDoubleClickAdapter extends MouseAdapter{
		
		public void mouseClicked(MouseEvent e) {
			
			if(e.getClickCount()>1){
				modifyLink();
			}
			
		}
		
	}
    /**
     * Removes the first vector entry that matches the selected row, together with that table row.
     */
    void deleteLink(){
    	
    	int row = table.getRow();
    	if(row<0)return;
    	String linktitle = tableModel.getItemValue(row, "linktitle");
    	String linkcolname = tableModel.getItemValue(row, "linkcolname");
    	String rptname = tableModel.getItemValue(row, "rptname");
    	
    	for(int i=0;i<pivotTableModel.callrptlinks.size();i++){
    		CallrptWrap wrap =  pivotTableModel.callrptlinks.get(i);
    		if(wrap.title.equals(linktitle)&&wrap.linkcolname.equals(linkcolname)&&wrap.rptname.equals(rptname)){
    			// Confirmation is asked only after a match is found, so an unmatched row deletes
    			// nothing and shows no prompt.
    			if(!YesnoDialog.yesno("警告", "确定删除？"))return;
    			// Index i comes from the vector and row comes from the table, so each list is
    			// trimmed at its own position.
    			pivotTableModel.callrptlinks.remove(i);
    			tableModel.removeRow(row);
    			table.tableChanged(new TableModelEvent(tableModel));
    			break;
    		}
    	}
    }
    /**
     * Closes this list, then opens the setup dialog on a fresh link that carries the report's id.
     */
    void addLink() 
    {
    	dispose();
    	CallrptWrap wrap = new CallrptWrap();
	    wrap.rptid = rptcent.id;
	    CallrptcentsetupDlg dlg = new CallrptcentsetupDlg(pivotTableModel,wrap,rptcent.rptdatamodel.params);
        dlg.pack();
        dlg.setVisible(true);
        if(dlg.isOk()){
	        pivotTableModel.callrptlinks.add(wrap);
	        RptstyleWrap style = rptcent.getStyle(styleName);
	        // Both fields receive the pivot model's own Vector objects, so the style and the pivot
	        // model share them afterwards.
	        style.pivotmodelwrap.calloplinks=pivotTableModel.calloplinks;
	        style.pivotmodelwrap.callrptlinks = pivotTableModel.callrptlinks;
        }
	}
}
