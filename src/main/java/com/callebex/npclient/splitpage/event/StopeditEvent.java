/*
 * Defines the stop-edit event, which carries no parameters.
 */
package com.callebex.npclient.splitpage.event;

public class StopeditEvent extends CompEventDefine {

    public static final String eventname = "停止编辑";

    public StopeditEvent() {
        super(eventname);
    }

}
