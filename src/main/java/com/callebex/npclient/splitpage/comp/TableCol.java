/*
 * Pairs a column name with its display width.
 */
package com.callebex.npclient.splitpage.comp;

public class TableCol {
    public String colname;
    public int width;//显示宽度

    public TableCol() {
    }
}
