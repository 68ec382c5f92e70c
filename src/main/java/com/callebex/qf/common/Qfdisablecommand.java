/*
 * Holds one command that is blocked for a flow until approval passes, together with its sequence
 * id and flow id, and defines the table model used to edit such commands. Change tracking follows
 * the same dbstatus scheme as Qfdata: 1 at creation, and 2 when setCommand changes the text while
 * status is 0. This class has no saved method, so status is reset through setDbstatus.
 */
package com.callebex.qf.common;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

public class Qfdisablecommand {

    /**
     * 序列号
     */
    protected String seqid;

    /**
     * 命令描述
     */
    protected String command;

    /** 流程ID */
    protected String pid;

    protected int dbstatus = 1;

    public Qfdisablecommand() {
    }

    /**
     * Leaves dbstatus at 1, the same as the no-argument constructor.
     */
    public Qfdisablecommand(String seqid, String command, String pid) {
        this.seqid = seqid;
        this.command = command;
        this.pid = pid;
    }

    public String getSeqid() {
        return seqid;
    }

    public void setSeqid(String seqid) {
        this.seqid = seqid;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        // Only command changes are tracked; setSeqid and setPid never touch dbstatus.
        if (this.dbstatus == 0 && !this.command.equals(command))
            this.dbstatus = 2;
        this.command = command;
    }

    public int getDbstatus() {
        return dbstatus;
    }

    public void setDbstatus(int dbstatus) {
        this.dbstatus = dbstatus;
    }

    public static class QfDisablecommandNode {
        @Override
        public String toString() {
            return "审批通过前禁止的命令";
        }
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    /**
     * All three columns are varchar, pid and seqid included. Only command is editable, and seqid
     * is the key with sequence name np_qf_disable_action_seq.
     */
    public static DBTableModel createDisablecommanddm() {
        Vector<DBColumnDisplayInfo> v = new Vector<DBColumnDisplayInfo>();

        DBColumnDisplayInfo sy = new DBColumnDisplayInfo("command",
                "varchar", "禁止的命令");
        sy.setTablecolumnwidth(150);
        v.add(sy);

        sy = new DBColumnDisplayInfo("pid", "varchar",
                "流程ID");
        sy.setReadonly(true);
        v.add(sy);

        sy = new DBColumnDisplayInfo("seqid", "varchar",
                "序列号");
        sy.setReadonly(true);
        sy.setIspk(true);
        sy.setSeqname("np_qf_disable_action_seq");
        v.add(sy);

        return new DBTableModel(v);
    }
}
