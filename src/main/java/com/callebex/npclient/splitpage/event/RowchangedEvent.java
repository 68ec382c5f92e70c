/*
 * Defines the current-row-changed event, which carries the new row and the previous row as two
 * numeric parameters, registered in that order.
 */
package com.callebex.npclient.splitpage.event;

import com.callebex.npclient.splitpage.method.Numberparam;

public class RowchangedEvent extends CompEventDefine {

    public static final String eventname = "当前行变化";

    public static final String param_row = "行";
    public static final String param_oldrow = "原来行";

    public RowchangedEvent() {
        super(eventname);

        addParam(new Numberparam(param_row));
        addParam(new Numberparam(param_oldrow));

    }

}
