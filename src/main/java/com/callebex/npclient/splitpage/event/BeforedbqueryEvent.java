/*
 * Defines the event fired before a database query. The constructor registers two string
 * parameters, the query column and the query value, which callers set and read by those names.
 */
package com.callebex.npclient.splitpage.event;

import com.callebex.npclient.splitpage.method.CompmethodParam;

public class BeforedbqueryEvent extends CompEventDefine {

    public static final String eventname="数据库查询前";

    public static final String param_colname="查询列";
    public static final String param_value="查询值";

    public BeforedbqueryEvent(){
        super(eventname);

        CompmethodParam param=new CompmethodParam(param_colname,"字串");
        param.setDesc("表的列名，做为查询条件");
        addParam(param);

        param=new CompmethodParam(param_value,"字串");
        param.setDesc("列值，做为查询条件");
        addParam(param);
    }

}
