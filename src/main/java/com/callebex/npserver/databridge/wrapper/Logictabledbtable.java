/*
 * Result entry pairing a logical table with one member database table, or with null for the whole
 * logical table, plus its sourcetarget tag.
 */
package com.callebex.npserver.databridge.wrapper;

/** 返回逻辑表表定义关系
 */
public class Logictabledbtable {

    public Logictablewrap logictable;
    public Dbtablewrap dbtable;

    public String sourcetarget = "";

    public Logictabledbtable(String sourcetarget,Logictablewrap logictable,Dbtablewrap dbtable) {
        this.sourcetarget = sourcetarget;
        this.logictable = logictable;
        this.dbtable = dbtable;
    }
}
