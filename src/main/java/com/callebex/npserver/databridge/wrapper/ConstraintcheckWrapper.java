/*
 * Plain holder for one table constraint check: the table, the condition, the warning text, and
 * whether it runs on change (0) or on commit (1).
 */
package com.callebex.npserver.databridge.wrapper;

public class ConstraintcheckWrapper {
    public ConstraintcheckWrapper() {
         dbtablename = "";
         checktime=0;
    }
    /**数据库表名*/
    public String dbtablename;
    /**检查时机：0.变更时检查；1.提交时检查*/
    public int checktime;
    /**检查条件*/
    public String checkwheres;
    /**条件不成立，警告信息*/
    public String warnmessage;

}
