/*
 * Represents one database table in the setup tree. bind stores the table, datasource and schema
 * and builds a Columnssetuppane for them. The node hands out that pane as its setup pane and
 * forwards confirm and save calls to it. Its label is the table name, preceded by "prefix:" when a
 * prefix is set.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;

import javax.swing.JComponent;
import javax.swing.tree.DefaultTreeModel;

public class Dbtablenode extends Menutreenode {
    String prefix = "";
    Dbtablewrap table;
    private Columnssetuppane setupPane;
    Datasourcewrap datasource;
    String schema;

    public Dbtablenode() {
        super();
    }

    public Dbtablenode(NodeactionListener actionListener) {
        super(actionListener);
    }

    public void bind(DefaultTreeModel treeModel, Dbtablewrap table,
            Datasourcewrap datasource, String schema) {
        this.schema = schema;
        this.table = table;
        this.datasource = datasource;
        // The pane is created on each bind, so getSetuppane returns null until bind has been
        // called.
        this.setupPane = new Columnssetuppane(this.table, datasource, schema);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (prefix.length() > 0)
            sb.append(prefix).append(":");
        if (table != null) {
            sb.append(table.tablename);
        } else {
            sb.append("未定义");
        }
        return sb.toString();
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Returns 0 when unbound or when revBind returns 0. Any nonzero revBind result becomes -1.
     */
    public int onconfirm() {
        if (setupPane == null)
            return 0;
        if (setupPane.revBind() != 0)
            return -1;
        return 0;
    }

    public JComponent getSetuppane() {
        return setupPane;
    }

    /**
     * This forwards to the pane, so bind must have been called first.
     */
    public void onSaved() {
        setupPane.onSaved();
    }
}
