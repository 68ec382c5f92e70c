/*
 * Holds the status, memo and level id the server returned, as strings. The node detail can be
 * attached afterwards.
 */
package com.callebex.qf.common;

//描述流程审批结果
public class QfactionResult {
    String qfusestatus = "";  //流程状态
    String qfmemo = "";  //流程备注
    String qflevelid = "";  //流程级次号
    /**
     * Set only by submitQfStatus; it stays null in results from doAction and from qfStart's early
     * returns.
     */
    Qfinstancedtl qfinstdtl = null;

    public QfactionResult(String qfusestatus, String qfmemo, String qflevelid) {
        this.qfusestatus = qfusestatus;
        this.qfmemo = qfmemo;
        this.qflevelid = qflevelid;
    }

    public String getQfusestatus() {
        return qfusestatus;
    }

    public String getQfmemo() {
        return qfmemo;
    }

    public String getQflevelid() {
        return qflevelid;
    }

    public Qfinstancedtl getQfinstdtl() {
        return qfinstdtl;
    }

    public void setQfinstdtl(Qfinstancedtl qfinstdtl) {
        this.qfinstdtl = qfinstdtl;
    }

}
