/*
 * Defines the set-normal-cursor event, which carries no parameters.
 */
package com.callebex.npclient.splitpage.event;

public class SetdefaultcursorEvent extends CompEventDefine {

    public static final String eventname="设置普通光标";

    public SetdefaultcursorEvent(){
        super(eventname);
    }

}
