/*
 * Modal dialog for picking one data bridge. initContent builds a read-only table with a
 * line-number column, a bridge-name column and a plan-name column. It then asks the server for the
 * plan list, decodes each reply line as JSON into a DatabridgeplanWrapper and adds one row per
 * exec node. Finally it wraps the table in a search pane. A double click on a row triggers onOk,
 * and getResult returns the selected row as a one-row model. main opens the dialog on its own with
 * debug settings.
 */
package com.callebex.npserver.databridge;

import com.google.gson.Gson;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.DatabridgeexecNode;
import com.callebex.npserver.databridge.wrapper.DatabridgeplanWrapper;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class DatabridgeHov extends CDialogOkcancel {
    private DBTableModel tableModel;
    private CEditableTable table;

    public DatabridgeHov(Frame owner) {
        super(owner, "选择数据桥", true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.initContent();
        this.localCenter();
    }

    void initContent() {
        Container cont = this.getContentPane();
        cont.setLayout(new BorderLayout());

        // The OK and cancel buttons go in the south region before any server call, so they are
        // present even when loading fails.
        cont.add(this.createOkcancelPane(), BorderLayout.SOUTH);

        Vector cs = new Vector();
        // 序号列
        cs.add(new CLinenoDisplayinfo());
        // These column keys are shared by the column definitions, the row filling below and the
        // search map.
        final String col_name = "databridgename";
        final String col_cnname = "数据桥名";
        final String col_planname = "planname";
        final String col_plancnname = "方案名";
        DBColumnDisplayInfo ci = new DBColumnDisplayInfo(col_name, "varchar", col_cnname);
        ci.setTablecolumnwidth(200);
        cs.add(ci);
        DBColumnDisplayInfo cidc = new DBColumnDisplayInfo(col_planname, "varchar", col_plancnname);
        cidc.setTablecolumnwidth(200);
        cs.add(cidc);
        tableModel = new DBTableModel(cs);
        Sumdbmodel sumdbmodel = new Sumdbmodel(tableModel);
        table = new CEditableTable(sumdbmodel);
        table.setReadonly(true);

        // 设定序号器显示器
        TableColumn tc;

        // Column 0 is the line-number column because CLinenoDisplayinfo was added first to the
        // column list.
        tc = table.getColumnModel().getColumn(0);
        javax.swing.table.TableCellRenderer tcr = new CTableLinenoRender(sumdbmodel);
        tc.setCellRenderer(tcr);

        table.addMouseListener(new RowDoubleClickAdapter());
        //以下取出数据桥方案清单，预先填入tablemodel中
        Vector wrapperv = new Vector();
        ClientRequest r = new ClientRequest("npdatabridge.下载数据桥方案清单");
        ServerResponse resp = null;
        try {
            resp = SendHelper.sendRequest(r);
            // A reply that does not start with "+OK" is treated as an error, and its text becomes
            // the message shown in the error dialog.
            if (!resp.getCommand().startsWith("+OK")) {
                throw new Exception(resp.getCommand());
            }
            wrapperv.clear();
            Gson gson = new Gson();
            // Starts at index 1 because command 0 is the status line checked above; every later
            // command is one JSON plan.
            for (int i = 1; i < resp.getCommandcount(); i++) {
                StringCommand cmd = (StringCommand) resp.commandAt(i);
                String mi = cmd.getString();
                DatabridgeplanWrapper wrapper = gson.fromJson(mi, DatabridgeplanWrapper.class);
                // Lines that Gson decodes to null are skipped instead of added.
                if (wrapper == null) {
                    continue;
                }
                wrapperv.add(wrapper);
            }
        } catch (Exception ex) {
            // On error the dialog returns before the search pane is added, so only the button pane
            // is shown.
            CMessageDialog.errorMessage((Frame)null, "错误", ex.getMessage());
            return;
        }

        // Clears the table first so it holds only this reply's rows.
        tableModel.clearAll();
        for (Object o : wrapperv) {
            DatabridgeplanWrapper planwra = (DatabridgeplanWrapper) o;

            // One row per exec node, repeating the plan name: a plan with 3 exec nodes yields 3
            // rows.
            for (DatabridgeexecNode execnode : planwra.databridgeexecs) {
                // The row count is read before appendRow, so it indexes the new row; with 2 rows
                // present, the new row is 2.
                int rowidx = tableModel.getRowCount();
                tableModel.appendRow();
                tableModel.setItemValue(rowidx, col_planname, planwra.planname);
                tableModel.setItemValue(rowidx, col_name, execnode.databridgename);
                tableModel.setdbStatus(rowidx, 0);
            }
        }
        // The same map, listing the name and plan columns, is passed to the search pane for two
        // parameters.
        HashMap fteditable = new HashMap();
        fteditable.put(col_name, col_name);
        fteditable.put(col_planname, col_planname);
        SearchablecolumnPane stp = new SearchablecolumnPane("databridge", table, tableModel,
                fteditable, fteditable, null);
        cont.add(stp, BorderLayout.CENTER);
    }

    class RowDoubleClickAdapter extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Acts only on the second and later clicks, so a single click just selects the row.
            if (e.getClickCount() > 1) {
                onOk();
            }
        }
    }

    /**
     * copyStruct gives an empty model with the same columns, and the selected record is appended
     * to it; when no row is selected, getRow is negative and null is returned.
     */
    public DBTableModel getResult() {
        DBTableModel result = tableModel.copyStruct();
        int row = table.getRow();
        if (row < 0) {
            return null;
        }
        result.appendRecord(tableModel.getRecordThunk(row));
        return result;
    }

    /**
     * Sets debug connection parameters in DefaultNPParam before building the dialog, since
     * initContent contacts the server during construction.
     */
    public static void main(String[] args) {
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        DefaultNPParam.debugdbsid = "orcl";
        DefaultNPParam.debugdbip = "203.0.113.10";
        DefaultNPParam.debugdbusrname = "dbuser";
        DefaultNPParam.debugdbpasswd = "<db-password>";
        DefaultNPParam.prodcontext = "npserver";
        DatabridgeHov hov = new DatabridgeHov((Frame) null);
        hov.pack();
        hov.setVisible(true);
    }
}
