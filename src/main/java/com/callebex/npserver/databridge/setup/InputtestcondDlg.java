/*
 * Dialog for editing a where condition. The left side is a text area preloaded with the current
 * condition, and the right side is a read-only list of every "table.column" name from the logic
 * table's database tables. Clicking a name inserts it into the text area at the caret, and
 * getWheres returns whatever text the area holds.
 */
package com.callebex.npserver.databridge.setup;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

/**
 *
 * <p>Title: 输入where条件</p>
 */
public class InputtestcondDlg extends CDialogOkcancel {
    Logictablewrap logicTable=null;
    /**
     * Initial condition text only; later edits live in wheresArea, not here.
     */
    String wheres;
    private JTextArea wheresArea;
    private DBTableModel columnModel;
    private CEditableTable columnTable;

    /**
     * 创建一个输入框
     * @param owner Frame
     * @param title String
     * @param logictable 逻辑表，用以获得表结构，使用户进行where设置
     * @param wheres String 当前的where条件
     */
    public InputtestcondDlg(Frame owner, String title,Logictablewrap logictable,String wheres) {
        super(owner,title,true);
        // Both fields are set before initLayout, because createWherePanel reads wheres and
        // createColumnPane iterates logicTable.dbtables.
        this.logicTable=logictable;
        this.wheres=wheres;
        initLayout();
        localCenter();
    }


    void initLayout()
    {
        Container c=getContentPane();
        c.setLayout(new BorderLayout());
        c.add(createSplitPane(),BorderLayout.CENTER);
        c.add(createOkcancelPane(),BorderLayout.SOUTH);
    }

    JPanel createWherePanel() {
        JPanel panel=new JPanel();
        panel.setLayout(new BorderLayout());
        JLabel l=new JLabel("查询源逻辑表关联条件，必须为\"表名.列名\"=值 形式");
        panel.add(l,BorderLayout.NORTH);
        wheresArea=new JTextArea();
        wheresArea.setText(wheres);
        wheresArea.setAutoscrolls(true);
        wheresArea.setWrapStyleWord(true);
        JScrollPane jsp=new JScrollPane(wheresArea);
        jsp.setPreferredSize(new Dimension(500,200));
        panel.add(jsp,BorderLayout.CENTER);
        return panel;
    }

    /**
     * Returns the live text, so it reflects edits whether or not the dialog was confirmed.
     */
    public String getWheres() {
        return wheresArea.getText();
    }

    JSplitPane createSplitPane()
    {
        JSplitPane sp=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        sp.setLeftComponent(createWherePanel());
        sp.setRightComponent(createColumnPane());
        return sp;
    }

    JScrollPane createColumnPane() {
        Vector columns = new Vector();
        DBColumnDisplayInfo dbcolumninfo;

        dbcolumninfo=new DBColumnDisplayInfo("colname",  "varchar", "列名");
        dbcolumninfo.setTablecolumnwidth(200);
        columns.add(dbcolumninfo);


         // One row is added per column of each database table, in table order and then column
         // order; for example, table orders with columns id and amount gives "orders.id" and then
         // "orders.amount".
         columnModel = new DBTableModel(columns);
         //初始化逻辑表
         for (Dbtablewrap dbtable:logicTable.dbtables) {
             for (DBColumnInfo col:dbtable.cols) {
                 String colname=dbtable.tablename+"."+col.getColumnname();
                 // The row count is read before appendRow, so it is the index of the row about to
                 // be appended; with 3 rows present, the new name goes into row 3.
                 int row=columnModel.getRowCount();
                 columnModel.appendRow();
                 columnModel.setItemValue(row,"colname",colname);
             }
         }

         Sumdbmodel sumdbmodel = new Sumdbmodel(columnModel);
         // The table shows a Sumdbmodel built over columnModel, while the click listener reads
         // names back from columnModel itself by the row the table reports.
         columnTable=new CEditableTable(sumdbmodel);
         columnTable.addMouseListener(new ColumnClickListener());
         columnTable.setReadonly(true);
         return new JScrollPane(columnTable);
     }

     /**
      * 单击列名，插入到where条件中
      */
     class ColumnClickListener extends MouseAdapter {
         /**
          * replaceSelection puts the name at the caret, replacing any selected text. Focus then
          * goes back to the area so typing can continue.
          */
         public void mouseClicked(MouseEvent eve) {
             int row=columnTable.getRow();
             String colname=columnModel.getItemValue(row,"colname");
             wheresArea.replaceSelection(colname);
             wheresArea.requestFocus();
         }

     }


}
