/*
 * Edits the column definitions of one table wrapper in a grid. loadColumns copies tablewrap.cols
 * into an in-memory DBTableModel, the buttons add, delete, import or give SQL expressions to rows,
 * and revBind writes the rows back into tablewrap.cols. The grid shows the model through a
 * Sumdbmodel wrapper that has a line-number first column, while this class reads and writes cell
 * values on the underlying model. The dbcalccol flag follows dbcalcexpr: the expression dialog and
 * the CalcColumnTable hook both set it to "1" exactly when the trimmed expression is non-empty.
 * Within this class, grid edits reach tablewrap.cols only through revBind, and onSaved resets
 * every row's status afterwards.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.ClientDatasourceExector;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

import org.apache.log4j.Category;

/**
 * 表列管理
 */
public class Columnssetuppane extends JPanel
{
    /**
     * Column list shown by loadColumns, used as the name source of the expression dialog, and
     * rewritten in place by revBind.
     */
    Dbtablewrap tablewrap;
    /**
     * Underlying model holding the cell values; the visible table wraps it in a Sumdbmodel, so row
     * indexes from table.getRow are used directly on this model.
     */
    private DBTableModel model;
    private CEditableTable table;
    /**
     * Connection settings used only by importDbColumns to open a remote session.
     */
    Datasourcewrap datasourcewrap;
    Category logger = Category.getInstance(Columnssetuppane.class);
    String schema; //远程数据料源用户及方案。

    public Columnssetuppane(Dbtablewrap tablewrap, Datasourcewrap datasourcewrap, String schema)
    {
        this.schema = schema;
        this.tablewrap = tablewrap;
        this.datasourcewrap = datasourcewrap;
        // The button panel is built before the model and table exist, which works because its
        // actions touch them only when clicked.
        setLayout(new BorderLayout());
        add(createButtonPanel(), BorderLayout.NORTH);
        this.model = createTableModel();
        Sumdbmodel sumdbModel = new Sumdbmodel(this.model);
        table = new CalcColumnTable(sumdbModel);
        // Column 0 is the CLinenoDisplayinfo added first in createTableModel, so it gets the
        // line-number renderer.
        table.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(sumdbModel));
        ExprClickListener l = new ExprClickListener();
        // Registered on the whole grid, but only a click in the dbcalcexpr column opens the
        // expression dialog for the current row. It is the way into that read-only cell.
        table.addMouseListener(l);
        // The same listener on the cell editor has no source check, so any click inside that
        // editor opens the dialog.
        model.getDBColumnDisplayInfo("dbcalcexpr").getEditComponent().addMouseListener(l);
        JScrollPane jp = new JScrollPane(table);
        jp.setPreferredSize(new Dimension(500, 500));
        add(jp, BorderLayout.CENTER);

        loadColumns();
    }


    class ExprClickListener extends MouseAdapter
    {
        public void mouseClicked(MouseEvent e)
        {
            // Clicks on the grid are filtered by column; clicks from the cell editor skip the
            // check and go straight to the dialog.
            if (e.getSource() == table)
            {
                // The view column is mapped to the model index so the check still holds if the
                // user has reordered columns; columnAtPoint gives -1 outside any column.
                int col = table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint()));
                if (col < 0 || col != model.getColumnindex("dbcalcexpr")) return;
            }
            editCalcExpr();

        }
    }


    private void editCalcExpr()
    {
        // Commits any cell being edited first, so the dialog starts from the current value and a
        // later edit does not overwrite the new expression.
        table.stopEdit();
        int row = table.getRow();
        if (row <0) return;
        String oldvalue = model.getItemValue(row, "dbcalcexpr");
        ExprDialog dlg = new ExprDialog(this.tablewrap, oldvalue);
        dlg.pack();
        // The dialog is modal, so this call blocks until OK or Cancel and isOk can be read right
        // after.
        dlg.setVisible(true);
        if (dlg.isOk())
        {
            // Trimming makes an all-blank entry count as empty, e.g. "  " becomes "" and dbcalccol
            // is set to "0".
            String newexpr = dlg.exprArea.getText().trim();
            model.setItemValue(row, "dbcalcexpr", newexpr);
            model.setItemValue(row, "dbcalccol", newexpr.length() > 0 ? "1" : "0");
            table.tableChanged(new TableModelEvent(model, row));
        }
    }

    /**
     * Rebuilds the grid from tablewrap.cols, dropping any unsaved grid edits.
     */
    void loadColumns()
    {
        model.clearAll();
        for (DBColumnInfo dbColumnInfo : this.tablewrap.cols)
        {
            // The row count before appendRow is the index of the row being added, e.g. 3 rows give
            // index 3.
            int i = this.model.getRowCount();
            model.appendRow();
            model.setItemValueDbvalue(i, "colname", dbColumnInfo.getColumnname());
            model.setItemValueDbvalue(i, "cnname", dbColumnInfo.getCnname());
            model.setItemValueDbvalue(i, "coltype", dbColumnInfo.getColtype());
            // Numeric precision and scale are stored as text, e.g. 10 becomes "10".
            model.setItemValueDbvalue(i, "precision", dbColumnInfo.getPrecision() + "");
            model.setItemValueDbvalue(i, "scale", dbColumnInfo.getScale() + "");
            model.setItemValueDbvalue(i, "dbcalccol", dbColumnInfo.isDbcalccol() ? "1" : "0");
            model.setItemValueDbvalue(i, "dbcalcexpr", dbColumnInfo.getDbcalcexpr());
            // Status 0 marks each loaded row as unchanged, the same status onSaved sets after a
            // save.
            model.setdbStatus(i, 0);
        }
        table.tableChanged(new TableModelEvent(this.model));
    }


    JPanel createButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.LEADING));
        panel.add(new JButton(new AbstractAction("增加列")
        {
            public void actionPerformed(ActionEvent e)
            {
                addColumn();
            }
        }));

        panel.add(new JButton(new AbstractAction("编辑计算列表达式")
        {
            public void actionPerformed(ActionEvent e)
            {
                editCalcExpr();
            }
        }));
        panel.add(new JButton(new AbstractAction("加入数据库列")
        {
            public void actionPerformed(ActionEvent e)
            {
                importDbColumns();
            }
        }));
        // A red warning label states that adding and removing columns here changes only the
        // in-memory table, not the database table.
        JLabel lb = new JLabel("在内存表加列减列，不影响数据库表");
        panel.add(lb);
        lb.setForeground(Color.red);
        // A 30-pixel gap keeps the delete button apart from the other actions.
        panel.add(Box.createHorizontalStrut(30));
        panel.add(new JButton(new AbstractAction("删除列")
        {
            public void actionPerformed(ActionEvent e)
            {
                deleteColumn();
            }
        }));
        return panel;
    }

    //建立数据模式
    DBTableModel createTableModel()
    {

        //建立数据库字段视图
        Vector info = new Vector();
        // The line-number column must stay first, because the constructor puts its renderer on
        // column 0.
        info.add(new CLinenoDisplayinfo());
        DBColumnDisplayInfo dbc = new DBColumnDisplayInfo("colname", "varchar", "列名");
        dbc.setTablecolumnwidth(150);
        dbc.setUppercase(true);
        info.add(dbc);

        dbc = new DBColumnDisplayInfo("coltype", "varchar", "类型");
        dbc.setEditcomptype("combobox");
        dbc.addComboxBoxItem("number", "number");
        dbc.addComboxBoxItem("varchar", "varchar");
        dbc.addComboxBoxItem("date", "date");
        info.add(dbc);

        dbc = new DBColumnDisplayInfo("dbcalccol", "number", "计算列");
        dbc.setEditcomptype("checkbox");
        // Read-only in the grid; it changes only through the expression dialog or the
        // onitemchanged hook, which derive it from dbcalcexpr.
        dbc.setReadonly(true);
        info.add(dbc);

        dbc = new DBColumnDisplayInfo("dbcalcexpr", "varchar", "sql表达式");
        dbc.setTablecolumnwidth(200);
        // Read-only in the grid, so a mouse click that opens ExprDialog is how this cell is
        // edited.
        dbc.setReadonly(true);
        info.add(dbc);

        dbc = new DBColumnDisplayInfo("cnname", "varchar", "中文名");
        dbc.setTablecolumnwidth(150);
        info.add(dbc);

        dbc = new DBColumnDisplayInfo("precision", "number", "精度");
        info.add(dbc);
        dbc = new DBColumnDisplayInfo("scale", "number", "小数位");
        info.add(dbc);

        return new DBTableModel(info);
    }

    //加字段
    private void addColumn()
    {
        table.stopEdit();
        // The row count before appending is the new row's index, used to scroll to it and start
        // editing its first cell.
        int newrow = this.model.getRowCount();
        model.appendRow();
        table.tableChanged(new TableModelEvent(model));
        table.scrollToCell(newrow, 0);
        table.editCellAt(newrow, 0);
    }

    //删除字段
    void deleteColumn()
    {
        table.stopEdit();
        // The confirmation is asked before the current row is checked, so with no row selected the
        // user confirms and nothing is removed.
        if (!YesnoDialog.yesno("警告", "删除选中列？"))
        {
            return;
        }
        int row = table.getRow();
        if (row < 0)
        {
            return;
        }
        // Only the grid row goes; the matching entry in tablewrap.cols is dropped later by revBind
        // when it finds no row with that name.
        model.removeRow(row);
        table.tableChanged(new TableModelEvent(model));
    }


    //从数据库取表结构并加入
    void importDbColumns()
    {
        table.stopEdit();
        try
        {
            ClientDatasourceExector exector = ClientDatasourceExector.createInstance(datasourcewrap);
            // Lists the remote table's columns for the stored schema and table name; the
            // connection is closed before the merge, which works on the returned model only.
            DBTableModel dbmodel = exector.listtablecols(this.schema, this.tablewrap.tablename);
            exector.disconnect();
            for (int i = 0; i < dbmodel.getRowCount(); i++)
            {
                String colname = dbmodel.getItemValue(i, "colname");
                // Rows are matched by column name: an existing row is overwritten in place,
                // otherwise a new row is appended, so importing twice adds no duplicates.
                int selected = this.model.searchColumnvalue("colname", colname);
                if (selected < 0)
                {
                    selected = this.model.getRowCount();
                    this.model.appendRow();
                }
                for (int j = 0; j < dbmodel.getColumnCount(); j++)
                {
                    String colenum = dbmodel.getColumnDBName(j);
                    // Only remote columns whose name also exists in this grid are copied; any
                    // others in the listing are ignored.
                    int ix = this.model.getColumnindex(colenum);
                    if (ix >= 0)
                    {
                        String colvalue = dbmodel.getItemValue(i, j);
                        this.model.setItemValue(selected, ix, colvalue);
                    }
                }

            }
            table.tableChanged(new TableModelEvent(this.model));
        }catch (Exception e)
        {
            // Failures are only logged, so if the listing fails the grid stays as it was.
            logger.error("error", e);
        }
    }

    //把界面信息反刷到表定义中
    public int revBind()
    {
        // Returns 0 when done, or -1 after showing an error for the first row that has a name but
        // no type; rows before it have already been written into tablewrap.cols.
        table.stopEdit();
        //建立一个已有字段的hash
        HashMap hash = new HashMap();
        // Existing definitions are keyed by their current name, so a renamed row makes a new
        // DBColumnInfo and the old-named entry is removed by the pruning loop below.
        for (DBColumnInfo dbc : this.tablewrap.cols)
        {
            hash.put(dbc.getColumnname(), dbc);
        }
        for (int i = 0; i < model.getRowCount(); i++)
        {
            String colname = model.getItemValue(i, "colname");
            if (colname.trim().length() == 0) continue; //表示空行
            String coltype = model.getItemValue(i, "coltype");
            if (colname.length() == 0 || coltype.length() == 0)
            {
                // The row number in the message is 1-based, matching the line-number column, e.g.
                // index 4 is shown as row 5.
                CMessageDialog.errorMessage((Frame) null, "错误", "第" + String.valueOf(i + 1) + "行必须输入列名和类型");
                return -1;
            }
            String cnname = model.getItemValue(i, "cnname");
            
            
            String precisionstr = model.getItemValue(i, "precision");
            String scalestr = model.getItemValue(i, "scale");
            String dbcalccol = model.getItemValue(i, "dbcalccol");
            String dbcalcexpr = model.getItemValue(i, "dbcalcexpr");



            DBColumnInfo info = (DBColumnInfo) hash.get(colname);
            if (info == null)
            {
                info = new DBColumnInfo();
                this.tablewrap.cols.add(info);
                info.setColumnname(colname);
            }
            info.setColtype(coltype);
            info.setDbcalccol("1".equals(dbcalccol));
            info.setDbcalcexpr(dbcalcexpr);

            // Precision and scale are applied only if both parse; e.g. precision "12" with empty
            // scale fails on the scale, so the column gets 10 and 0 and the 12 is dropped.
            if (coltype.equals("number"))
            {
                try
                {
                    int precision = Integer.parseInt(precisionstr);
                    int scale = Integer.parseInt(scalestr);
                    info.setPrecision(precision);
                    info.setScale(scale);
                }catch (Exception e)
                {
                    //如果输入有误默认处理成数字整数
                    info.setPrecision(10);
                    info.setScale(0);
                }
            }else if (coltype.startsWith("varchar") || coltype.equals("date"))
            {
                try
                {
                    info.setPrecision(Integer.parseInt(precisionstr));
                }catch (Exception e)
                {
                    logger.error("error",e);
                }
            }else
            {
                logger.error("不能处理表列" + colname + "的类型" + coltype);
                // An unknown type skips only the cnname update; coltype and the calc fields are
                // already set and a new entry was already added to the list.
                continue;
            }
            info.setColtype(coltype);
            info.setCnname(cnname);
        }

        //从info中删除在界面中消失的项
        for (int i = 0; i < this.tablewrap.cols.size(); i++)
        {
            DBColumnInfo info = this.tablewrap.cols.get(i);
            int row = this.model.searchColumnvalue("colname", info.getColumnname());
            if (row < 0)
            {
                this.tablewrap.cols.remove(i);
                i--;
            }
        }



        return 0;
    }

    //设置计算列对话框
    class ExprDialog extends CDialogOkcancel
    {
        Dbtablewrap tablewrap;
        String expr;
        JTextArea exprArea;
        DBTableModel columnModel;
        CEditableTable columnTable;

        public ExprDialog(Dbtablewrap tablewrap, String expr) throws HeadlessException
        {
            super((Frame) null, "设置计算列表达式", true);
            this.expr = expr;
            this.tablewrap = tablewrap;
            buildUi();
            localCenter();
        }


        void buildUi()
        {
            Container contentPane = getContentPane();
            contentPane.setLayout(new BorderLayout());
            JSplitPane splitPanel = new JSplitPane();
            contentPane.add(splitPanel, BorderLayout.CENTER);
            exprArea = new JTextArea();
            exprArea.setText(expr);
            exprArea.setAutoscrolls(true);
            exprArea.setWrapStyleWord(true);
            JScrollPane jscr = new JScrollPane(exprArea);
            jscr.setPreferredSize(new Dimension(500, 300));
            splitPanel.setLeftComponent(jscr);
            splitPanel.setRightComponent(createColumnPane());
            // The divider at 500 matches the 500-pixel preferred width of the expression area.
            splitPanel.setDividerLocation(500);
            contentPane.add(createOkcancelPane(), BorderLayout.SOUTH);

        }

        JPanel createColumnPane()
        {
            //建立数据库字段视图
            Vector info = new Vector();
            DBColumnDisplayInfo dbc = new DBColumnDisplayInfo("colname", "varchar", "列名");
            dbc.setTablecolumnwidth(250);
            dbc.setUppercase(true);
            info.add(dbc);
            dbc = new DBColumnDisplayInfo("cnname", "varchar", "中文名");
            dbc.setTablecolumnwidth(150);
            info.add(dbc);


            this.columnModel = new DBTableModel(info);
            columnTable = new CEditableTable(new Sumdbmodel(this.columnModel));
            // The list is only for picking names, so its cells are read-only.
            columnTable.setReadonly(true);
            columnTable.addMouseListener(new ColumnPickListener());

            String tablename = tablewrap.tablename;

            for (DBColumnInfo colinfo : tablewrap.cols)
            {
                int i = columnModel.getRowCount();
                this.columnModel.appendRow();
                // Names are qualified with the table name, e.g. column ID of table ORDERS is
                // listed as "ORDERS.ID".
                String tablecolname = tablename + "." + colinfo.getColumnname();
                this.columnModel.setItemValue(i, "colname", tablecolname);
                this.columnModel.setItemValue(i, "cnname", colinfo.getCnname());
            }
            HashMap gridColumns = new HashMap();
            gridColumns.put("colname", "colname");
            gridColumns.put("cnname", "cnname");
            HashMap ftfields = new HashMap();
            ftfields.put("cnname", "cnname");
            return new SearchablecolumnPane("trancodecol", this.columnTable, this.columnModel,
                    gridColumns, ftfields, null);

        }


        class ColumnPickListener extends MouseAdapter
        {
            /**
             * Each click inserts the picked row's qualified name at the caret, replacing any
             * selected text, so clicking twice inserts it twice; focus goes back to the text area
             * so typing can continue.
             */
            public void mouseClicked(MouseEvent e)
            {
                int row = columnTable.getRow();
                if (row < 0) return;
                String colname = columnModel.getItemValue(row, "colname");
                exprArea.replaceSelection(colname);
                exprArea.requestFocus();

            }
        }
    }


    /**
     * Sets every row's status to 0, the same state loadColumns gives freshly loaded rows, and
     * repaints the grid.
     */
    public void onSaved()
    {
        for (int i = 0; i < this.model.getRowCount(); i++)
        {
            model.setdbStatus(i, 0);
        }
        table.tableChanged(new TableModelEvent(this.model));
    }

    //表达式变化时同步计算列标志
    class CalcColumnTable extends CEditableTable
    {
        public CalcColumnTable(TableModel model)
        {
            super(model);
        }

        /**
         * Grid hook for a changed cell; it reads and writes the outer panel's model rather than
         * the Sumdbmodel passed to the constructor, applying the same non-empty rule as
         * editCalcExpr.
         */
        protected void onitemchanged(int row, String itemname)
        {
            if (itemname.equalsIgnoreCase("dbcalcexpr"))
            {
                String tmp = Columnssetuppane.this.model.getItemValue(row, "dbcalcexpr").trim();
                Columnssetuppane.this.model.setItemValue(row, "dbcalccol", tmp.length() > 0 ? "1" : "0");
            }
        }
    }

}
