/*
 * Holds the state of one running approval-flow instance. This covers its flow definition (Qf), the
 * function and document it applies to, that document's master and detail DBTableModel, the next
 * level, the department, and the status fields. QfexprHelper reads opdm, opdtldm and qf from it
 * when evaluating expressions, so those must be set before any expression is computed. Every
 * member is a plain accessor with no checks or side effects.
 */
package com.callebex.qf.common;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CModelBase;

public class Qfinstance {
    // 流程实例id
    protected String instid = "";
    // 功能id
    protected String opid = "";
    // 功能名
    protected String opname = "";
    // 主数据表名
    protected String optablename="";
    // 流程
    protected com.callebex.qf.common.Qf qf;
    // 创建日期
    protected String credate = "";
    // 下一节点级数
    protected int nextlevel;
    // 单据id，指向具体的业务单据
    protected String docid = "";
    // 业务主单数据表
    protected com.callebex.np.gui.control.DBTableModel opdm;
    // 业务明细数据表
    protected com.callebex.np.gui.control.DBTableModel opdtldm;
    /**
     * 业务部门
     */
    protected String deptid;

    /** 流程使用状态,取值见STATUS_RUN、STATUS_CLOSE */
    protected String qfusestatus = "";
    /**
     * These are the values meant for qfusestatus. The setter does not check them, so any string is
     * accepted.
     */
    public final static String STATUS_RUN = "1";
    public final static String STATUS_CLOSE = "2";

    // 状态标志
    String statusflag = "";

    /**
     * Starts null and changes only through setOpmodelbase.
     */
    CModelBase opmodelbase=null;    // 单据模型

    public Qfinstance() {

    }

    public String getInstid() {
        return instid;
    }

    public void setInstid(String instid) {
        this.instid = instid;
    }

    public com.callebex.qf.common.Qf getQf() {
        return qf;
    }

    public void setQf(com.callebex.qf.common.Qf qf) {
        this.qf = qf;
    }

    public String getCredate() {
        return credate;
    }

    public void setCredate(String credate) {
        this.credate = credate;
    }

    public int getNextlevel() {
        return nextlevel;
    }

    public void setNextlevel(int nextlevel) {
        this.nextlevel = nextlevel;
    }

    /**
     * Returns the held model itself, so changes a caller makes to it are changes to this
     * instance's data.
     */
    public com.callebex.np.gui.control.DBTableModel getOpdm() {
        return opdm;
    }

    public void setOpdm(com.callebex.np.gui.control.DBTableModel opdm) {
        this.opdm = opdm;
    }

    /**
     * Can be null when there is no detail model; QfexprHelper checks for that before using it.
     */
    public com.callebex.np.gui.control.DBTableModel getOpdtldm() {
        return opdtldm;
    }

    public void setOpdtldm(com.callebex.np.gui.control.DBTableModel opdtldm) {
        this.opdtldm = opdtldm;
    }

    public String getOpid() {
        return opid;
    }

    public void setOpid(String opid) {
        this.opid = opid;
    }

    public String getDocid() {
        return docid;
    }

    public void setDocid(String docid) {
        this.docid = docid;
    }

    public String getStatusflag() {
        return statusflag;
    }

    public void setStatusflag(String statusflag) {
        this.statusflag = statusflag;
    }

    public CModelBase getOpmodelbase() {
        return opmodelbase;
    }

    public void setOpmodelbase(CModelBase opmodelbase) {
        this.opmodelbase = opmodelbase;
    }

    public String getOpname() {
        return opname;
    }

    public void setOpname(String opname) {
        this.opname = opname;
    }

    /**
     * deptid has no initializer, so it is null until set, whereas most of the other string fields
     * start as empty strings.
     */
    public String getDeptid() {
        return deptid;
    }

    public void setDeptid(String deptid) {
        this.deptid = deptid;
    }

    public String getQfusestatus() {
        return qfusestatus;
    }

    public void setQfusestatus(String qfusestatus) {
        this.qfusestatus = qfusestatus;
    }
    /**
     * @return the optablename
     */
    public String getOptablename() {
        return optablename;
    }
    /**
     * @param optablename the optablename to set
     */
    public void setOptablename(String optablename) {
        this.optablename = optablename;
    }
}
