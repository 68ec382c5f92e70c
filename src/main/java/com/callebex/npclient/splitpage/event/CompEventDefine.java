/*
 * Base of every event definition here. An event is a name plus an ordered list of named
 * parameters: subclasses register the parameters, and callers then fill and read them by name.
 */
package com.callebex.npclient.splitpage.event;

import com.callebex.npclient.splitpage.method.CompmethodParam;

import java.util.Vector;

/**
 * 定义发生事件
 */
public class CompEventDefine {

    String eventName;
    Vector<CompmethodParam> params=new Vector<CompmethodParam>();

    public CompEventDefine(String eventname) {
        this.eventName=eventname;
    }

    public String getEventname() {
        return eventName;
    }

    public void setEventname(String eventname) {
        this.eventName = eventname;
    }

    public Vector<CompmethodParam> getParams() {
        return params;
    }

    public void setParams(Vector<CompmethodParam> params) {
        this.params = params;
    }

    public void addParam(CompmethodParam param){
        params.add(param);
    }

    /**
     * Sets the value of the first parameter whose name matches. If no name matches, it only prints
     * a message to standard error and changes nothing.
     */
    public void setParamvalue(String paramname,String value){
        for(CompmethodParam param:params){
            if(param.getParamname().equals(paramname)){
                param.setValue(value);
                return;
            }
        }
        System.err.println("事件"+eventName+"找不到参数"+paramname);
    }

    /**
     * Returns the value of the first parameter with that name. If none matches, it prints a
     * message to standard error and returns null.
     */
    public String getParamvalue(String paramname){
        for(CompmethodParam param:params){
            if(param.getParamname().equals(paramname))
                return param.getValue();
        }
        System.err.println("事件"+eventName+"找不到参数"+paramname);
        return null;
    }

}
