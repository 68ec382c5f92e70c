/*
 * Holds one custom data item of an approval flow, which is a named SQL with flow and function ids,
 * and moves it between the object and a one-row DBTableModel. createFromdbmodel reads a model row
 * into a new object. toDbmodel builds a fresh model from createDbmodel and fills its row 0.
 * dbstatus starts at 1, saved() sets it to 0, and setDataitemname or setSql set it to 2 when they
 * change a value after a save; isModified reports any non-zero status. runtimevalue is not part of
 * the table model and lives only on the object.
 */
package com.callebex.qf.common;

import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * <p>
 *
 * Title: 审批流数据，本数据可用于公式计算
 * </p>
 */
public class Qfdata {
    protected String dataid;
    // 流程id
    protected String pid;
    // 功能id
    protected String opid;
    // 数据项名
    protected String dataitemname;
    // sql
    protected String sql;
    /**
     * toDbmodel hands this value to DBTableModel.setdbStatus, so the model row carries the same
     * status as the object.
     */
    protected int dbstatus = 1;

    /**
     * 运行时取值
     */
    protected String runtimevalue = "";

    public Qfdata() {
    }

    public String getDataid() {
        return dataid;
    }

    public void setDataid(String dataid) {
        this.dataid = dataid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getOpid() {
        return opid;
    }

    public void setOpid(String opid) {
        this.opid = opid;
    }

    public String getDataitemname() {
        return dataitemname;
    }

    public void setDataitemname(String dataitemname) {
        // The comparison runs only while status is 0. An object still at 1 stays 1, an object
        // already at 2 stays 2, and setting identical text leaves 0 unchanged.
        if (this.dbstatus == 0 && !this.dataitemname.equals(dataitemname))
            this.dbstatus = 2;
        this.dataitemname = dataitemname;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        if (this.dbstatus == 0 && !this.sql.equals(sql))
            this.dbstatus = 2;

        this.sql = sql;
    }

    /**
     * Copies the five columns by name and takes the row's db status as it is. runtimevalue is not
     * read here and stays an empty string.
     */
    public static Qfdata createFromdbmodel(DBTableModel dm, int row) {
        Qfdata q = new Qfdata();

        q.dataid = dm.getItemValue(row, "dataid");
        q.pid = dm.getItemValue(row, "pid");
        q.opid = dm.getItemValue(row, "opid");
        q.dataitemname = dm.getItemValue(row, "dataitemname");
        q.sql = dm.getItemValue(row, "sql");

        q.dbstatus = dm.getdbStatus(row);

        return q;
    }

    public DBTableModel toDbmodel() {
        DBTableModel dm = createDbmodel();
        // A freshly created model has no rows, so the appended row is row 0, which the fixed index
        // below relies on.
        dm.appendRow();
        int row = 0;

        dm.setItemValue(row, "dataid", dataid);
        dm.setItemValue(row, "pid", pid);
        dm.setItemValue(row, "opid", opid);
        dm.setItemValue(row, "dataitemname", dataitemname);
        dm.setItemValue(row, "sql", sql);

        // 更改空项为非空的值,阻止在保存时出现异常
        RecordTrunk r = dm.getRecordThunk(row);
        // Only the db-side values of empty items are replaced (as Qfnode does), so the key keeps
        // its value for the update's where. The current values set above stay as they were given.
        for (int i = 0; i < r.size(); i++)
            if (r.getValueAt(i).length() == 0)
                r.getdbValues().set(i, "防止删成空值出错");
        // The empty-item pass above runs whatever dbstatus is. Qfnode.toDbmodel runs its own pass
        // only when status is 2.
        dm.setdbStatus(row, dbstatus);
        return dm;
    }

    public int getDbstatus() {
        return dbstatus;
    }

    public void setDbstatus(int dbstatus) {
        this.dbstatus = dbstatus;
    }

    @Override
    public String toString() {
        return this.dataitemname;
    }

    /**
     * The node's user object is this item, so a tree shows it through toString, which returns
     * dataitemname.
     */
    public MutableTreeNode createTreenode() {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode();
        node.setUserObject(this);
        return node;
    }

    /**
     * Has no state; its toString returns a fixed label.
     */
    public static class QfdataNode {
        @Override
        public String toString() {
            return "自定义数据";
        }
    }

    public boolean isModified() {
        if (dbstatus != 0)
            return true;
        return false;
    }

    /**
     * Columns are added in display order. dataitemname comes first and is the only editable
     * column. sql, dataid, pid and opid are read-only, and dataid is the key with sequence name
     * np_qf_data_seq.
     */
    public static DBTableModel createDbmodel() {
        Vector<DBColumnDisplayInfo> v = new Vector<DBColumnDisplayInfo>();

        DBColumnDisplayInfo d = new DBColumnDisplayInfo("dataitemname",
                "varchar", "数据项");
        d.setTablecolumnwidth(100);
        v.add(d);

        d = new DBColumnDisplayInfo("sql",
                "varchar", "取数sql");
        d.setTablecolumnwidth(300);
        d.setReadonly(true);
        v.add(d);

        d = new DBColumnDisplayInfo("dataid",
                "number", "数据ID");
        d.setIspk(true);
        d.setSeqname("np_qf_data_seq");
        d.setReadonly(true);
        v.add(d);

        d = new DBColumnDisplayInfo("pid", "number",
                "流程ID");
        d.setReadonly(true);
        v.add(d);

        d = new DBColumnDisplayInfo("opid", "number",
                "功能ID");
        d.setReadonly(true);
        v.add(d);

        return new DBTableModel(v);
    }

    /**
     * Resetting to 0 re-arms change detection in setDataitemname and setSql.
     */
    public void saved() {
        this.dbstatus = 0;

    }

    public String getRuntimevalue() {
        return runtimevalue;
    }

    public void setRuntimevalue(String runtimevalue) {
        this.runtimevalue = runtimevalue;
    }
}
