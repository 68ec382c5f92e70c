/*
 * Defines the tree-node-selected event, with a numeric primary-key parameter and string parameters
 * for the category code and the title. Checkevent builds its before and after names from this
 * event's name.
 */
package com.callebex.npclient.splitpage.event;

import com.callebex.npclient.splitpage.method.Numberparam;
import com.callebex.npclient.splitpage.method.Stringparam;

public class TreeselectEvent extends CompEventDefine {

    public static final String eventname = "树形控件结点被选择";

    public static final String param_pkid = "主键值";
    public static final String param_code = "分类编码";
    public static final String param_title = "标题";

    public TreeselectEvent() {
        super(eventname);

        addParam(new Numberparam(param_pkid));
        addParam(new Stringparam(param_code));
        addParam(new Stringparam(param_title));

    }

}
