/*
 * Dialog for editing an SQL condition expression against one database table. A text area on the
 * left holds the expression. A read-only, searchable list on the right shows every column of the
 * table as "table.column" with its Chinese display name. Clicking a listed row inserts that
 * qualified name into the text at the caret. Callers pass the starting expression, show the
 * dialog, and read the edited text back through getExpr.
 */
package com.callebex.npserver.databridge.wrapper;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

public class LogictablesqlwhereDlg extends CDialogOkcancel {

    String dbcalcexpr;

    Dbtablewrap dbtable;

    JTextArea exprArea;

    DBTableModel tableModel;
    CEditableTable columnTable;

    public LogictablesqlwhereDlg(String title,Dbtablewrap dbtable,String dbcalcexpr) throws HeadlessException {
        super((Frame)null, title, true);

        // Both fields are assigned before initLayout because it reads dbcalcexpr for the text area
        // and dbtable for the column list.
        this.dbcalcexpr = dbcalcexpr;
        this.dbtable = dbtable;

        initLayout();

        localCenter();
    }

    void initLayout(){
        Container content = getContentPane();
        content.setLayout(new BorderLayout());

        //1、使用SplitPane
        JSplitPane splitPanel = new JSplitPane();
        content.add(splitPanel,BorderLayout.CENTER);
        {
            exprArea = new JTextArea();

            exprArea.setText(dbcalcexpr);

            exprArea.setAutoscrolls(true);
            exprArea.setWrapStyleWord(true);

            JScrollPane scroll = new JScrollPane(exprArea);
            scroll.setPreferredSize(new Dimension(500,300));

            splitPanel.setLeftComponent(scroll);
        }
        //2、右侧列搜索
        {
            JPanel searchpanel = createSearchPane();
            splitPanel.setRightComponent(searchpanel);
        }
        // The divider at 500 pixels matches the scroll pane's preferred width, so the expression
        // area starts at its full intended width.
        splitPanel.setDividerLocation(500);

        content.add(createOkcancelPane(), BorderLayout.SOUTH);
    }


    JPanel createSearchPane(){
        Vector<DBColumnDisplayInfo> displaycols = new Vector<DBColumnDisplayInfo>();
        // Two display columns: colname (upper-cased, 250 wide) carries the qualified column name
        // and cnname carries the Chinese name; setItemValue and getItemValue below use these same
        // keys.
        DBColumnDisplayInfo col0 = new DBColumnDisplayInfo("colname","varchar","列名");
        col0.setTablecolumnwidth(250);
        col0.setUppercase(true);
        displaycols.add(col0);
        DBColumnDisplayInfo col1 = new DBColumnDisplayInfo("cnname","varchar","中文名");
        col1.setTablecolumnwidth(150);
        displaycols.add(col1);

        tableModel = new DBTableModel(displaycols);

        // The visible table is built on a Sumdbmodel wrapping tableModel, while rows are appended
        // to and read from tableModel directly.
        Sumdbmodel sumdbmodel = new Sumdbmodel(tableModel);
        columnTable = new CEditableTable(sumdbmodel);

        columnTable.setReadonly(true);
        columnTable.addMouseListener(new ColumnClickHandler());

        String tablename = dbtable.tablename;
        //1、设置本身的字段
        for (DBColumnInfo col:dbtable.cols){
            // The row count before appendRow is the index the new row receives; for example, with
            // 3 rows filled the next column goes into row 3.
            int newrow = tableModel.getRowCount();
            tableModel.appendRow();

            // Names are qualified with the table name, so column ID of table ORDERS is listed and
            // later inserted as ORDERS.ID.
            String colname = tablename+"."+col.getColumnname();
            tableModel.setItemValue(newrow,"colname",colname);
            tableModel.setItemValue(newrow,"cnname",col.getCnname());
        }

        //2、设置显示列和搜索列
        HashMap cols = new HashMap();
        cols.put("colname","colname");
        cols.put("cnname","cnname");

        HashMap datamap = new HashMap();
        datamap.put("cnname","cnname");

        // The search pane receives the table, its model, the shown and searched columns in cols,
        // and datamap, which names only cnname.
        return new SearchablecolumnPane("trancodecol", columnTable, tableModel, cols,datamap,null);
    }


    class ColumnClickHandler extends MouseAdapter{

        @Override
        public void mouseClicked(MouseEvent e) {
            // A click that yields no row (negative index), for example on empty space, inserts
            // nothing.
            int row = columnTable.getRow();
            if (row<0) return;
            String colname = tableModel.getItemValue(row,"colname");
            //插入到文本框中去
            exprArea.replaceSelection(colname);
            exprArea.requestFocus();
        }
    }

    /**
     * Returns the live text of the area. dbcalcexpr is set only in the constructor and never
     * reflects edits.
     */
    public String getExpr(){
        return exprArea.getText();
    }
}
