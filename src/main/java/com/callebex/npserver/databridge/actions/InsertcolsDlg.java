/*
 * Runs a modal dialog that maps each column of a chosen insert table to a value: a source column
 * of the logic table, a system parameter, a sequence or a constant. The left grid holds the target
 * columns read from the database. The right grid lists every column of the logic table's physical
 * tables, and dragging one of its rows onto a target row fills that row's source fields. The
 * caller's Vector of UpdatesetWrap first prefills the grid and is then cleared and refilled on OK,
 * so the caller reads the result through the same Vector.
 */
package com.callebex.npserver.databridge.actions;

import com.google.gson.Gson;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.ClientDatasourceExector;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.setup.menutreenodes.SchemaSelecttableHov;
import com.callebex.npserver.databridge.setup.menutreenodes.SchemaSeqnamehov;
import com.callebex.npserver.databridge.setup.menutreenodes.SystemvalueHov;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.UpdatesetWrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

public class InsertcolsDlg extends CDialogOkcancel {
    Logictablewrap logicTable;
    String insertTableName;
    private DBTableModel insertColsModel;
    private AssignTable insertColsTable;
    private DBTableModel sourceColsModel;
    private CEditableTable sourceColsTable;
    /**
     * Owned jointly with the caller: it is read when the dialog opens and its contents are
     * replaced only when OK is pressed, so Cancel leaves it unchanged.
     */
    Vector<UpdatesetWrap> updateSets;
    Datasourcewrap datasource;
    CPlainTextField tableNameField;

    public InsertcolsDlg(String title, Datasourcewrap datasource, Logictablewrap valueslogictable, String inserttablename, Vector<UpdatesetWrap> insertcols) {
        super((Frame) null, title, true);
        this.datasource = datasource;
        this.logicTable = valueslogictable;
        this.insertTableName = inserttablename;
        this.updateSets = insertcols;
        // initLayout must run first because it creates insertColsModel, sourceColsTable and
        // insertColsTable, which the later loading and drag-and-drop steps use.
        initLayout();
        // An empty table name leaves the target grid empty until a table is picked. Saved sets are
        // applied only after the columns load, because they are matched to rows by column name.
        if (inserttablename.length() > 0) {
            loadTableColumns(inserttablename);
            applyUpdateSets();
        }
        localCenter();
        initDragAndDrop();
    }

    void initLayout() {
        Container con = getContentPane();
        con.setLayout(new BorderLayout());
        con.add(createTopPanel(), BorderLayout.NORTH);
        JSplitPane splitpane = new JSplitPane();
        con.add(splitpane, BorderLayout.CENTER);
        splitpane.setLeftComponent(createInsertColsPane());
        splitpane.setRightComponent(createSourceColsPane());
        splitpane.setDividerLocation(550);
        con.add(createOkcancelPane(), BorderLayout.SOUTH);
    }

    JPanel createTopPanel() {
        JPanel panel = new JPanel();
        JLabel label = new JLabel("插入的表名:");
        tableNameField = new CPlainTextField();
        tableNameField.setEditable(false);
        tableNameField.setText(insertTableName);
        tableNameField.setPreferredSize(new Dimension(200, 30));
        panel.add(tableNameField);
        // Picking another table reloads the target grid, and loadTableColumns clears it first, so
        // any mappings already made in the grid are lost.
        panel.add(new JButton(new AbstractAction("选表") {
            @Override
            public void actionPerformed(ActionEvent e) {
                chooseTable();
            }
        }));
        return panel;
    }

    /**
     * The first argument of each DBColumnDisplayInfo is the column key that getItemValue and
     * setItemValue use throughout this class. uniqueflag is stored as "1" or "0", and "=" is the
     * assignment value that drops and defaults write.
     */
    JScrollPane createInsertColsPane() {
        Vector cols = new Vector();
        DBColumnDisplayInfo di = new DBColumnDisplayInfo("colname", "varchar", "列名");
        di.setTablecolumnwidth(200);
        di.setReadonly(true);
        cols.add(di);
        di = new DBColumnDisplayInfo("assignmethod", "varchar", "操作");
        di.setEditcomptype("combobox");
        di.addComboxBoxItem("=", "表达式");
        di.addComboxBoxItem("系统参数", "系统参数");
        di.addComboxBoxItem("序列号", "序列号");
        di.addComboxBoxItem("常数", "常数");
        cols.add(di);
        di = new DBColumnDisplayInfo("srccolname", "varchar", "来源列");
        di.setTablecolumnwidth(200);
        cols.add(di);
        di = new DBColumnDisplayInfo("uniqueflag", "number", "联合主键列");
        di.setEditcomptype("checkbox");
        cols.add(di);
        di = new DBColumnDisplayInfo("srctablename", "varchar", "来源表名");
        di.setTablecolumnwidth(100);
        di.setReadonly(true);
        cols.add(di);
        di = new DBColumnDisplayInfo("cnname", "varchar", "列中文名");
        di.setTablecolumnwidth(100);
        di.setReadonly(true);
        cols.add(di);
        di = new DBColumnDisplayInfo("sourcetarget", "varchar", "源目标");
        di.setReadonly(true);
        cols.add(di);
        di = new DBColumnDisplayInfo("srclogictablename", "varchar", "逻辑表");
        di.setReadonly(true);
        cols.add(di);
        this.insertColsModel = new DBTableModel(cols);
        // The table sees the Sumdbmodel wrapper, which is why AssignTable unwraps it with
        // getDbmodel before reading cells.
        this.insertColsTable = new AssignTable(new Sumdbmodel(this.insertColsModel));
        JScrollPane sp = new JScrollPane(this.insertColsTable);
        sp.setMinimumSize(new Dimension(600, 300));
        return sp;

    }

    /**
     * A saved set whose targetcolname matches no loaded column gets a negative row and is skipped.
     * Because OK rebuilds the Vector from the grid, such a set is dropped from the result.
     */
    private void applyUpdateSets() {
        for (UpdatesetWrap updateset : updateSets) {
            int row = insertColsModel.searchColumnvalue("colname", updateset.targetcolname);
            if (row >= 0) {
                insertColsModel.setItemValue(row, "sourcetarget", updateset.sourcetarget);
                insertColsModel.setItemValue(row, "srclogictablename", updateset.srclogictablename);
                insertColsModel.setItemValue(row, "srctablename", updateset.srctablename);
                insertColsModel.setItemValue(row, "srccolname", updateset.srccolname);
                insertColsModel.setItemValue(row, "assignmethod", updateset.assignmethod);                
                insertColsModel.setItemValue(row, "uniqueflag", updateset.uniqueflag ? "1" : "0");
            }

        }
    }

    class AssignTable extends CEditableTable {
        public AssignTable(TableModel tm) {
            super(tm);
        }

        /**
         * Reacts to a changed cell in the target grid: a change of method may open a picker, and a
         * change of source keeps the other source fields consistent with it.
         */
        protected void onitemchanged(int row, String colname) {
            if (colname.equalsIgnoreCase("assignmethod")) {
                applyAssignMethod(row, ((Sumdbmodel) getModel()).getDbmodel());
            } else if (colname.equals("srccolname")) {
                //如果源目标列为空，源目标列/逻辑表清空
                DBTableModel m = ((Sumdbmodel) getModel()).getDbmodel();
                String v = m.getItemValue(row, colname);
                // Blanking the source, even to spaces only, also clears its origin and method.
                // collectUpdateSets then skips this row, because it keeps only rows with a
                // non-empty source.
                if (v.trim().length() == 0) {
                    m.setItemValue(row, "sourcetarget", "");
                    m.setItemValue(row, "srclogictablename", "");
                    m.setItemValue(row, "srctablename", "");
                    m.setItemValue(row, "assignmethod", "");
                } else {
                    String am=m.getItemValue(row, "assignmethod"); 
                    // A source typed in by hand with no method yet is treated as an expression,
                    // e.g. entering "a+1" sets the method to "=".
                    if (am.length() == 0) {
                        m.setItemValue(row, "assignmethod", "=");
                    }
                }
            }
        }

        /**
         * Only the system-parameter and sequence methods open a picker, and each writes its choice
         * into the source column. The other methods leave the row as it is.
         */
        void applyAssignMethod(int row, DBTableModel m) {
            String am = m.getItemValue(row, "assignmethod");
            if (am.equals("系统参数")) {
                SystemvalueHov hov = new SystemvalueHov(null, "选择系统参数");
                hov.pack();
                hov.setVisible(true);
                if (hov.isOk()) {
                    m.setItemValue(row, "srccolname", hov.getResult());
                    // Fires a row event so the grid shows the value just written to the model.
                    tableChanged(new TableModelEvent(m, row));
                }
            } else if (am.equals("序列号")) {
                String cv = m.getItemValue(row, "srccolname");
                // The current source is passed to the picker, and a cancelled or empty choice
                // leaves it unchanged.
                String v = chooseSequenceName(cv);
                if (v != null && v.length() > 0) {
                    m.setItemValue(row, "srccolname", v);
                }
            }
        }
    }

    /**
     * Builds one row per physical column. The source name is "table.column", e.g. table orders
     * with column id gives "orders.id". Every row gets the same source target and logic-table name
     * from logicTable.
     */
    SearchablecolumnPane createSourceColsPane() {
        Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
        DBColumnDisplayInfo di = new DBColumnDisplayInfo("srccolname", "varchar", "列名");
        di.setTablecolumnwidth(200);
        cols.add(di);
        di = new DBColumnDisplayInfo("cnname", "varchar", "列中文名");
        di.setTablecolumnwidth(100);
        cols.add(di);
        di = new DBColumnDisplayInfo("sourcetarget", "varchar", "源目标");
        cols.add(di);
        di = new DBColumnDisplayInfo("srclogictablename", "varchar", "逻辑表");
        di.setTablecolumnwidth(100);
        cols.add(di);

        di = new DBColumnDisplayInfo("srctablename", "varchar", "表名");
        di.setTablecolumnwidth(100);
        cols.add(di);

        this.sourceColsModel = new DBTableModel(cols);

        for (Dbtablewrap tablewrap : logicTable.dbtables) {
            for (DBColumnInfo col : tablewrap.cols) {
                int row = this.sourceColsModel.getRowCount();
                this.sourceColsModel.appendRow();
                this.sourceColsModel.setItemValue(row, "srccolname", tablewrap.tablename + "." + col.getColumnname());
                this.sourceColsModel.setItemValue(row, "cnname", col.getCnname());
                this.sourceColsModel.setItemValue(row, "sourcetarget", logicTable.sourcetarget);
                this.sourceColsModel.setItemValue(row, "srclogictablename", logicTable.logictablename);
                this.sourceColsModel.setItemValue(row, "srctablename", tablewrap.tablename);

            }
        }
        sourceColsTable = new CEditableTable(new Sumdbmodel(sourceColsModel));
        sourceColsTable.setReadonly(true);

        // Only the source name and Chinese name columns are handed to the search pane as
        // searchable fields.
        HashMap<String, String> searchfields = new HashMap<String, String>();
        searchfields.put("srccolname", "srccolname");
        searchfields.put("cnname", "cnname");

        HashMap<String, String> glableaccessfields = new HashMap<String, String>();
        glableaccessfields.put("cnname", "cnname");

        SearchablecolumnPane pane = new SearchablecolumnPane("updatesrccol",
                sourceColsTable,
                sourceColsModel, searchfields, glableaccessfields, null);
        return pane;
    }

    /**
     * Fixed preferred size of 1024x700, regardless of content.
     */
    public Dimension getPreferredSize() {
        return new Dimension(1024, 700);
    }

    /**
     * One handler serves both grids: the source grid only starts drags, and the handler's
     * importData applies a drop only when it lands on the target grid.
     */
    void initDragAndDrop() {
        sourceColsTable.setDragEnabled(true);
        this.insertColsTable.setDropMode(DropMode.INSERT);

        TableDragHandler tdh = new TableDragHandler();
        sourceColsTable.setTransferHandler(tdh);
        insertColsTable.setTransferHandler(tdh);

    }

    class TableDragHandler extends TransferHandler {

        /**
         * The payload is the JSON string made by createTransferable. It is parsed before the
         * component check, so a malformed drop anywhere ends in the catch.
         */
        public boolean importData(TransferHandler.TransferSupport support) {
            try {
                Transferable t = support.getTransferable();
                String s = (String) t.getTransferData(DataFlavor.stringFlavor);
                Gson gson = new Gson();
                Tranwrap tw = gson.fromJson(s, Tranwrap.class);

                // Only drops onto the insert grid are applied.
                if (support.getComponent() != insertColsTable) {
                    return false;
                }
                TransferHandler.DropLocation dl = support.getDropLocation();
                Point point = dl.getDropPoint();
                int row = insertColsTable.rowAtPoint(point);
                // A drop below the last row, or beyond the grid, changes nothing but still reports
                // success.
                if (row < 0 || row >= insertColsModel.getRowCount()) {
                    return true;
                }

                insertColsModel.setItemValue(row, "sourcetarget", tw.sourcetarget);
                insertColsModel.setItemValue(row, "srclogictablename", tw.srclogictablename);
                // dropped source columns are stored as a ${...} reference
                insertColsModel.setItemValue(row, "srccolname", "${" + tw.srccolname + "}");
                insertColsModel.setItemValue(row, "srctablename", tw.srctablename);
                insertColsModel.setItemValue(row, "assignmethod", "=");
                insertColsTable.tableChanged(new TableModelEvent(insertColsModel, row));
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        /**
         * Every drop is accepted at this stage, and importData does the real filtering.
         */
        public boolean canImport(TransferHandler.TransferSupport support) {
            return true;
        }

        @Override
        public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
            return true;
        }

        @Override
        public int getSourceActions(JComponent c) {
            // Ends any cell edit in the target grid as a drag starts, so the drop does not land in
            // a grid with an open editor, and offers copy only.
            insertColsTable.stopEdit();
            return COPY;

        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            int row = sourceColsTable.getRow();
            // With no selected source row there is nothing to drag, and returning null cancels the
            // drag.
            if (row < 0) {
                return null;
            }
            DBTableModel m = (DBTableModel) sourceColsTable.getModel();
            Tranwrap tw = new Tranwrap();
            tw.sourcetarget = m.getItemValue(row, "sourcetarget");
            tw.srclogictablename = m.getItemValue(row, "srclogictablename");
            tw.srccolname = m.getItemValue(row, "srccolname");
            tw.srctablename= m.getItemValue(row, "srctablename");
            String info = tw.toGson();
            return new StringSelection(info);
        }

    }

    /**
     * The drag payload, sent as plain JSON text. Its field names are the JSON keys, and importData
     * parses the text back into this same class.
     */
    public static class Tranwrap {
        public String sourcetarget;
        public String srclogictablename;
        public String srctablename;
        public String srccolname;

        public String toGson() {
            Gson g = new Gson();
            return g.toJson(this);
        }

    }

    /**
     * Stops editing first so that a value still in an open editor reaches the model. Then it
     * rebuilds the shared Vector: one UpdatesetWrap per row with a non-empty source, with
     * uniqueflag true only for "1".
     */
    void collectUpdateSets() {
        insertColsTable.stopEdit();
        updateSets.clear();
        for (int i = 0; i < insertColsModel.getRowCount(); i++) {
            String srccolname = insertColsModel.getItemValue(i, "srccolname");
            String sourcetarget=insertColsModel.getItemValue(i, "sourcetarget");
            String srclogictablename=insertColsModel.getItemValue(i, "srclogictablename");
            String srctablename=insertColsModel.getItemValue(i, "srctablename");
            String assignmethod=insertColsModel.getItemValue(i, "assignmethod");
            String colname=insertColsModel.getItemValue(i, "colname");
            String uniqueflag=insertColsModel.getItemValue(i,"uniqueflag");
            
            if (srccolname.length() != 0) {
                UpdatesetWrap updateset = new UpdatesetWrap();
                updateset.assignmethod=  assignmethod;
                updateset.sourcetarget= sourcetarget;
                updateset.srccolname= srccolname;
                updateset.srclogictablename=srclogictablename;
                updateset.srctablename=srctablename;
                updateset.targetcolname=colname;
                updateset.uniqueflag="1".equals(uniqueflag);
                updateSets.add(updateset);
            }
        }
    }

    /**
     * The sets are collected before the base OK handling, so the caller's Vector is already
     * updated when it regains control.
     */
    protected void onOk() {
        collectUpdateSets();
        super.onOk();
    }

    void chooseTable() {
        // Lists the tables of the logic table's schema through the configured data source.
        SchemaSelecttableHov hov = new SchemaSelecttableHov(this.datasource, this.logicTable.schemawrap.schema);
        DBTableModel m = hov.showDialog(this, "选表", "", "", "");
        // A cancelled or empty pick leaves the current table and grid as they are.
        if (m == null || m.getRowCount() == 0) {
            return;
        }
        // Only the first selected row is used, and saved sets are not reapplied to the new
        // columns.
        String selectedtable = m.getItemValue(0, "tname");
        tableNameField.setText(selectedtable);
        loadTableColumns(selectedtable);
    }

    /**
     * The grid is cleared before loading, so loop index i equals the index of the row just
     * appended. Only colname is filled, and the other cells stay empty until mapped.
     */
    void loadTableColumns(String tablename) {
        insertColsModel.clearAll();
        try {
            ClientDatasourceExector exector = ClientDatasourceExector.createInstance(this.datasource);
            // The column list is fetched over a connection made from the data source, and the
            // connection is closed before the grid is filled.
            DBTableModel m = exector.listtablecols(this.logicTable.schemawrap.schema, tablename);
            exector.disconnect();
            for (int i = 0; i < m.getRowCount(); i++) {
                String colname = m.getItemValue(i, "colname");
                insertColsModel.appendRow();
                insertColsModel.setItemValue(i, "colname", colname);
            }
            // A single whole-table event refreshes the grid once after all rows are added, rather
            // than once per row.
            this.insertColsTable.tableChanged(new TableModelEvent(this.insertColsModel));
        } catch (Exception e) {
            // On error the message is shown and the grid stays cleared.
            CMessageDialog.errorMessage(InsertcolsDlg.this, "错误", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Shows the schema's sequences with the current value passed in, and returns the first
     * selected sequence name, or null if the picker returns no model.
     */
    String chooseSequenceName(String selv) {
        SchemaSeqnamehov hov = new SchemaSeqnamehov(this.datasource, this.logicTable.schemawrap.schema);
        DBTableModel m = hov.showDialog((Frame) null, "选序列号", "sequence_name", selv, "");
        if (m != null) {
            return m.getItemValue(0, "sequence_name");
        }
        return null;
    }

}
