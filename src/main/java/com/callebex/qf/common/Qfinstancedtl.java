/*
 * Records one step in the history of a flow instance: the instance and node, the action name, who
 * took it, when, and the memo, such as an approval opinion. It is a plain holder with accessors
 * only, and every field starts null.
 */
package com.callebex.qf.common;

/**
 *
 * <p>Title: 流程实例运行轨迹</p>
 */
public class Qfinstancedtl {
    Qfinstance qfinstance;
    Qfnode node;

    String entrydescinstance;
    /*
     * 相应行动日期
     */
    String actiondate;

    /*
     * 动作人
     */
    String employeeid;

    /*
     * 动作名称
     */
    String actionname;

    /*
     * 行动摘要:审批意见
     */
    String actionmemo;


    public Qfinstancedtl() {
    }

    public Qfinstance getQfinstance() {
        return qfinstance;
    }

    public void setQfinstance(Qfinstance qfinstance) {
        this.qfinstance = qfinstance;
    }

    public Qfnode getNode() {
        return node;
    }

    public void setNode(Qfnode node) {
        this.node = node;
    }

    public String getEntrydescinstance() {
        return entrydescinstance;
    }

    public void setEntrydescinstance(String entrydescinstance) {
        this.entrydescinstance = entrydescinstance;
    }

    public String getActiondate() {
        return actiondate;
    }

    /**
     * The date is kept as text, and no format is checked.
     */
    public void setActiondate(String actiondate) {
        this.actiondate = actiondate;
    }

    public String getEmployeeid() {
        return employeeid;
    }

    public void setEmployeeid(String employeeid) {
        this.employeeid = employeeid;
    }

    public String getActionname() {
        return actionname;
    }

    public void setActionname(String actionname) {
        this.actionname = actionname;
    }

    public String getActionmemo() {
        return actionmemo;
    }

    public void setActionmemo(String actionmemo) {
        this.actionmemo = actionmemo;
    }
}
