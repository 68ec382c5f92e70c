/*
 * Defines the query command event, which takes no parameters.
 */
package com.callebex.npclient.splitpage.event;

public class QueryEvent extends CompEventDefine {

    public static final String eventname = "命令:查询";

    public QueryEvent() {
        super(eventname);
    }
}
