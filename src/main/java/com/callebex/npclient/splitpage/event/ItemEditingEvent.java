/*
 * Defines the item-being-edited event. The constructor registers three parameters in order: the
 * row as a number, then the column name and the value as strings.
 */
package com.callebex.npclient.splitpage.event;

import com.callebex.npclient.splitpage.method.Numberparam;
import com.callebex.npclient.splitpage.method.Stringparam;

public class ItemEditingEvent extends CompEventDefine {

    public static final String eventname = "数据项正在编辑";

    public static final String param_row = "行";
    public static final String param_colname = "列名";
    public static final String param_value = "值";

    public ItemEditingEvent() {
        super(eventname);

        addParam(new Numberparam(param_row));
        addParam(new Stringparam(param_colname));
        addParam(new Stringparam(param_value));

    }

}
