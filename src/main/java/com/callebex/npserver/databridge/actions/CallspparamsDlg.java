/*
 * Provides a modal dialog that edits the parameter list of a stored-procedure call, kept in the
 * caller's vector of UpdatesetWrap rows. The left editable table starts with one row per existing
 * entry plus ten blank rows. The right read-only, searchable table lists every column of every
 * database table in the given logic table. Dragging a right-hand row onto a left-hand row sends it
 * as Gson JSON through one shared TransferHandler and fills that row. On OK, the non-blank left
 * rows replace the vector's contents, so the caller reads the result from the same vector it
 * passed in.
 */
package com.callebex.npserver.databridge.actions;

import com.google.gson.Gson;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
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
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

//设置存储过程调用的参数
public class CallspparamsDlg extends CDialogOkcancel {
    /**
     * Source of the right-hand column list; its dbtables and their cols are read once, in
     * createRightPane.
     */
    Logictablewrap logicTable;
    String spName;
    private DBTableModel leftModel;
    private ParamTable leftTable;
    private DBTableModel rightModel;
    private CEditableTable rightTable;
    /**
     * The caller's own vector: it supplies the initial left rows and is cleared and refilled in
     * place by collectUpdateSets when OK is pressed.
     */
    Vector<UpdatesetWrap> updateSets;
    Datasourcewrap datasource;
    CPlainTextField nameField;

    public CallspparamsDlg(String title, Datasourcewrap datasource, Logictablewrap valueslogictable
            , String spname, Vector<UpdatesetWrap> paramcols) {
        // Passing a null owner frame with true makes the dialog modal.
        super((Frame) null, title, true);
        this.datasource = datasource;
        this.logicTable = valueslogictable;
        spName = spname;
        updateSets = paramcols;
        // The order matters: buildLayout creates leftModel, leftTable and rightTable, which
        // fillLeftRows and setupDragDrop then use.
        buildLayout();
        fillLeftRows();
        localCenter();
        setupDragDrop();
    }

    void buildLayout() {
        Container container = getContentPane();
        container.setLayout(new BorderLayout());
        container.add(createNamePanel(), BorderLayout.NORTH);
        JSplitPane splitPane = new JSplitPane();
        container.add(splitPane, BorderLayout.CENTER);
        splitPane.setLeftComponent(createLeftPane());
        splitPane.setRightComponent(createRightPane());
        // Places the divider at 500 pixels, giving the parameter table most of the 1024-pixel
        // preferred width.
        splitPane.setDividerLocation(500);

        container.add(createOkcancelPane(), BorderLayout.SOUTH);
    }

    JPanel createNamePanel() {
        JPanel panel = new JPanel();
        panel.add(new JLabel("调用名称"));
        nameField = new CPlainTextField();
        nameField.setText(spName);
        nameField.setPreferredSize(new Dimension(200, 30));
        panel.add(nameField);
        return panel;
    }

    JScrollPane createLeftPane() {
        Vector<DBColumnDisplayInfo> infos = new Vector<DBColumnDisplayInfo>();
        // The assign-method combo offers four choices; picking the "系统参数" one triggers the
        // system-value chooser in ParamTable.onitemchanged.
        DBColumnDisplayInfo info = new DBColumnDisplayInfo("assignmethod", "varchar", "操作");
        info.setEditcomptype("combobox");
        info.addComboxBoxItem("=", "=列值");
        info.addComboxBoxItem("系统参数", "系统参数");
        info.addComboxBoxItem("序列号", "序列号");
        info.addComboxBoxItem("常数", "常数");
        infos.add(info);

        // Source column is the only editable text column besides the combo; the remaining columns
        // are read-only and are filled by drag-and-drop or by the initial rows.
        info = new DBColumnDisplayInfo("srccolname", "varchar", "来源列");
        info.setTablecolumnwidth(200);
        infos.add(info);

        info = new DBColumnDisplayInfo("srctablename", "varchar", "来源表名");
        info.setTablecolumnwidth(100);
        info.setReadonly(true);
        infos.add(info);

        info = new DBColumnDisplayInfo("cnname", "varchar", "列中文名");
        info.setTablecolumnwidth(100);
        info.setReadonly(true);
        infos.add(info);
        info = new DBColumnDisplayInfo("sourcetarget", "varchar", "源目标");
        info.setReadonly(true);
        infos.add(info);
        info = new DBColumnDisplayInfo("srclogictablename", "varchar", "逻辑表");
        info.setReadonly(true);
        infos.add(info);

        leftModel = new DBTableModel(infos);
        // The Sumdbmodel wraps leftModel, which is why ParamTable unwraps it with getDbmodel
        // before reading or writing cells.
        leftTable = new ParamTable(new Sumdbmodel(leftModel));
        JScrollPane scrollPane = new JScrollPane(leftTable);
        scrollPane.setMinimumSize(new Dimension(600, 300));
        return scrollPane;
    }

    private void fillLeftRows() {
        for (UpdatesetWrap updatesetWrap : updateSets) {
            // The row count taken before appendRow is the index of the new row, e.g. with 3 rows
            // already present the new row is 2.
            int currentrow = leftModel.getRowCount();
            leftModel.appendRow();
            leftModel.setItemValue(currentrow, "sourcetarget", updatesetWrap.sourcetarget);
            leftModel.setItemValue(currentrow, "srclogictablename", updatesetWrap.srclogictablename);
            leftModel.setItemValue(currentrow, "srctablename", updatesetWrap.srctablename);
            leftModel.setItemValue(currentrow, "srccolname", updatesetWrap.srccolname);
            // Column cnname is never filled here, so loaded rows show a blank Chinese name.
            leftModel.setItemValue(currentrow, "assignmethod", updatesetWrap.assignmethod);
        }
        //增加10行空白行,以便于输入
        for (int i = 0; i < 10; i++) {
            leftModel.appendRow();
        }
    }

    /**
     * Reacts to cell edits in the left table, keeping each row's source fields consistent with its
     * source column and assign method.
     */
    class ParamTable extends CEditableTable {
        public ParamTable(TableModel dataModel) {
            super(dataModel);
        }

        @Override
        protected void onitemchanged(int currentrow, String colname) {
            // Changing the assign method only matters for the system-parameter choice, which
            // pickSystemValue handles.
            if (colname.equalsIgnoreCase("assignmethod")) {
                DBTableModel dbmodel = ((Sumdbmodel) (DBTableModel) getModel()).getDbmodel();
                pickSystemValue(currentrow, dbmodel);
            } else if (colname.equals("srccolname")) {
                DBTableModel dbmodel = ((Sumdbmodel) (DBTableModel) getModel()).getDbmodel();
                // Clearing the source column also blanks the row's source target, logic table,
                // table name and assign method, turning it back into a blank row that
                // collectUpdateSets skips.
                if (dbmodel.getItemValue(currentrow, colname).trim().length() == 0) {
                    dbmodel.setItemValue(currentrow, "sourcetarget", "");
                    dbmodel.setItemValue(currentrow, "srclogictablename", "");
                    dbmodel.setItemValue(currentrow, "srctablename", "");
                    dbmodel.setItemValue(currentrow, "assignmethod", "");
                } else if (dbmodel.getItemValue(currentrow, "assignmethod").length() == 0) {
                    dbmodel.setItemValue(currentrow, "assignmethod", "=");
                }
            }
        }

        void pickSystemValue(int currentrow, DBTableModel dbmodel) {
            //如果选择为系统参数,则弹出列表选择系统参数.
            if (dbmodel.getItemValue(currentrow, "assignmethod").equals("系统参数")) {
                SystemvalueHov hov = new SystemvalueHov(null, "选择系统参数");
                hov.pack();
                hov.setVisible(true);
                // When the chooser reports OK, its result is written into the source column. The
                // following tableChanged event redraws that row in the view.
                if (hov.isOk()) {
                    dbmodel.setItemValue(currentrow, "srccolname", hov.getResult());
                    this.tableChanged(new TableModelEvent(dbmodel, currentrow));
                }
            }
        }
    }

    SearchablecolumnPane createRightPane() {
        Vector<DBColumnDisplayInfo> columnDisplayInfos = new Vector<DBColumnDisplayInfo>();
        DBColumnDisplayInfo info = new DBColumnDisplayInfo("srccolname", "varchar", "列名");
        info.setTablecolumnwidth(200);
        columnDisplayInfos.add(info);
        info = new DBColumnDisplayInfo("cnname", "varchar", "列中文名");
        info.setTablecolumnwidth(100);
        columnDisplayInfos.add(info);

        info = new DBColumnDisplayInfo("sourcetarget", "varchar", "源目标");
        columnDisplayInfos.add(info);
        info = new DBColumnDisplayInfo("srclogictablename", "varchar", "逻辑表");
        info.setTablecolumnwidth(100);
        columnDisplayInfos.add(info);
        info = new DBColumnDisplayInfo("srctablename", "varchar", "表名");
        info.setTablecolumnwidth(100);
        columnDisplayInfos.add(info);

        rightModel = new DBTableModel(columnDisplayInfos);
        // Builds one row per column per table; e.g. table "orders" with columns id and qty gives
        // rows "orders.id" and "orders.qty", each tagged with the logic table's source target and
        // name.
        for (Dbtablewrap tablewrap : logicTable.dbtables) {
            for (DBColumnInfo columnInfo : tablewrap.cols) {
                int currentrow = rightModel.getRowCount();
                rightModel.appendRow();
                rightModel.setItemValue(currentrow
                        , "srccolname"
                        , tablewrap.tablename + "." + columnInfo.getColumnname());
                rightModel.setItemValue(currentrow, "cnname", columnInfo.getCnname());
                rightModel.setItemValue(currentrow, "sourcetarget", logicTable.sourcetarget);
                rightModel.setItemValue(currentrow, "srclogictablename", logicTable.logictablename);
                rightModel.setItemValue(currentrow, "srctablename", tablewrap.tablename);
            }
        }
        rightTable = new CEditableTable(new Sumdbmodel(rightModel));
        // Read-only so the right table serves only as a drag source and cannot be edited.
        rightTable.setReadonly(true);
        HashMap<String, String> containcols = new HashMap<String, String>();
        containcols.put("srccolname", "srccolname");
        containcols.put("cnname", "cnname");
        HashMap<String, String> containnonridentcols = new HashMap<String, String>();
        containnonridentcols.put("cnname", "cnname");
        SearchablecolumnPane leftPane = new SearchablecolumnPane("updatesrccol"
                , rightTable, rightModel, containcols, containnonridentcols, null);
        return leftPane;
    }

    /**
     * The drag payload: these four public fields are serialized to JSON by toGson in
     * createTransferable and read back by Gson in importData, so renaming a field changes the JSON
     * key on both ends.
     */
    public static class Tranwrap {
        public String sourcetarget;
        public String srclogictablename;
        public String srctablename;
        public String srccolname;

        public String toGson() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // Fixed preferred size of 1024 by 700, regardless of content.
        return new Dimension(1024, 700);
    }

    void setupDragDrop() {
        //将右面的字段列拖拽到左表,自动配置源目标、源逻辑表及来源列,操作设为"=".
        rightTable.setDragEnabled(true);
        leftTable.setDropMode(DropMode.INSERT);
        ParamTransferHandler handler = new ParamTransferHandler();
        rightTable.setTransferHandler(handler);
        // Both tables share one handler; canImport decides which of them accepts drops.
        leftTable.setTransferHandler(handler);
    }

    class ParamTransferHandler extends TransferHandler {

        @Override
        public boolean importData(TransferSupport support) {
            try {
                // A drag that does not carry a string flavor, or whose text is not valid Tranwrap
                // JSON, throws here and lands in the catch, which returns false.
                String receiveddata = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
                Gson gson = new Gson();
                Tranwrap tranwrap = gson.fromJson(receiveddata, Tranwrap.class);
                Point droppoint = support.getDropLocation().getDropPoint();
                // rowAtPoint gives -1 outside any row, so the range check below ignores drops past
                // the last row while still returning true.
                int rowIndex = leftTable.rowAtPoint(droppoint);
                if (rowIndex >= 0 && rowIndex < leftModel.getRowCount()) {
                    leftModel.setItemValue(rowIndex, "sourcetarget", tranwrap.sourcetarget);
                    leftModel.setItemValue(rowIndex, "srclogictablename", tranwrap.srclogictablename);
                    // The dragged name is wrapped as a placeholder, e.g. "orders.id" becomes
                    // "${orders.id}"; the assign method is then forced to "=".
                    leftModel.setItemValue(rowIndex, "srccolname", "${" + tranwrap.srccolname + "}");
                    leftModel.setItemValue(rowIndex, "srctablename", tranwrap.srctablename);
                    leftModel.setItemValue(rowIndex, "assignmethod", "=");
                    // Fires a row-update event on the model so the view repaints the row after the
                    // direct model writes.
                    leftTable.tableChanged(new TableModelEvent(leftModel, rowIndex));
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        @Override
        public boolean canImport(TransferSupport support) {
            // Only the left table accepts drops, so dropping back onto the right table is refused.
            return support.getComponent() == leftTable;
        }

        @Override
        public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
            return true;
        }

        @Override
        public int getSourceActions(JComponent c) {
            // Calls stopEdit on the left table as a drag starts, before the drop writes into
            // leftModel; the only action offered is COPY, so the right table keeps its rows.
            leftTable.stopEdit();
            return COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            int currentrow = rightTable.getRow();
            // Without a selected right-hand row no transferable is made, so no drag is offered.
            if (currentrow < 0) return null;
            DBTableModel currentmodel = (DBTableModel) rightTable.getModel();
            Tranwrap tranwrap = new Tranwrap();
            tranwrap.sourcetarget = currentmodel.getItemValue(currentrow, "sourcetarget");
            tranwrap.srclogictablename = currentmodel.getItemValue(currentrow, "srclogictablename");
            tranwrap.srccolname = currentmodel.getItemValue(currentrow, "srccolname");
            tranwrap.srctablename = currentmodel.getItemValue(currentrow, "srctablename");
            String content = tranwrap.toGson();
            return new StringSelection(content);
        }
    }

    /**
     * Rebuilds the caller's vector from the left table; the ten padding rows and any row whose
     * source column is empty are dropped.
     */
    void collectUpdateSets() {
        // Called first so the value in a cell still being edited is written to the model before it
        // is read.
        leftTable.stopEdit();
        updateSets.clear();
        for (int i = 0; i < leftModel.getRowCount(); i++) {
            String destcol = leftModel.getItemValue(i, "srccolname");
            String sourcetarget = leftModel.getItemValue(i, "sourcetarget");
            String srclogictablename = leftModel.getItemValue(i, "srclogictablename");
            String srctablename = leftModel.getItemValue(i, "srctablename");
            String assignmethod = leftModel.getItemValue(i, "assignmethod");
            // Only the source column decides whether a row is kept; a row with an empty assign
            // method but a source column is still saved.
            if (destcol.length() == 0) continue;
            UpdatesetWrap updatesetWrap = new UpdatesetWrap();
            updatesetWrap.assignmethod = assignmethod;
            updatesetWrap.sourcetarget = sourcetarget;
            updatesetWrap.srccolname = destcol;
            updatesetWrap.srclogictablename = srclogictablename;
            updatesetWrap.srctablename = srctablename;
            updateSets.add(updatesetWrap);
        }
    }

    @Override
    protected void onOk() {
        // Collects before the superclass OK handling so updateSets is already filled when that
        // handling runs.
        collectUpdateSets();
        super.onOk();
    }
}
