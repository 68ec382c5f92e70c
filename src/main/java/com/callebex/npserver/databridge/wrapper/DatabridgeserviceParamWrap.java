package com.callebex.npserver.databridge.wrapper;

/**
 * 做为一个单独的类；因为要做为key和数据桥执行时原有值Map匹配分开；否则匹配的时候不好区分key
 */
public class DatabridgeserviceParamWrap {
    public String paramname;

    /**
     * An instance made with the no-arg constructor holds an empty name, not null.
     */
    public DatabridgeserviceParamWrap() {
        paramname = "";
    }

    public DatabridgeserviceParamWrap(String  paramname){
        this.paramname=paramname;
    }
}
