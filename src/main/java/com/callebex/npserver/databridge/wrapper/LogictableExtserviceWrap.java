/*
 * Describes an extension service for a logical table: the class to load, a service name, parameter
 * column assignments and extra column names. Instances round-trip through Gson JSON via create and
 * toGson, and createService turns classname into a live LogictableExtserviceIF.
 */
package com.callebex.npserver.databridge.wrapper;

import com.google.gson.Gson;
import com.callebex.npserver.databridge.service.LogictableExtserviceIF;

import java.util.Vector;

public class LogictableExtserviceWrap {

    public String logictablename="";

    public String classname = "";

    public String servicename = "";

    public Vector<Columnassignwrap> params = new Vector<Columnassignwrap>();

    public String[] extcolnames = null;

    public LogictableExtserviceWrap() {
    }

    /** 按classname创建扩展处理Service，该类必须实现LogictableExtserviceIF
     * @return
     * @throws Exception
     */
    public LogictableExtserviceIF createService() throws Exception {
        // classname must be a fully qualified class name that can be loaded here, and newInstance
        // needs an accessible no-argument constructor. The interface test runs only after the
        // object has been built.
        Class extcls = Class.forName(classname);
        Object obj = extcls.newInstance();
        if (! LogictableExtserviceIF.class.isInstance(obj)){
            throw new Exception("类必须实现接口LogictableExtserviceIF");
        }
        return (LogictableExtserviceIF) obj;
    }

    public static LogictableExtserviceWrap create(String gson){
        Gson gs = new Gson();
        return gs.fromJson(gson,LogictableExtserviceWrap.class);
    }

    public String toGson(){
        Gson gs = new Gson();
        return gs.toJson(this);
    }
}
