/*
 * Defines the open-help-window command event. Like the item events, it registers a numeric row
 * parameter and string parameters for the column name and the value, and Checkevent.baseevent
 * includes its name.
 */
package com.callebex.npclient.splitpage.event;

import com.callebex.npclient.splitpage.method.Numberparam;
import com.callebex.npclient.splitpage.method.Stringparam;

public class ShowhelpEvent extends CompEventDefine {

    public static final String eventname = "命令:打开帮助窗口";

    public static final String param_row = "行";
    public static final String param_colname = "列名";
    public static final String param_value = "值";

    public ShowhelpEvent() {
        super(eventname);

        addParam(new Numberparam(param_row));
        addParam(new Stringparam(param_colname));
        addParam(new Stringparam(param_value));

    }

}
