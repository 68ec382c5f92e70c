/*
 * Describes one logical table: a schema, a sourcetarget tag, an ordered list of member database
 * tables and TrancodeWrap entries. Ltranwrap treats the first member table as the master. Every
 * lookup scans dbtables in order and returns the first match.
 */
package com.callebex.npserver.databridge.wrapper;

import java.util.Vector;

public class Logictablewrap {

    public SchemaWrap schemawrap = new SchemaWrap();

    public String sourcetarget = "";

    public String logictablename = "";
    public Vector<Dbtablewrap> dbtables = new Vector<Dbtablewrap>();

    public Vector<TrancodeWrap> trancodes = new Vector<TrancodeWrap>();

    public Logictablewrap() {
    }

    /**
     * The comparison is case-sensitive, unlike getTable and getColumntype, so "orders" does not
     * match a member named "ORDERS".
     */
    public boolean isMembertable(String tablename){
        for (Dbtablewrap t:dbtables){
            if (tablename.equals(t.tablename))return true;
        }
        return false;
    }

    /**
     * 获得"表名.列名"对应的字段类型
     * @param tablenamecolname
     * @return
     */
    public String getColumntype(String tablenamecolname){
        // Splits at the last dot, so "S.ORDERS.ID" gives table "S.ORDERS" and column "ID". Input
        // without a dot makes substring(0,-1) throw. A table that is not a member yields null.
        int p = tablenamecolname.lastIndexOf(".");
        String tablename = tablenamecolname.substring(0,p);
        String colname = tablenamecolname.substring(p + 1);
        for (Dbtablewrap t:dbtables){
            if (tablename.equalsIgnoreCase(t.tablename)){
                return t.getColumntype(colname);
            }
        }
        return null;
    }

    /**
     * 按表名查找表，不区分大小写
     * @param tablename
     * @return
     */
    public Dbtablewrap getTable(String tablename){
        for (Dbtablewrap t:dbtables){
            if (tablename.equalsIgnoreCase(t.tablename))return t;
        }
        return null;
    }

    public String toString(){
        return "逻辑表:"+logictablename;
    }
}
