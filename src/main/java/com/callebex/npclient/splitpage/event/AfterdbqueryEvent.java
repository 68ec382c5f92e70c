/*
 * Defines the event fired after a database query. The constructor registers two string parameters,
 * the query column name and the query value, that together form the query condition.
 */
package com.callebex.npclient.splitpage.event;

import com.callebex.npclient.splitpage.method.CompmethodParam;

public class AfterdbqueryEvent extends CompEventDefine {

    public static final String eventname="数据库查询后";

    public static final String param_colname="查询列";
    public static final String param_value="查询值";

    public AfterdbqueryEvent(){
        super(eventname);

        CompmethodParam param=new CompmethodParam(param_colname,"字串");
        param.setDesc("表的列名，做为查询条件");
        addParam(param);

        param=new CompmethodParam(param_value,"字串");
        param.setDesc("列值，做为查询条件");
        addParam(param);
    }

}
