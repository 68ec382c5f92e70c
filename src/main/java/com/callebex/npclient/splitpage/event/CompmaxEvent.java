/*
 * Defines the component-maximized event, with one component-name parameter registered by the
 * constructor.
 */
package com.callebex.npclient.splitpage.event;

import com.callebex.npclient.splitpage.comp.CompnameParam;

public class CompmaxEvent extends CompEventDefine {

    public static final String EVENTNAME = "元件最大化";
    public static final String param_compname = "元件名";

    public CompmaxEvent() {
        super(EVENTNAME);

        addParam(new CompnameParam(param_compname));
    }

}
