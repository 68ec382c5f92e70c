/*
 * Defines the component-title-changed event, which carries no parameters.
 */
package com.callebex.npclient.splitpage.event;

public class ComptitlechangeEvent extends CompEventDefine {

    public static final String eventname = "元件标题变化";

    public ComptitlechangeEvent() {
        super(eventname);
    }

}
