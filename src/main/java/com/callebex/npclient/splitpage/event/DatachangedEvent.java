/*
 * Defines the data-record-changed event, which has no parameters.
 */
package com.callebex.npclient.splitpage.event;

public class DatachangedEvent extends CompEventDefine {

    public static final String eventname = "数据记录已修改";

    public DatachangedEvent() {
        super(eventname);
    }

}
