/*
 * Describes a service attached to a bridge: its name, description, function and class names, and
 * parameter list. The constructor sets all of them to empty values, so none is null afterwards.
 */
package com.callebex.npserver.databridge.wrapper;

import java.util.Vector;

public class DatabridgeServiceWrap {
    /**服务名*/
    public String servicename ;
    /**服务描述*/
    public String desc ;
    public String functionname ;
    public String classname ;
    /**参数；其中paramname为key*/
    public Vector<DatabridgeserviceParamWrap> params ;

    public DatabridgeServiceWrap() {
        servicename = "";
         desc="";
         functionname="";
         classname="";
         params=new Vector<DatabridgeserviceParamWrap>();
    }


}
