/*
 * Holds one inter-control rule definition and converts it to and from JSON with Gson. The string
 * constants list the allowed values of type, triggetime and selectresulttreate. A new instance
 * starts as a check that runs before save and reports an error when the query returns nothing.
 */
package com.callebex.np.rule.intercontrol;

import com.google.gson.Gson;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;

import java.util.Vector;

public class IntercontrolDef {
    public final static String TYPE_QUERYFILL="查询填写";
    public final static String TYPE_CHECK="查询检查";
    public final static String TYPE_EDITABLECOL="可编辑列";

    public final static String TRIGGETIME_BEFORESAVE="保存前";
    public final static String TRIGGETIME_ITEMCHANGED="修改后";
    public final static String TRIGGETIME_MODIFYSAVE="修改保存";

    public final static String RESULTTREATE_HADERROR="查询有返回报错";
    public final static String RESULTTREATE_HAVENOTRROR="查询无返回报错";
    public final static String RESULTTREATE_NOTCHECK="不检查结果";

    protected String name="";
    protected String type = TYPE_CHECK; //控制类别，值:查询填写,查询检查,可编辑列
    protected String triggetime=TRIGGETIME_BEFORESAVE; //触发时机，值:保存前,修改后,修改保存
    protected String selectsql="";//查询语句
    protected String selectresulttreate=RESULTTREATE_HAVENOTRROR; //查询结果处理，值:查询有返回报错,查询无返回报错,不检查结果
    protected String selectresulterrormessage=""; //查询返回报错的错误消息

    protected Vector<Columnassignwrap> fillcolumns = new Vector<Columnassignwrap>();//填写的列

    protected Vector<ExprValueInfo> checkexprs = new Vector<ExprValueInfo>();//数据校验,布尔表达式及错误返回值

    protected String uniquecols=""; //唯一约束，列名列表
    protected String uniqueerrormessage=""; //唯一约束数据重复时的错误消息
    protected String excludecols=""; //互斥约束，列名列表
    protected String excludeerrormessage=""; //互斥约束时的错误消息
    protected Vector<ExprValueInfo> editablecols = new Vector<ExprValueInfo>();//列可编辑布尔表达式

    protected Vector<ExprValueInfo> actioncommands = new Vector<ExprValueInfo>();//动作命令

    //计算列
    protected Vector<CalccolInfo> calccols = new Vector<CalccolInfo>();

    /**
     * Gson skips static fields, so the constants are not written; only the instance fields are,
     * including the nested vectors.
     */
    public String toJson(){
        return new Gson().toJson(this);
    }

    /**
     * Gson builds the object through the implicit no-argument constructor, so any field missing
     * from the JSON keeps the default set here.
     */
    public static IntercontrolDef create(String json){
        return new Gson().fromJson(json,IntercontrolDef.class);
    }


    public String getName() {
        return name;
    }
}
