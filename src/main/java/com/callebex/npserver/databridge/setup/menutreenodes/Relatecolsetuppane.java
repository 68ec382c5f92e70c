/*
 * Builds a Swing editor that maps columns of a target logic table to values for a relation step,
 * then writes that mapping back into the Ltranwrap it was given. A header strip holds the
 * many-to-many checkbox and the relation-table picker. Below it are two tabs: one where source
 * columns are dragged onto target columns, and one where source or target columns are dragged onto
 * the columns of a chosen relation table. loadAssignments fills both tabs from relateWrap once
 * every table exists, and revbind rebuilds relateWrap's two assignment lists from the table
 * contents. Drags carry a Tranwrap serialized as JSON with Gson, and each dropped column name is
 * stored wrapped as ${...}.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.google.gson.Gson;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

import org.apache.log4j.Category;

/**
 * Most fields are created by the create* methods rather than declared with values, so those
 * methods must run before loadAssignments, the drag-drop setup or any listener touches them.
 */
public class Relatecolsetuppane extends JPanel {
    /**
     * Checked means relatetype 1 (a many-to-many relation table is used); revbind reads it and
     * updateTabState follows it.
     */
    private JCheckBox multiRelateCheckBox;
    private JTabbedPane tabbedPane;

    /**
     * Starts empty; loadAssignments adds one row per column of each target table, keyed as
     * "TABLE.COLUMN" in colname.
     */
    private DBTableModel targetColumnModel;
    private CEditableTable targetColumnTable;
    private CEditableTable sourceColumnTable;

    /**
     * Shared with the caller and changed in place by revbind and chooseRelateTable, so edits are
     * visible to whoever passed it in.
     */
    Ltranwrap relateWrap;
    Logictablewrap sourceLogicTable;

    private DBTableModel sourceColumnModelCopy;

    private CPlainTextField relateTableField;
    /**
     * Holds one row per column of the chosen relation table; loadRelateTableColumns clears and
     * refills it.
     */
    private DBTableModel logicAssignModel;
    private LogicAssignTable logicAssignTable;
    private DBTableModel sourceTargetModelCopy;
    private CEditableTable sourceTargetTable;
    private JButton chooseRelateButton;


    Category logger = Category.getInstance(Relatecolsetuppane.class);

    /**
     * The order of steps matters: createRelatePanel creates the checkbox, text field and button
     * that loadAssignments and updateTabState use, and both tab builders create the models that
     * loadAssignments then fills.
     */
    public Relatecolsetuppane(Logictablewrap srclogictable, Ltranwrap ltranwrap) {
        relateWrap = ltranwrap;
        this.sourceLogicTable = srclogictable;

        setLayout(new BorderLayout());
        add(createRelatePanel(), BorderLayout.NORTH);
        tabbedPane = new JTabbedPane();
        add(tabbedPane, BorderLayout.CENTER);

        // Tab index 0 is the direct tab and index 1 the relation-table tab; updateTabState refers
        // to them by these indexes, so inserting a tab ahead of them would shift that logic.
        tabbedPane.add("直接关联列", createDirectPanel());
        tabbedPane.add("关系表关联列", createLogicTablePanel());

        loadAssignments();

    }

    JPanel createRelatePanel() {
        JPanel p = new JPanel();
        p.setLayout(new FlowLayout(FlowLayout.LEADING));
        multiRelateCheckBox = new JCheckBox("使用多对多关系表");
        p.add(multiRelateCheckBox);
        // setSelected only fires an ItemEvent when the state actually changes, which is why
        // loadAssignments also calls updateTabState itself.
        multiRelateCheckBox.addItemListener(new MultiRelateToggleListener());
        p.add(new JLabel("多对多关系表"));

        relateTableField = new CPlainTextField();
        p.add(relateTableField);
        relateTableField.setPreferredSize(new Dimension(200, 30));

        // The "..." button opens the relation-table chooser; it is enabled only while the checkbox
        // is checked.
        chooseRelateButton = new JButton(new AbstractAction("...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                chooseRelateTable();
            }
        });
        p.add(chooseRelateButton);

        return p;
    }

    JPanel createDirectPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        JPanel toolpanel = new JPanel();
        p.add(toolpanel, BorderLayout.NORTH);
        toolpanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        // The dialog is not modal, and each click creates a new one, so each dialog keeps its own
        // lastMatchRow starting from -1.
        toolpanel.add(new JButton(new AbstractAction("搜索目标列") {   //搜索只针对目标列表
            @Override
            public void actionPerformed(ActionEvent e) {
                ColumnSearchDialog f = new ColumnSearchDialog();
                f.pack();
                f.setVisible(true);
            }
        }));

        JSplitPane splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        p.add(splitpane, BorderLayout.CENTER);
        splitpane.setLeftComponent(createTargetColumnPane());
        splitpane.setRightComponent(createSourceColumnPane());
        splitpane.setDividerLocation(700);

        // Relies on both tables having just been created by createTargetColumnPane and
        // createSourceColumnPane.
        setupDirectDragDrop();

        return p;
    }

    JPanel createLogicTablePanel() {
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        JSplitPane splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        p.add(splitpane, BorderLayout.CENTER);
        splitpane.setLeftComponent(createRelateColumnPane());
        splitpane.setRightComponent(createSourceTargetPane());
        // Runs after both sides of the split exist, because it wires logicAssignTable and
        // sourceTargetTable together.
        setupLogicDragDrop();
        return p;
    }

    /**
     * Only the column layout and an empty model are built here; the rows come later from
     * loadAssignments.
     */
    JScrollPane createTargetColumnPane() {
        Vector coldefs = new Vector();
        DBColumnDisplayInfo colinfo = new DBColumnDisplayInfo("colname", "varchar", "列名");
        colinfo.setTablecolumnwidth(200);
        colinfo.setUppercase(true);
        colinfo.setReadonly(true);
        coldefs.add(colinfo);

        // Only "=" is offered and the cell is read-only, but a saved assignmethod from
        // relatecolsassigndirect still replaces the "=" that loadAssignments puts in.
        DBColumnDisplayInfo cmpmodify = new DBColumnDisplayInfo("assignmethod", "varchar", "操作");
        cmpmodify.setEditcomptype("combobox");
        cmpmodify.addComboxBoxItem("=", "=");
        cmpmodify.setReadonly(true);
        coldefs.add(cmpmodify);


        // Editable, and drops write ${TABLE.COLUMN} into it; revbind keeps a row only when this
        // cell is non-empty.
        colinfo = new DBColumnDisplayInfo("srccolname", "varchar", "源表列名");
        colinfo.setTablecolumnwidth(200);
        colinfo.setUppercase(true);
        coldefs.add(colinfo);

        // The checkbox value is held as a string: loadAssignments writes "1" or "0", and revbind
        // counts only "1" as true.
        colinfo = new DBColumnDisplayInfo("srccannull", "varchar", "源表列允许为空");
        colinfo.setEditcomptype("checkbox");
        coldefs.add(colinfo);

        colinfo = new DBColumnDisplayInfo("memo", "varchar", "备注");
        colinfo.setTablecolumnwidth(200);
        coldefs.add(colinfo);

        colinfo = new DBColumnDisplayInfo("cnname", "varchar", "中文名");
        colinfo.setTablecolumnwidth(150);
        colinfo.setReadonly(true);
        coldefs.add(colinfo);

        targetColumnModel = new DBTableModel(coldefs);
        // The drop handler uses rowAtPoint results as indexes into targetColumnModel, so it treats
        // view rows and model rows as the same.
        targetColumnTable = new CEditableTable(new Sumdbmodel(targetColumnModel));
        JScrollPane rc = new JScrollPane(targetColumnTable);
        rc.setPreferredSize(new Dimension(500, 500));
        rc.setMinimumSize(new Dimension(500, 300));

        return rc;
    }

    /**
     * Lists every source column, in dbtables order and then column order, as "TABLE.COLUMN"; for
     * example, table ORDERS with column ID gives "ORDERS.ID".
     */
    JPanel createSourceColumnPane() {
        Vector coldefs = new Vector();
        DBColumnDisplayInfo colinfo = new DBColumnDisplayInfo("colname", "varchar", "列名");
        colinfo.setTablecolumnwidth(250);
        colinfo.setUppercase(true);
        coldefs.add(colinfo);

        colinfo = new DBColumnDisplayInfo("cnname", "varchar", "中文名");
        colinfo.setTablecolumnwidth(150);
        coldefs.add(colinfo);

        DBTableModel tmodel = new DBTableModel(coldefs);
        sourceColumnTable = new CEditableTable(new Sumdbmodel(tmodel));
        // Read-only, so this table only serves as the drag source for the direct tab.
        sourceColumnTable.setReadonly(true);

        for (Dbtablewrap table : sourceLogicTable.dbtables) {
            String t = table.tablename;
            Vector cols = table.cols;
            // cols is a raw Vector cast to Vector<DBColumnInfo>; an element of any other type
            // would throw ClassCastException inside the loop.
            for (DBColumnInfo col : (Vector<DBColumnInfo>) cols) {
                int pos = tmodel.getRowCount();
                tmodel.appendRow();
                String colname = t + "." + col.getColumnname();
                tmodel.setItemValue(pos, "colname", colname);
                tmodel.setItemValue(pos, "cnname", col.getCnname());
            }
        }

        // In both maps the keys and values are model column names; the fuzzy map names colname and
        // cnname, while the exact map names only cnname.
        HashMap fuzzysearchfields = new HashMap();
        fuzzysearchfields.put("colname", "colname");
        fuzzysearchfields.put("cnname", "cnname");
        HashMap exactsearchfields = new HashMap();
        exactsearchfields.put("cnname", "cnname");
        // No callback is given to the search pane.
        com.callebex.npserver.databridge.setup.SearchablecolCallback tip = null;
        // The relation-tab source pane passes "relatecol1" instead of this "relatecol" key.
        SearchablecolumnPane rc = new SearchablecolumnPane("relatecol", sourceColumnTable, tmodel, fuzzysearchfields, exactsearchfields, tip);

        sourceColumnModelCopy = tmodel.copyStruct();
        sourceColumnModelCopy.bindMemds(tmodel);

        return rc;
    }

    /*
    将赋值方式显示到表格中，
     */
    void loadAssignments() {
        // The first pass adds every target column with assignmethod "=", so columns with no saved
        // assignment still appear.
        for (Dbtablewrap table : relateWrap.targetlogictable.dbtables) {
            String t = table.tablename;
            Vector cols = table.cols;
            for (DBColumnInfo col : (Vector<DBColumnInfo>) cols) {
                int pos = targetColumnModel.getRowCount();
                targetColumnModel.appendRow();
                String colname = t + "." + col.getColumnname();
                targetColumnModel.setItemValue(pos, "colname", colname);
                targetColumnModel.setItemValue(pos, "cnname", col.getCnname());
                targetColumnModel.setItemValue(pos, "assignmethod", "=");
            }
        }
        // Saved assignments are matched to rows by exact colname; for example, a saved
        // targetcolname "ORDERS.OLD" with no such row gives pos -1 and is skipped, and revbind
        // then drops it because it rebuilds the list only from table rows.
        for (Columnassignwrap assignwrap : relateWrap.relatecolsassigndirect) {
            int pos = targetColumnModel.searchColumnvalue("colname", assignwrap.targetcolname);
            if (pos >= 0) {
                targetColumnModel.setItemValue(pos, "assignmethod", assignwrap.assignmethod);
                targetColumnModel.setItemValue(pos, "srccolname", assignwrap.srccolname);
                targetColumnModel.setItemValue(pos, "memo", assignwrap.memo);
                // Converts the boolean into the "1"/"0" form used by the checkbox column.
                targetColumnModel.setItemValue(pos, "srccannull", assignwrap.srccannull ? "1" : "0");
            }
        }

        // Relation assignments are loaded only when relatetype is 1 and a relatetable is set;
        // otherwise the relation tab stays empty.
        if (relateWrap.relatetype == 1) {  //有多对多关系表
            if (relateWrap.relatetable != null) {
                relateTableField.setText(relateWrap.relatetable.tablename);
                // Must come before the loop below, because it clears logicAssignModel and builds
                // the rows that the saved assignments are matched against.
                loadRelateTableColumns();
                for (Columnassignwrap assignwrap : relateWrap.relatecolsassigntable) {
                    int pos = logicAssignModel.searchColumnvalue("colname", assignwrap.targetcolname);
                    if (pos >= 0) {
                        logicAssignModel.setItemValue(pos, "sourcetarget", assignwrap.sourcetarget);
                        logicAssignModel.setItemValue(pos, "assignmethod", assignwrap.assignmethod);
                        logicAssignModel.setItemValue(pos, "logictablecolname", assignwrap.srccolname);
                    }
                }
            }

        }

        // When relatetype is 0 the box stays unchecked and fires no event, so the explicit
        // updateTabState call is what disables tab 1 in that case.
        multiRelateCheckBox.setSelected(relateWrap.relatetype == 1);
        updateTabState();

    }

    /**
     * A single handler is shared: createTransferable reads from sourceColumnTable, and importData
     * writes into targetColumnTable.
     */
    void setupDirectDragDrop() {
        sourceColumnTable.setDragEnabled(true);
        targetColumnTable.setDropMode(DropMode.INSERT);
        DirectColumnTransferHandler handler = new DirectColumnTransferHandler();
        sourceColumnTable.setTransferHandler(handler);
        targetColumnTable.setTransferHandler(handler);
    }

    /**
     * Same arrangement for the relation tab: sourceTargetTable is the drag source and
     * logicAssignTable is the drop target.
     */
    void setupLogicDragDrop() {
        sourceTargetTable.setDragEnabled(true);
        logicAssignTable.setDropMode(DropMode.INSERT);
        RelateColumnTransferHandler h = new RelateColumnTransferHandler();
        sourceTargetTable.setTransferHandler(h);
        logicAssignTable.setTransferHandler(h);
    }

    class DirectColumnTransferHandler extends TransferHandler {
        public boolean importData(TransferHandler.TransferSupport support) {
            try {
                // The string is the JSON that Tranwrap.toGson produced in createTransferable.
                String json = (String) (support.getTransferable().getTransferData(DataFlavor.stringFlavor));
                Gson gson = new Gson();
                Tranwrap assignwrap = gson.fromJson(json, Tranwrap.class);

                /*
                先获取放下位置的行号
                 */
                Point p = support.getDropLocation().getDropPoint();
                int row = targetColumnTable.rowAtPoint(p);
                // A drop outside any row, such as below the last row where rowAtPoint returns -1,
                // changes nothing but still reports success.
                if ((row < 0) || (row >= targetColumnModel.getRowCount())) {
                    return true;
                }
                // Dragging "ORDERS.ID" stores "${ORDERS.ID}" in the row under the drop point,
                // replacing any earlier value.
                targetColumnModel.setItemValue(row, "srccolname", "${" + assignwrap.colname + "}");
                // Fires an event for the one changed row so the table redraws it.
                targetColumnTable.tableChanged(new TableModelEvent(targetColumnModel, row));

            } catch (Exception e) {
                // Any failure, such as data that is not a string or JSON that will not parse, is
                // printed and reported as a failed import.
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Accepts every drop, so all checks happen inside importData.
         */
        public boolean canImport(TransferHandler.TransferSupport support) {
            return true;
        }

        public boolean canImport(JComponent c, DataFlavor[] flavors) {
            return true;
        }

        /**
         * Calls stopEdit on the target table when a drag starts, as revbind does before it reads
         * that table.
         */
        public int getSourceActions(JComponent c) {
            targetColumnTable.stopEdit();
            return COPY;
        }

        /**
         * Builds the payload from the source table's current row.
         */
        protected Transferable createTransferable(JComponent c) {
            //获取焦点所在的行
            int targetRow = sourceColumnTable.getRow();
            // Returning null when no row is current means no drag takes place.
            if (targetRow < 0) return null;
            DBTableModel targetModel = (DBTableModel)sourceColumnTable.getModel();

            Tranwrap transferwrap= new Tranwrap();
            // Only colname is set; sourcetarget keeps its default, and the direct drop does not
            // read it.
            transferwrap.colname=targetModel.getItemValue(targetRow, "colname");
            String json = transferwrap.toGson();

            return new StringSelection(json);
        }
    }

    /**
     * Works like DirectColumnTransferHandler, but the payload also carries sourcetarget so the
     * relation row records which side a column came from.
     */
    class RelateColumnTransferHandler extends TransferHandler {
        public boolean importData(TransferHandler.TransferSupport support) {
            try {
                String json = (String) (support.getTransferable().getTransferData(DataFlavor.stringFlavor));
                Gson gson = new Gson();
                Tranwrap assignwrap = gson.fromJson(json, Tranwrap.class);

                /*
                先获取放下位置的行号
                 */
                Point p = support.getDropLocation().getDropPoint();
                int row = logicAssignTable.rowAtPoint(p);
                if ((row < 0) || (row >= logicAssignModel.getRowCount())) {
                    return true;
                }
                // Copies the side label from the dragged row; for example, a column from the
                // target part of the list sets "目标数据源".
                logicAssignModel.setItemValue(row, "sourcetarget", assignwrap.sourcetarget);
                logicAssignModel.setItemValue(row, "logictablecolname", "${" + assignwrap.colname + "}");
                logicAssignTable.tableChanged(new TableModelEvent(logicAssignModel, row));

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        public boolean canImport(TransferHandler.TransferSupport support) {
            return true;
        }

        public boolean canImport(JComponent c, DataFlavor[] flavors) {
            return true;
        }

        /**
         * Calls stopEdit on the drop table, logicAssignTable, when a drag begins.
         */
        public int getSourceActions(JComponent c) {
            logicAssignTable.stopEdit();
            return COPY;
        }

        protected Transferable createTransferable(JComponent c) {
            //获取焦点所在的行
            int targetRow = sourceTargetTable.getRow();
            if (targetRow < 0) return null;
            DBTableModel targetModel = (DBTableModel)sourceTargetTable.getModel();

            Tranwrap transferwrap= new Tranwrap();
            // Rows in sourceTargetTable carry either "源数据源" or "目标数据源", so this value replaces the
            // Tranwrap default.
            transferwrap.sourcetarget = targetModel.getItemValue(targetRow, "sourcetarget");
            transferwrap.colname=targetModel.getItemValue(targetRow, "colname");
            String json = transferwrap.toGson();

            return new StringSelection(json);
        }
    }

    /**
     * The drag payload passed between tables as a JSON string.
     */
    public static class Tranwrap {
        /**
         * Default label used when a drag sets only colname, as the direct tab's drag does.
         */
        public String sourcetarget = "源数据源";
        public String colname;

        public String toGson() {
            return new Gson().toJson(this);
        }
    }


    /**
     * Rebuilds both assignment lists in relateWrap from the tables instead of merging, so rows
     * removed or emptied in the UI disappear from the result; it returns 0.
     */
    public int revbind() {

        targetColumnTable.stopEdit();
        // relatetype is set from the checkbox before anything else, so the later branch follows
        // what is on screen.
        relateWrap.relatetype = multiRelateCheckBox.isSelected() ? 1 : 0;
        // Both lists are cleared up front, so if the box is unchecked relatecolsassigntable ends
        // up empty even when it held saved entries.
        relateWrap.relatecolsassigndirect.clear();
        relateWrap.relatecolsassigntable.clear();

        /*
        生成目标表列与 源表列直接赋值
         */
        for (int i = 0; i < targetColumnModel.getRowCount(); i++) {
            Columnassignwrap assignwrap = new Columnassignwrap();
            // Direct assignments are always tagged with the source label.
            assignwrap.sourcetarget = "源数据源";
            assignwrap.targetcolname = targetColumnModel.getItemValue(i, "colname");
            assignwrap.assignmethod = targetColumnModel.getItemValue(i, "assignmethod");
            assignwrap.srccolname = targetColumnModel.getItemValue(i, "srccolname");
            assignwrap.memo = targetColumnModel.getItemValue(i, "memo");
            assignwrap.srccannull = "1".equals(targetColumnModel.getItemValue(i, "srccannull"));
            // Target rows where no source column was filled in are left out of the list.
            if (assignwrap.srccolname.length() > 0) {
                relateWrap.relatecolsassigndirect.add(assignwrap);
            }
        }
        // Reads the relation table only in many-to-many mode.
        if (relateWrap.relatetype == 1) {  //有多对多关系表

            // stopEdit is called on the relation table only here, before its rows are read.
            logicAssignTable.stopEdit();
            for (int i = 0; i < logicAssignModel.getRowCount(); i++) {
                Columnassignwrap assignwrap = new Columnassignwrap();
                assignwrap.targetcolname = logicAssignModel.getItemValue(i, "colname");
                assignwrap.assignmethod = logicAssignModel.getItemValue(i, "assignmethod");
                assignwrap.sourcetarget = logicAssignModel.getItemValue(i, "sourcetarget");
                assignwrap.srccolname = logicAssignModel.getItemValue(i, "logictablecolname");
                // Relation rows with no dropped column or chosen sequence are skipped.
                if (assignwrap.srccolname.length() > 0) {
                    relateWrap.relatecolsassigntable.add(assignwrap);
                }
            }


        }

        // No validation is done, so callers get 0 every time.
        return 0;
    }

    /**
     * Keeps the tabs, text field and button in step with the checkbox on every change.
     */
    class MultiRelateToggleListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            updateTabState();
        }
    }

    /*
    选择目标关系表
     */
    void chooseRelateTable() {
        // Lists tables in the target schema through a chooser dialog.
        SchemaSelecttableHov schemaSelecttableHov = new SchemaSelecttableHov(relateWrap.targetds, relateWrap.targetlogictable.schemawrap.schema);
        DBTableModel model = schemaSelecttableHov.showDialog((Frame) null, "选关联表", "tname", "", "");
        // If the dialog is cancelled or returns no rows, the current relation table is left as it
        // was.
        if (model == null || model.getRowCount() <= 0) return;

        // Only the first returned row is used.
        String tname = model.getItemValue(0, "tname");
        String cnname = model.getItemValue(0, "cnname");
        relateTableField.setText(tname);
        // relatetable and the text field are updated before the column fetch, so if the fetch
        // fails they already name the new table while logicAssignModel still holds the earlier
        // rows.
        relateWrap.relatetable = new Dbtablewrap();
        relateWrap.relatetable.schema = relateWrap.targetlogictable.schemawrap.schema;
        relateWrap.relatetable.tablename = tname;
        relateWrap.relatetable.cnname = cnname;
        try {
            // Fills relatetable's columns, which loadRelateTableColumns then reads to rebuild the
            // relation tab.
            relateWrap.targetlogictable.schemawrap.fetchTablecolspk(relateWrap.targetds, relateWrap.relatetable);
            loadRelateTableColumns();
        } catch (Exception ex) {
            // The error is both logged and shown in a dialog.
            logger.error("error", ex);
            CMessageDialog.errorMessage((Frame) null, "error", ex.getMessage());
            return;
        }

    }

    /**
     * Builds the relation tab's left-hand table, whose rows come from loadRelateTableColumns.
     */
    JScrollPane createRelateColumnPane() {
        Vector coldefs = new Vector();
        DBColumnDisplayInfo colinfo = new DBColumnDisplayInfo("colname", "varchar", "关联表列名");
        colinfo.setTablecolumnwidth(200);
        colinfo.setUppercase(true);
        colinfo.setReadonly(true);
        coldefs.add(colinfo);

        // Three methods are offered: "=", "累加" and "序列号"; choosing "序列号" makes LogicAssignTable
        // open the sequence chooser.
        DBColumnDisplayInfo cmpmodify = new DBColumnDisplayInfo("assignmethod", "varchar", "操作");
        cmpmodify.setEditcomptype("combobox");
        cmpmodify.addComboxBoxItem("=", "=");
        cmpmodify.addComboxBoxItem("累加", "累加");
        cmpmodify.addComboxBoxItem("序列号", "序列号");
        coldefs.add(cmpmodify);


        // Read-only; only drops set it.
        cmpmodify = new DBColumnDisplayInfo("sourcetarget", "varchar", "源目标");
        cmpmodify.setReadonly(true);
        coldefs.add(cmpmodify);

        // Holds either ${TABLE.COLUMN} from a drop or a sequence name picked in the dialog.
        colinfo = new DBColumnDisplayInfo("logictablecolname", "varchar", "源、目标表表列名");
        colinfo.setTablecolumnwidth(200);
        colinfo.setUppercase(true);
        coldefs.add(colinfo);

        colinfo = new DBColumnDisplayInfo("cnname", "varchar", "中文名");
        colinfo.setTablecolumnwidth(150);
        colinfo.setReadonly(true);
        coldefs.add(colinfo);

        logicAssignModel = new DBTableModel(coldefs);
        // LogicAssignTable must be built after logicAssignModel, because its constructor looks up
        // the logictablecolname column info in the model.
        logicAssignTable = new LogicAssignTable(new Sumdbmodel(logicAssignModel));
        JScrollPane rc = new JScrollPane(logicAssignTable);
        rc.setPreferredSize(new Dimension(500, 500));
        rc.setMinimumSize(new Dimension(500, 300));

        return rc;
    }

    /**
     * Lists all source columns first and then all target columns, each tagged with its side so a
     * drop can record where a value comes from.
     */
    JPanel createSourceTargetPane() {
        Vector coldefs = new Vector();
        DBColumnDisplayInfo colinfo;

        colinfo = new DBColumnDisplayInfo("sourcetarget", "varchar", "源目标");
        coldefs.add(colinfo);

        colinfo = new DBColumnDisplayInfo("colname", "varchar", "列名");
        colinfo.setTablecolumnwidth(250);
        colinfo.setUppercase(true);
        coldefs.add(colinfo);

        colinfo = new DBColumnDisplayInfo("cnname", "varchar", "中文名");
        colinfo.setTablecolumnwidth(150);
        coldefs.add(colinfo);


        DBTableModel tmodel = new DBTableModel(coldefs);
        sourceTargetTable = new CEditableTable(new Sumdbmodel(tmodel));
        sourceTargetTable.setReadonly(true);

        // Each source column becomes one row tagged "源数据源"; for example, ORDERS.ID appears as
        // "ORDERS.ID".
        for (Dbtablewrap table : sourceLogicTable.dbtables) {
            String t = table.tablename;
            Vector cols = table.cols;
            for (DBColumnInfo col : (Vector<DBColumnInfo>) cols) {
                int pos = tmodel.getRowCount();
                tmodel.appendRow();
                String colname = t + "." + col.getColumnname();
                tmodel.setItemValue(pos, "sourcetarget", "源数据源");
                tmodel.setItemValue(pos, "colname", colname);
                tmodel.setItemValue(pos, "cnname", col.getCnname());
            }
        }
        // The target logic table's columns follow the source columns, so the row indexes of target
        // columns start after the last source row.
        for (Dbtablewrap table : relateWrap.targetlogictable.dbtables) {
            String t = table.tablename;
            Vector cols = table.cols;
            for (DBColumnInfo col : (Vector<DBColumnInfo>) cols) {
                int pos = tmodel.getRowCount();
                tmodel.appendRow();
                String colname = t + "." + col.getColumnname();
                // This label is what RelateColumnTransferHandler copies into the sourcetarget
                // column.
                tmodel.setItemValue(pos, "sourcetarget", "目标数据源");
                tmodel.setItemValue(pos, "colname", colname);
                tmodel.setItemValue(pos, "cnname", col.getCnname());
            }
        }

        HashMap fuzzysearchfields = new HashMap();
        fuzzysearchfields.put("colname", "colname");
        fuzzysearchfields.put("cnname", "cnname");
        HashMap exactsearchfields = new HashMap();
        exactsearchfields.put("cnname", "cnname");
        com.callebex.npserver.databridge.setup.SearchablecolCallback tip = null;
        // Uses the key "relatecol1", which differs from the direct tab's "relatecol".
        SearchablecolumnPane rc = new SearchablecolumnPane("relatecol1", sourceTargetTable, tmodel, fuzzysearchfields, exactsearchfields, tip);
        sourceTargetModelCopy = tmodel.copyStruct();
        sourceTargetModelCopy.bindMemds(tmodel);
        return rc;
    }

    /*
    关系表字段显示到表格中
     */
    void loadRelateTableColumns() {
        // Clearing first means choosing another relation table replaces the rows instead of
        // appending to them, and any earlier drops or methods on the old rows are lost.
        logicAssignModel.clearAll();
        String tablename = this.relateWrap.relatetable.tablename;
        for (DBColumnInfo coldef : relateWrap.relatetable.cols) {
            String colname = coldef.getColumnname();
            String cnname = coldef.getCnname();
            int pos = logicAssignModel.getRowCount();
            logicAssignModel.appendRow();
            // Rows are keyed "TABLE.COLUMN" from relatetable's own name, matching how saved
            // targetcolname values are looked up in loadAssignments.
            logicAssignModel.setItemValue(pos, "colname", tablename + "." + colname);
            logicAssignModel.setItemValue(pos, "cnname", cnname);
            logicAssignModel.setItemValue(pos, "assignmethod", "=");
        }
        // A whole-table event, because every row may have changed.
        logicAssignTable.tableChanged(new TableModelEvent(logicAssignModel));
    }

    /**
     * Also switches the visible tab; for example, checking the box selects and enables tab 1, and
     * unchecking it returns to tab 0 and disables tab 1, the text field and the button.
     */
    void updateTabState() {
        // flag is true when many-to-many mode is off.
        boolean flag = !multiRelateCheckBox.isSelected();
        tabbedPane.setSelectedIndex(flag ? 0 : 1);
        tabbedPane.setEnabledAt(1, flag ? false : true);
        relateTableField.setEnabled(flag ? false : true);
        chooseRelateButton.setEnabled(flag ? false : true);
    }

    /**
     * A CEditableTable that adds sequence picking for rows whose method is "序列号".
     */
    class LogicAssignTable extends CEditableTable {
        public LogicAssignTable(TableModel model) {
            super(model);
            // A mouse listener goes on the editor component of logictablecolname, so clicking into
            // that editor on a sequence row opens the chooser.
            DBColumnDisplayInfo coldisplayinfo = ((DBTableModel) model).getDBColumnDisplayInfo("logictablecolname");
            JComponent editcomp = coldisplayinfo.getEditComponent();
            editcomp.addMouseListener(new SequenceClickListener());
        }

        /**
         * colname is ignored: any change reported for a row whose method is "序列号" opens the
         * sequence chooser.
         */
        protected void onitemchanged(int row, String colname) {
            if (logicAssignModel.getItemValue(row, "assignmethod").equals("序列号")) {
                String seqname = chooseSequenceName(relateWrap.relatetable.tablename);
                if (seqname != null && seqname.length() > 0) {
                    // Unlike SequenceClickListener, this path fires no TableModelEvent after
                    // setting the value.
                    logicAssignModel.setItemValue(row, "logictablecolname", seqname);
                }
            }
        }
    }

    /**
     * Passes the relation table name to the sequence chooser and returns the sequence_name of the
     * first returned row, or null when the dialog returns null.
     */
    String chooseSequenceName(String tablename) {
        SchemaSeqnamehov schemaSeqnamehov = new SchemaSeqnamehov(relateWrap.targetds, relateWrap.targetlogictable.schemawrap.schema);
        // The seqname column of the dialog result is "sequence_name", which is read below.
        DBTableModel seqmodel = schemaSeqnamehov.showDialog((java.awt.Frame) null, "选序列号", "sequence_name", tablename, "");
        // null is passed on to callers, and they skip the update when the result is null or empty.
        if (seqmodel != null) {
            return seqmodel.getItemValue(0, "sequence_name");
        }
        return null;
    }

    /**
     * Handles clicks on the logictablecolname editor set up in the LogicAssignTable constructor.
     */
    class SequenceClickListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            // The click count is at least 1 for any click, so a single click is enough.
            if (e.getClickCount() > 0) {
                // Uses the table's current row rather than the clicked point.
                int row = logicAssignTable.getRow();
                if (row < 0) return;
                if (!logicAssignModel.getItemValue(row, "assignmethod").equals("序列号")) return;
                String seqname = chooseSequenceName(relateWrap.relatetable.tablename);
                if (seqname != null && seqname.length() > 0) {
                    logicAssignModel.setItemValue(row, "logictablecolname", seqname);
                    logicAssignTable.tableChanged(new TableModelEvent(logicAssignModel, row));
                }
            }
        }
    }

    /**
     * A non-modal, always-on-top dialog that steps through target rows whose colname contains the
     * typed text, ignoring case.
     */
    class ColumnSearchDialog extends CDialogOkcancel {
        private CPlainTextField searchField;

        public ColumnSearchDialog() {
            // The false argument makes the dialog non-modal, so the target table stays usable
            // while it is open.
            super((Frame) null, "搜索", false);
            setLayout(new BorderLayout());
            setAlwaysOnTop(true);

            JPanel searchpanel = new JPanel();
            searchpanel.setLayout(new FlowLayout(FlowLayout.LEADING));
            JLabel label = new JLabel("搜索");
            searchpanel.add(label);

            searchField = new CPlainTextField();
            searchField.setPreferredSize(new Dimension(400, 30));
            searchField.addKeyListener(new KeyListener() {
                @Override
                public void keyTyped(KeyEvent e) {

                }

                @Override
                public void keyReleased(KeyEvent e) {

                }

                @Override
                public void keyPressed(KeyEvent e) {
                    // Enter runs the same search as the search button.
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        runSearch();
                    }

                }
            });

            searchpanel.add(label);
            searchpanel.add(searchField);

            Container c = getContentPane();
            c.setLayout(new BorderLayout());
            c.add(searchpanel, BorderLayout.CENTER);
            c.add(createOkcancelPane(), BorderLayout.SOUTH);

            // localCenter runs after the content is added.
            localCenter();


        }

        /**
         * Replaces the OK/Cancel buttons with a search button and a close button.
         */
        protected JPanel createOkcancelPane() {
            JPanel p = new JPanel();
            p.add(new JButton(new AbstractAction("搜索") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    runSearch();
                }
            }));

            p.add(new JButton(new AbstractAction("关闭") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            }));
            return p;
        }

        /**
         * -1 before the first match, so the first search starts at row 0.
         */
        int lastMatchRow = -1;

        /**
         * Finds the next match after lastMatchRow and wraps to the top; for example, with rows
         * A.ID, B.ID and C.NAME and the key "id", successive searches select row 0, then row 1,
         * then row 0 again.
         */
        void runSearch() {
            String key = searchField.getText().trim();
            // A blank or whitespace-only key does nothing and keeps lastMatchRow.
            if (key.length() == 0) return;

            // Both the key and each colname are lowercased, so "ID" matches "orders.id".
            key = key.toLowerCase();
            boolean ns = false;
            for (int i = lastMatchRow + 1; i < targetColumnModel.getRowCount(); i++) {
                String tcolname = targetColumnModel.getItemValue(i, "colname");
                String cname = tcolname.toLowerCase();
                if (cname.indexOf(key) >= 0) {
                    targetColumnTable.changeSelection(i, 0, false, false);
                    lastMatchRow = i;
                    ns = true;
                    break;
                }
            }
            // The wrap scan runs only when nothing matched after lastMatchRow.
            if (ns) return;
            // The wrap scan stops before lastMatchRow, so when that row is the only match the
            // selection stays where it is.
            for (int i = 0; i < lastMatchRow; i++) {
                String tcolname = targetColumnModel.getItemValue(i, "colname");
                String cname = tcolname.toLowerCase();
                if (cname.indexOf(key) >= 0) {
                    targetColumnTable.changeSelection(i, 0, false, false);
                    lastMatchRow = i;
                    ns = true;
                    break;
                }
            }
        }
    }

}
