/*
 * Defines the event fired after page initialization, which carries no parameters.
 */
package com.callebex.npclient.splitpage.event;

public class AfterpageinitEvent extends CompEventDefine {

    public static final String eventname="页面初始化后";

    public AfterpageinitEvent(){
        super(eventname);
    }

}
