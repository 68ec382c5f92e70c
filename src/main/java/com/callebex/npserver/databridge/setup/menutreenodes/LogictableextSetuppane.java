/*
 * Swing panel that edits the parameter mapping of a logic table extension service held in
 * ltranWrap.srclogictableservice. The top bar takes a Java class name; confirming it asks the
 * server to build a service definition, whose parameters fill the left table. The right table
 * lists every source column of databridgeWrap.srclogictable as a drag source. Dropping one on a
 * parameter row writes a ${...} reference into that row's source column. Every regenerate, clear,
 * drop or cell edit calls saveParamsToService, which rebuilds the stored service from the table,
 * so the table is the working copy and the wrap is kept in step with it.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.google.gson.Gson;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.LogictableExtserviceWrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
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

import org.apache.log4j.Category;

/**
 * <p>逻辑表扩展配置</p>
 **/
public class LogictableextSetuppane extends JPanel {

    /**
     * Class name sent to the server by generateService; blank means the user wants the service
     * cleared.
     */
    private CPlainTextField classNameField;
    private CPlainTextField serviceNameField;


    Databridgewrap databridgeWrap;  //桥接定义
    Ltranwrap ltranWrap;
    private DBTableModel paramModel;
    private ParamEditableTable paramTable;
    private CEditableTable srcTable;
    /**
     * Null until generateService succeeds in this pane, and reset to null by a confirmed clear;
     * saveParamsToService copies only its extcolnames into the stored service.
     */
    private LogictableExtserviceWrap serviceWrap;  //服务端生成的扩展服务定义

    /**
     * Order matters: createTopPanel and createCenterPane assign classNameField, paramModel,
     * paramTable and srcTable, which loadParamsFromService and setupDragAndDrop dereference, so
     * those two calls must stay after the panels are built.
     */
    public LogictableextSetuppane(Databridgewrap databridgeWrap, Ltranwrap ltranWrap) {
        this.databridgeWrap = databridgeWrap;
        this.ltranWrap = ltranWrap;
        setLayout(new BorderLayout());
        add(createTopPanel(), BorderLayout.NORTH);
        add(createCenterPane(), BorderLayout.CENTER);

        loadParamsFromService();
        setupDragAndDrop();
    }

    JPanel createTopPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        panel.add(new JLabel("服务JAVA类名"));
        classNameField = new CPlainTextField();
        classNameField.setPreferredSize(new Dimension(400, 30));
        panel.add(classNameField);
        Action genServiceAction = new AbstractAction("确定") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With a blank class name and the clear confirmed, the fields and table are
                // emptied and saved. If the user declines, control falls through to
                // generateService, which throws on the blank name and the error dialog is shown.
                if (classNameField.getText().trim().length() == 0) {
                    if (YesnoDialog.yesno("清空警告", "清空服务调用的类？ ")) {
                        serviceNameField.setText("");
                        classNameField.setText("");
                        paramModel.clearAll();
                        paramTable.tableChanged(new TableModelEvent(paramModel));
                        serviceWrap = null;
                        // Because serviceWrap is now null, this save leaves the stored extcolnames
                        // as they were.
                        saveParamsToService();
                        return;
                    }
                }
                try {
                    generateService();
                } catch (Exception ex) {
                    Category.getInstance(LogictableextSetuppane.class).error("Error", ex);
                    CMessageDialog.errorMessage((Frame) null, "错误", ex.getMessage());
                }
            }
        };
        panel.add(new JButton(genServiceAction));
        panel.add(new JLabel("服务名"));
        serviceNameField = new CPlainTextField();
        serviceNameField.setPreferredSize(new Dimension(200, 30));
        serviceNameField.setEditable(false);
        panel.add(serviceNameField);
        return panel;
    }

    /**
     * Sends the class name to the server and rebuilds the parameter table from the returned
     * definition. A server failure is logged and shown here and the method returns, so the table
     * and stored service stay unchanged. Only the blank-name check propagates to the caller.
     */
    void generateService() throws Exception {
        String classname = classNameField.getText().trim();
        if (classname.length() == 0) throw new Exception("输入类名");
        // An existing service name means parameters were generated before, so regenerating needs
        // confirmation because it discards the current mappings.
        if (ltranWrap.srclogictableservice.servicename.length() > 0) {
            if (!YesnoDialog.yesno("警告", "确定重新生成服务参数吗？")) return;
        }
        ClientRequest req = new ClientRequest("npdatabridge.创建逻辑表扩展服务");
        ParamCommand paramCommand = new ParamCommand();
        req.addCommand(paramCommand);
        paramCommand.addParam("classname", classname);
        try {
            ServerResponse res = SendHelper.sendRequest(req);
            // Any reply whose first command does not start with "+OK" is treated as an error, with
            // that command text used as the message.
            if (!res.getCommand().startsWith("+OK")) throw new Exception(res.getCommand());

            // The definition is expected as a string in the reply's second command (index 1).
            String servicestr = ((StringCommand) res.commandAt(1)).getString();
            serviceWrap = LogictableExtserviceWrap.create(servicestr);

        } catch (Exception ex) {
            Category.getInstance(LogictableextSetuppane.class).error("error", ex);
            CMessageDialog.errorMessage((Frame) null, "错误", ex.getMessage());
            return;
        }
        serviceNameField.setText(serviceWrap.servicename);
        // The table was just cleared, so the appended row index equals the loop index i. Only the
        // target column name is filled in; all other cells start empty until the user maps them.
        paramModel.clearAll();
        for (int i = 0; i < serviceWrap.params.size(); i++) {
            Columnassignwrap paramwrap = serviceWrap.params.get(i);
            paramModel.appendRow();
            paramModel.setItemValue(i, "colname", paramwrap.targetcolname);
        }
        paramTable.tableChanged(new TableModelEvent(paramModel));
        saveParamsToService();
    }

    //主面板
    JSplitPane createCenterPane() {
        JSplitPane panel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        panel.setLeftComponent(createTargetParamPane());
        panel.setRightComponent(createSourceColumnPane());
        return panel;
    }


    /**
     * Builds the read-only source column list with one row per column of each source table, named
     * TABLE.COLUMN. For example, column ID of table ORDERS becomes "ORDERS.ID", which is later the
     * text a drop writes into a parameter.
     */
    private Component createSourceColumnPane() {
        Vector<DBColumnDisplayInfo> columns = new Vector();

        DBColumnDisplayInfo colname = new DBColumnDisplayInfo("colname", "varchar", "列名");
        colname.setTablecolumnwidth(250);
        colname.setUppercase(true);
        columns.add(colname);
        DBColumnDisplayInfo cnname = new DBColumnDisplayInfo("cnname", "varchar", "中文名");
        cnname.setTablecolumnwidth(150);
        columns.add(cnname);


        DBTableModel logicTableModel = new DBTableModel(columns);
        srcTable = new CEditableTable(new Sumdbmodel(logicTableModel));
        srcTable.setReadonly(true);
        for (Dbtablewrap dbtablewrap : databridgeWrap.srclogictable.dbtables) {
            String srctablename = dbtablewrap.tablename;
            for (DBColumnInfo col : dbtablewrap.cols) {
                // The row count is read before appendRow, so it is the index of the row being
                // added.
                int row = logicTableModel.getRowCount();
                logicTableModel.appendRow();
                logicTableModel.setItemValue(row, "colname", srctablename + "." + col.getColumnname());
                logicTableModel.setItemValue(row, "cnname", col.getCnname());
            }
        }

        //可搜索的源列面板
        HashMap<String, String> nameMap = new HashMap<>();
        nameMap.put("colname", "colname");
        nameMap.put("cnname", "cnname");
        // Only cnname is put in the match map, while both columns are named in nameMap.
        HashMap<String, String> matchFields = new HashMap<>();
        matchFields.put("cnname", "cnname");
        return new SearchablecolumnPane("relatecol", srcTable, logicTableModel, nameMap, matchFields, null);
    }

    /**
     * Builds the parameter table. Column keys must match the names used by loadParamsFromService
     * and saveParamsToService. colname and assignmethod are read-only, and the only choice
     * assignmethod offers is "=". The three source fields stay editable.
     */
    private Component createTargetParamPane() {
        Vector<DBColumnDisplayInfo> columns = new Vector();

        DBColumnDisplayInfo colname = new DBColumnDisplayInfo("colname", "varchar", "列名");
        colname.setTablecolumnwidth(200);
        colname.setUppercase(true);
        colname.setReadonly(true);
        columns.add(colname);

        DBColumnDisplayInfo assignmethod = new DBColumnDisplayInfo("assignmethod", "varchar", "操作");
        assignmethod.setEditcomptype("combobox");
        assignmethod.addComboxBoxItem("=", "=");
        assignmethod.setReadonly(true);
        columns.add(assignmethod);

        DBColumnDisplayInfo srccolname = new DBColumnDisplayInfo("srccolname", "varchar", "源表列名");
        srccolname.setTablecolumnwidth(200);
        srccolname.setUppercase(true);
        columns.add(srccolname);

        DBColumnDisplayInfo sourcetarget = new DBColumnDisplayInfo("sourcetarget", "varchar", "源目标");
        sourcetarget.setUppercase(true);
        columns.add(sourcetarget);

        DBColumnDisplayInfo srclogictablename = new DBColumnDisplayInfo("srclogictablename", "varchar", "逻辑表");
        srclogictablename.setUppercase(true);
        columns.add(srclogictablename);

        paramModel = new DBTableModel(columns);
        paramTable = new ParamEditableTable(new Sumdbmodel(paramModel));
        JScrollPane scrcolPane = new JScrollPane(paramTable);
        scrcolPane.setPreferredSize(new Dimension(500, 500));
        scrcolPane.setMinimumSize(new Dimension(500, 300));
        return scrcolPane;
    }

    /**
     * One handler is shared: srcTable exports through createTransferable, and paramTable imports
     * through importData.
     */
    void setupDragAndDrop() {
        srcTable.setDragEnabled(true);
        paramTable.setDropMode(DropMode.INSERT);
        ParamTransferHandler transferHandler = new ParamTransferHandler();
        srcTable.setTransferHandler(transferHandler);
        paramTable.setTransferHandler(transferHandler);
    }


    /**
     * Carries a source column as JSON text from the source table to a parameter row.
     */
    class ParamTransferHandler extends TransferHandler {

        @Override
        public boolean importData(TransferHandler.TransferSupport support) {
            try {
                // A payload that is not a string or not valid JSON throws and is caught below, so
                // the drop reports failure.
                String json = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
                Gson gson = new Gson();
                Tranwrap tranwrap = gson.fromJson(json, Tranwrap.class);
                DropLocation dl = support.getDropLocation();
                Point p = dl.getDropPoint();
                // The drop point is resolved against paramTable's rows. A point outside any row
                // returns true without changing anything.
                int destRow = paramTable.rowAtPoint(p);
                if (destRow < 0 || destRow >= paramModel.getRowCount()) return true;
                // For example, dropping "ORDERS.ID" on row 2 sets that row's srccolname to
                // "${ORDERS.ID}". The payload's sourcetarget is not used.
                paramModel.setItemValue(destRow, "srccolname", "${" + tranwrap.colname + "}");
                paramTable.tableChanged(new TableModelEvent(paramModel, destRow));
                // Saved right away, since a drop does not go through onitemchanged.
                saveParamsToService();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Both canImport overloads accept every drop, so rejecting bad data is left to importData.
         */
        @Override
        public boolean canImport(TransferHandler.TransferSupport support) {

            return true;
        }

        @Override
        public boolean canImport(JComponent c, DataFlavor[] flavors) {

            return true;
        }

        @Override
        public int getSourceActions(JComponent c) {
            // Calls paramTable.stopEdit() before a drag starts, then offers copy only.
            paramTable.stopEdit();
            return COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            // A negative row means nothing to drag; returning null starts no transfer.
            int row = srcTable.getRow();
            if (row < 0) return null;
            DBTableModel model = (DBTableModel) srcTable.getModel();

            Tranwrap wrap = new Tranwrap();
            // Only colname is set; sourcetarget keeps its default value in the JSON.
            wrap.colname = model.getItemValue(row, "colname");
            String json = wrap.toGson();

            return new StringSelection(json);
        }

    }

    /**
     * JSON payload for a drag from a source column to a target parameter. Gson serializes both
     * public fields.
     */
    public static class Tranwrap { //从源列拖动到目标参数,生成的数据包装
        public String sourcetarget = "源数据源";
        public String colname;

        public String toGson() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }


    /**
     * Copies the stored service into the two text fields and the table. The local serviceWrap
     * shadows the field, so the field is left untouched here. Row index i matches the loop index
     * because the model was cleared first.
     */
    void loadParamsFromService() {
        LogictableExtserviceWrap serviceWrap = ltranWrap.srclogictableservice;
        classNameField.setText(serviceWrap.classname);
        serviceNameField.setText(serviceWrap.servicename);
        paramModel.clearAll();
        for (int i = 0; i < serviceWrap.params.size(); i++) {
            Columnassignwrap assignWrap = serviceWrap.params.get(i);
            paramModel.appendRow();
            paramModel.setItemValue(i, "colname", assignWrap.targetcolname);
            paramModel.setItemValue(i, "assignmethod", assignWrap.assignmethod);
            paramModel.setItemValue(i, "sourcetarget", assignWrap.sourcetarget);
            paramModel.setItemValue(i, "srclogictablename", assignWrap.srclogictablename);
            paramModel.setItemValue(i, "srccolname", assignWrap.srccolname);
        }
        paramTable.tableChanged(new TableModelEvent(paramModel));

    }


    /**
     * Rebuilds the stored parameter list from scratch in table row order, so deleted or reordered
     * rows are reflected exactly. The local serviceWrap is the stored service, not the field.
     */
    void saveParamsToService() {
        LogictableExtserviceWrap serviceWrap = ltranWrap.srclogictableservice;
        serviceWrap.servicename = serviceNameField.getText();
        serviceWrap.classname = classNameField.getText();
        serviceWrap.params.clear();
        for (int i = 0; i < paramModel.getRowCount(); i++) {
            Columnassignwrap assignwrap = new Columnassignwrap();
            assignwrap.targetcolname = paramModel.getItemValue(i, "colname");
            assignwrap.assignmethod = paramModel.getItemValue(i, "assignmethod");
            assignwrap.srccolname = paramModel.getItemValue(i, "srccolname");
            assignwrap.sourcetarget = paramModel.getItemValue(i, "sourcetarget");
            assignwrap.srclogictablename = paramModel.getItemValue(i, "srclogictablename");
            serviceWrap.params.add(assignwrap);
        }
        // extcolnames comes only from a definition generated in this pane. Without one, the stored
        // value is kept.
        if (this.serviceWrap != null){
            serviceWrap.extcolnames = this.serviceWrap.extcolnames;
        }
    }

    /**
     * Table whose change hook saves the whole parameter list after each edited cell.
     */
    class ParamEditableTable extends CEditableTable {
        public ParamEditableTable(TableModel model) {
            super(model);
        }

        @Override
        protected void onitemchanged(int currentrow, String currentcolumn) {
            saveParamsToService();

        }

    }

}
