/*
 * Defines the record-status-changed event, with one numeric row parameter.
 */
package com.callebex.npclient.splitpage.event;

import com.callebex.npclient.splitpage.method.Numberparam;

public class RowdbstatuschangedEvent extends CompEventDefine {

    public static final String eventname = "记录状态变化";

    public static final String param_row = "行";

    public RowdbstatuschangedEvent() {
        super(eventname);

        addParam(new Numberparam(param_row));

    }

    public RowdbstatuschangedEvent(int row) {
        super(eventname);

        addParam(new Numberparam(param_row));

        // This must run after addParam, because setParamvalue only finds parameters that are
        // already registered. For example, row 5 is stored as the string "5".
        this.setParamvalue(param_row, String.valueOf(row));

    }

}
