/*
 * Defines the component-minimized event, whose constructor registers one component-name parameter
 * under param_compname.
 */
package com.callebex.npclient.splitpage.event;

import com.callebex.npclient.splitpage.comp.CompnameParam;

public class CompminEvent extends CompEventDefine {

    public static final String EVENTNAME="元件最小化";

    public static final String param_compname = "元件名";  //名称

    public CompminEvent(){
        super(EVENTNAME);

        addParam(new CompnameParam(param_compname));
    }

}
