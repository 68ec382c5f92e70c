/*
 * Test window for allocating stock to temporary outbound docs. Given a goods id and an
 * accounting-unit id, "查询单据" fills two tabs from SQL run on one connection opened in the
 * constructor: stock rows from bms_st_qty_lst whose lot is still valid, and the existing temporary
 * outbound doc details. "查询可销" calls AllocstqtyService.getStqtydm through the shared run context,
 * shows its rows in the third tab and then rolls back. main sets debug database parameters and
 * opens the frame.
 */
package com.callebex.npserver.databridge.service;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.databridge.executor.DatabridgeRunContext;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.apache.log4j.Category;

public class StioalloctestFrame extends CFrame {
    /**
     * Read as text by all three query methods; an empty field blocks the query with an error
     * dialog.
     */
    private CNumberTextField goodsField;
    private CNumberTextField entryField;
    Category logger = Category.getInstance(StioalloctestFrame.class);
    private JScrollPane initialStockPane;
    private JScrollPane oldIssuePane;
    DatabridgeRunContext runContext;
    Datasourcewrap datasource;
    /**
     * Stays null if opening fails, because the constructor only prints that exception and still
     * builds the UI.
     */
    Connection connection = null;
    /**
     * Each query replaces the viewport of its own pane, so a repeated click shows only the latest
     * result.
     */
    private JScrollPane allocatedStockPane;

    public StioalloctestFrame(DatabridgeRunContext runcontext,
                              Datasourcewrap datasource) {
        super("测试临时出库单配货");
        this.runContext = runcontext;
        this.datasource = datasource;

        try {
            this.connection = runcontext.getLocalconnect(datasource);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        buildUi();

    }

    void buildUi() {
        Container contentPane = this.getContentPane();

        contentPane.setLayout(new BorderLayout());

        JPanel queryPanel = buildQueryPanel();

        contentPane.add(queryPanel, BorderLayout.NORTH);

        JTabbedPane stateJTabbedPane = new JTabbedPane();

        contentPane.add(stateJTabbedPane, BorderLayout.CENTER);

        initialStockPane = new JScrollPane();
        // Tab order follows the workflow: stock before allocation, earlier temp docs, then the
        // stock after allocation.
        stateJTabbedPane.add("初始保管帐库存", initialStockPane);

        oldIssuePane = new JScrollPane();
        stateJTabbedPane.add("以前的临时出库单", oldIssuePane);

        allocatedStockPane = new JScrollPane();
        stateJTabbedPane.add("分配后的库存", allocatedStockPane);

    }

    private JPanel buildQueryPanel() {
        JPanel queryPanel = new JPanel();
        queryPanel.setLayout(new FlowLayout(FlowLayout.LEADING));

        JLabel goodsLabel = new JLabel("货品ID");
        queryPanel.add(goodsLabel);
        goodsField = new CNumberTextField(0);
        goodsField.setPreferredSize(new Dimension(100, 30));
        queryPanel.add(goodsField);
        // The fields are prefilled so the queries can run at once; CNumberTextField(0) is the same
        // constructor used for both fields.
        goodsField.setText("9616");

        JLabel entryLabel = new JLabel("核算单元ID");
        queryPanel.add(entryLabel);
        entryField = new CNumberTextField(0);
        entryField.setPreferredSize(new Dimension(100, 30));
        queryPanel.add(entryField);
        entryField.setText("1");

        JButton submitButton = new JButton(new AbstractAction("查询单据") {
            public void actionPerformed(ActionEvent e) {
                runQueries();
            }
        });
        queryPanel.add(submitButton);

        JButton allocateButton = new JButton(new AbstractAction("查询可销") {
            public void actionPerformed(ActionEvent e) {
                queryAvailable();
            }
        });
        queryPanel.add(allocateButton);

        return queryPanel;

    }

    /**
     * Validates both fields before building any SQL, so an empty field returns without touching
     * the database.
     */
    void queryStock(JScrollPane parentpane) {
        String goods = goodsField.getText();
        String entry = entryField.getText();
        if (goods.length() == 0) {
            errorMessage("错误", "必须输入goodsid");
            return;
        }
        if (entry.length() == 0) {
            errorMessage("错误", "必须输入entryid");
            return;
        }

        StringBuffer sb = new StringBuffer();

        sb.append("select bms_st_qty_lst.goodsid,\n");
        sb.append("bms_st_qty_lst.goodsdetailid goodsdtlid,\n");
        sb.append("bms_st_qty_lst.storageid,\n");
        sb.append("bms_st_qty_lst.batchid,\n");
        sb.append("bms_st_qty_lst.lotid,\n");
        sb.append("bms_st_qty_lst.posid,\n");
        sb.append("bms_st_qty_lst.goodsstatusid,\n");
        sb.append("bms_st_qty_lst.goodsqty\n");

        sb.append(" from bms_st_qty_lst,bms_lot_def\n");
        sb.append(
                "where bms_st_qty_lst.lotid = bms_lot_def.lotid\n");
        // trunc turns sysdate into today's midnight, so a lot whose invaliddate is today at
        // midnight still appears, and one dated yesterday is dropped.
        sb.append("and trunc(sysdate,'DD') <= bms_lot_def.invaliddate\n");
        sb.append("and bms_st_qty_lst.goodsid=?").append("\n");
        // Limits rows to storages that belong to the entered accounting unit.
        sb.append("and storageid in (select storageid from bms_st_def where entryid=?")
                .append(")\n");
        // Ordering by storage and then lotsortno lists each storage's lots in their defined sort
        // order.
        sb.append(
                "\n order by storageid, bms_lot_def.lotsortno \n");

        String sql = sb.toString();
        SelectHelper sh = new SelectHelper(sql);
        // Bind order goods then entry matches the placeholder order in the SQL above.
        sh.bindParam(goods);
        sh.bindParam(entry);
        logger.debug(sql);

        try {
            DBTableModel smdbm = sh.executeSelect(connection);

            Vector sumcolumns = new Vector();
            // Sumdbmodel is told to total goodsqty over the listed rows.
            sumcolumns.add("goodsqty");

            CEditableTable vtable = new CEditableTable(new Sumdbmodel(
                    smdbm, sumcolumns));
            vtable.setReadonly(true);

            parentpane.setViewportView(vtable);

        } catch (Exception e) {
            // On failure the error is only logged, and the pane keeps whatever it showed before.
            logger.error("Error", e);
        }
    }

    //查询该核算单元下该货品的临时出库单
    void queryIssueDocs(JScrollPane parentpane) {
        String goods = goodsField.getText();
        String entry = entryField.getText();
        if (goods.length() == 0) {
            errorMessage("错误", "必须输入goodsid");
            return;
        }
        if (entry.length() == 0) {
            errorMessage("错误", "必须输入entryid");
            return;
        }
        StringBuffer sb = new StringBuffer();

        sb.append("select bms_st_io_doc_tmp.inoutid,\n");
        sb.append(
                "bms_st_io_dtl_tmp.iodtlid,bms_st_io_doc_tmp.goodsid,\n");
        sb.append("bms_st_io_dtl_tmp.goodsdtlid,\n");
        sb.append("bms_st_io_doc_tmp.storageid,\n");
        sb.append("bms_st_io_dtl_tmp.batchid,\n");
        sb.append("bms_st_io_dtl_tmp.lotid,\n");
        sb.append("bms_st_io_dtl_tmp.posid,\n");
        sb.append("bms_st_io_dtl_tmp.goodsstatusid,\n");
        sb.append("bms_st_io_dtl_tmp.dtlgoodsqty\n");

        sb.append(" from bms_st_io_doc_tmp,bms_st_io_dtl_tmp \n");
        sb.append(
                "where bms_st_io_doc_tmp.inoutid=bms_st_io_dtl_tmp.inoutid \n");
        sb.append("and bms_st_io_doc_tmp.entryid=?").append("\n");
        sb.append("and bms_st_io_doc_tmp.goodsid=?").
                append("\n");
        // Rows come out in detail id order, across all docs of the unit and goods.
        sb.append(" order by bms_st_io_dtl_tmp.iodtlid");
        String sql = sb.toString();

        SelectHelper sh = new SelectHelper(sql);
        // Here entry is bound before goods, the reverse of queryStock, because entryid comes first
        // in this WHERE clause.
        sh.bindParam(entry);
        sh.bindParam(goods);
        logger.debug(sql);

        try {
            DBTableModel smdbm = sh.executeSelect(connection);

            Vector sumcolumns = new Vector();
            // The summed column is dtlgoodsqty, the detail quantity of each temp doc line.
            sumcolumns.add("dtlgoodsqty");

            CEditableTable vtable = new CEditableTable(new Sumdbmodel(
                   smdbm, sumcolumns));

            JScrollPane vscorlpane = new JScrollPane(vtable);
            vtable.setReadonly(true);

            parentpane.setViewportView(vtable);
        } catch (Exception e) {
            logger.error("Error", e);
        }

    }

    /**
     * Each query catches its own SQL errors, so a failed stock query does not stop the doc query
     * from filling the second tab.
     */
    void runQueries() {
        this.queryStock(this.initialStockPane);

        this.queryIssueDocs(this.oldIssuePane);
    }

    /**
     * pack in main sizes the frame from this fixed 1280x1024.
     */
    public Dimension getPreferredSize() {
        return new Dimension(1280, 1024);
    }

    /**
     * Unlike the two SQL queries, this goes through AllocstqtyService, which gets its connection
     * from the shared run context and datasource.
     */
    void queryAvailable()
    {
        String goods = goodsField.getText();
        String entry = entryField.getText();
        if (goods.length() == 0) {
            errorMessage("错误", "必须输入goodsid");
            return;
        }
        if (entry.length() == 0) {
            errorMessage("错误", "必须输入entryid");
            return;
        }
        // A new service is made on each click and gets the same run context and datasource as the
        // frame.
        AllocstqtyService service = new AllocstqtyService();
        service.setRuncontext(runContext);
        service.setDatasource(datasource);
        try
        {
            // Arguments are passed as entry, an empty string, then goods.
            DBTableModel dbm = service.getStqtydm(entry,"",goods);
            Vector<String> sumcolumns = new Vector();
            sumcolumns.add("goodsqty");
            CEditableTable vtable = new CEditableTable(new Sumdbmodel(
                   dbm, sumcolumns));
            vtable.setReadonly(true);
            this.allocatedStockPane.setViewportView(vtable);
            // Rolling back discards any change the service made in the run context's transaction,
            // so repeated clicks start from the same stock; this line is reached only when the
            // call and the table build succeed.
            this.runContext.rollback();
        }
        catch (Exception e)
        {
            logger.error("Error", e);
            // Shows the exception text in a dialog as well as logging it.
            errorMessage("错误",e.getMessage());
        }

    }




    public static void main(String[] args) {
        // These debug settings are assigned before the frame's constructor opens its connection.
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        DefaultNPParam.debugdbsid = "orcl";
        DefaultNPParam.debugdbip = "203.0.113.245";
        DefaultNPParam.debugdbusrname = "db_user";
        DefaultNPParam.debugdbpasswd = "db_password";
        DefaultNPParam.prodcontext = "npserver";

        Datasourcewrap datasource = new Datasourcewrap();

        Userruninfo userinfo = new Userruninfo();
        userinfo.setUserid("0");

        DatabridgeRunContext runcontext = new DatabridgeRunContext();
        // The run context carries user id "0" into every service the frame calls.
        runcontext.setUserinfo(userinfo);

        try {
            StioalloctestFrame frame = new StioalloctestFrame(runcontext,
                    datasource);
            frame.pack();
            frame.setVisible(true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
