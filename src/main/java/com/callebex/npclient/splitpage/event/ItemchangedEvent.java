/*
 * Defines the item-changed event, with a numeric row parameter and string parameters for the
 * column name and the value. Its name is also the base of check_item_before and check_item_after
 * in Checkevent.
 */
package com.callebex.npclient.splitpage.event;

import com.callebex.npclient.splitpage.method.Numberparam;
import com.callebex.npclient.splitpage.method.Stringparam;

public class ItemchangedEvent extends CompEventDefine {

    public static final String eventname = "数据项已修改";

    public static final String param_row = "行";
    public static final String param_colname = "列名";
    public static final String param_value = "值";

    public ItemchangedEvent() {
        super(eventname);

        addParam(new Numberparam(param_row));
        addParam(new Stringparam(param_colname));
        addParam(new Stringparam(param_value));

    }

}
