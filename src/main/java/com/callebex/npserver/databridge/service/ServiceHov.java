/*
 * Modal picker that lists every service held by a Databridgewrap as a read-only name/description
 * table inside a searchable pane. Both constructors store the wrapper before building the UI,
 * because buildUi reads its services, and then centre the dialog. A double click or the OK button
 * ends the dialog, and getServicename then reads the chosen row's name.
 */
package com.callebex.npserver.databridge.service;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.DatabridgeServiceWrap;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class ServiceHov extends CDialogOkcancel {
    /**
     * Read by buildUi, so it is assigned before buildUi runs.
     */
    Databridgewrap databridge = null;
    private DBTableModel model;
    private CEditableTable table;

    public ServiceHov(Frame owner,Databridgewrap databridge) throws HeadlessException {


        super(owner, "选择服务", true);
        this.databridge = databridge;
        buildUi();
        this.localCenter();


    }

    public ServiceHov(Dialog owner,Databridgewrap databridge) throws HeadlessException {
        super(owner, "选择服务", true);
        this.databridge = databridge;
        buildUi();
        this.localCenter();

    }

    void buildUi()
    {
        Container container = this.getContentPane();
        container.setLayout(new BorderLayout());

        // The column names "servicename" and "desc" are the keys that setItemValue and
        // getServicename use, so renaming one means changing all of them.
        Vector mcolumns = new Vector();

        DBColumnDisplayInfo mcolumn = new DBColumnDisplayInfo(
                "servicename", "varchar",
                "服务名");
        mcolumn.setTablecolumnwidth(200);
        mcolumns.add(mcolumn);

        mcolumn = new DBColumnDisplayInfo(
                "desc", "varchar",
                "说明");
        mcolumn.setTablecolumnwidth(400);
        mcolumns.add(mcolumn);

        model = new DBTableModel(mcolumns);

        // Each service is appended at index rn, the row count before appendRow, so with three
        // services the rows are 0, 1 and 2 in iteration order.
        Iterator serviceitor = databridge.services.iterator();
        while(serviceitor.hasNext())
        {
            DatabridgeServiceWrap service = (DatabridgeServiceWrap)serviceitor.next();
            int rn = model.getRowCount();
            model.appendRow();
            model.setItemValue(rn, "servicename", service.servicename);
            model.setItemValue(rn,"desc",service.desc);
        }

        table = new CEditableTable(new Sumdbmodel(model));

        table.setReadonly(true);

        table.addMouseListener(new DoubleClickListener());

        // Preselecting row 0 makes OK return the first service even without a click; an empty list
        // leaves no row selected.
        if (model.getRowCount() > 0) {
            table.changeSelection(0, 0, false, false);
        }


        // Both maps send each column name to itself and are passed unchanged to
        // SearchablecolumnPane.
        HashMap hm = new HashMap();
        hm.put("servicename", "servicename");
        hm.put("desc","desc");

        HashMap hm2 = new HashMap();
        hm2.put("servicename", "servicename");
        hm2.put("desc","desc");

        SearchablecolumnPane searchcolumnpanel = new SearchablecolumnPane("dbservice",
                table, model, hm, hm2,null);

        container.add(searchcolumnpanel,BorderLayout.CENTER);

        container.add(this.createOkcancelPane(), BorderLayout.SOUTH);

    }

    public String getServicename() {
        // A negative row means nothing is selected, and the method then returns null.
        int irow = table.getRow();
        String retval = null;
        if (irow >= 0)
        {
            retval = model.getItemValue(irow,"servicename");

        }
        return retval;

    }

    class DoubleClickListener extends MouseAdapter {
        public DoubleClickListener() {
            super();
        }

        /**
         * Any click count above one counts as confirmation and goes through the same onOk handler
         * as the dialog's OK.
         */
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() > 1) {
                onOk();
            }
        }
    }

}
