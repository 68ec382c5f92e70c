/*
 * Holds a target table name, empty by default, and the ordered list of column assignments that go
 * with it.
 */
package com.callebex.npserver.databridge.wrapper;

import java.util.Vector;

public class AftersaveWrap {
    public String tablename;
    public Vector<Columnassignwrap> columnassigns = new Vector<Columnassignwrap>();

    public AftersaveWrap() {
        tablename = "";
    }
}
