/*
 * Shows a report's test result in a table with a line-number column and totals. The constructor
 * stores the report model and the result rows and builds the table at once. Columns flagged for
 * sum calculation in the report model are passed by name to Sumdbmodel, which wraps the result
 * rows for display.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.table.TableColumn;

/**
 * 
 * 报表测试结果前台
 *
 */
public class ViewrptFrm extends JFrame {
  DatabridgerptdatamodelWrap rptdatamodel=null;
  DBTableModel resultModel;
	public ViewrptFrm(DatabridgerptdatamodelWrap rptdatamodel, DBTableModel dmresult) {
		super("报表测试结果");
		this.rptdatamodel=rptdatamodel;
		this.resultModel=dmresult;
		buildTable();
	}
	/**
	 * 生成表
	 */
	void buildTable() {
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        Vector<String> _sumcolumns=new Vector();
        // Collects the names of columns whose isCalcsum is true, in report column order; with none
        // flagged, the list stays empty.
        Iterator it=rptdatamodel.columns.iterator();
        while(it.hasNext()){
        	DBColumnInfo displayinfo=(DBColumnInfo)it.next();
        	if(displayinfo.isCalcsum()) _sumcolumns.add(displayinfo.getColumnname());
        }
		Sumdbmodel sumModel=new Sumdbmodel(resultModel, _sumcolumns);

        CEditableTable table=new CEditableTable(sumModel);
    	TableColumn tablecolumn0=table.getColumnModel().getColumn(0);
    	// Column 0 gets a line-number renderer driven by the same Sumdbmodel the table shows.
    	tablecolumn0.setCellRenderer(new CTableLinenoRender(sumModel));

        contentPane.add(new JScrollPane(table), BorderLayout.CENTER);
	}
	/* (non-Javadoc)
	 * @see java.awt.Component#getPreferredSize()
	 */
	public Dimension getPreferredSize() {
		// Returns the same size regardless of the table's content.
		return new Dimension(1024,800);
	}
}
