/*
 * Top-level container that holds the list of monitor server configurations, empty at construction.
 * toString returns a fixed label.
 */
package com.callebex.npserver.databridge.wrapper;

import java.util.Vector;

public class DatabridgeMonitorSvrsWrap {
    public Vector<DatabridgeMonitorSvrWrap> mservers;
    public DatabridgeMonitorSvrsWrap (){
        mservers=new Vector<DatabridgeMonitorSvrWrap>();
    }

    @Override
    public String toString() {
        return "数据桥监控服务器";
    }
}
