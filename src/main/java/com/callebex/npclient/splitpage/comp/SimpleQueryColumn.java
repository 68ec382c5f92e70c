/*
 * Query column that adds a comparison operator, "=" by default, to the inherited QueryColumn.
 */
package com.callebex.npclient.splitpage.comp;

import com.callebex.npclient.splitpage.pane.QueryColumn;

public class SimpleQueryColumn extends QueryColumn {
    private String op="=";

    public SimpleQueryColumn() {
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }
}
