/*
 * Defines the set-wait-cursor event, which carries no parameters.
 */
package com.callebex.npclient.splitpage.event;

public class SetwaitcursorEvent extends CompEventDefine {

    public static final String eventname="设置等待光标";

    public SetwaitcursorEvent(){
        super(eventname);
    }

}
