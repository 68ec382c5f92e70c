/*
 * Links a logical transformation name to a DatabridgeexecNode and forwards databridge usage checks
 * and renames to that node. subexecnode must be set before isUse or bridgeRename is called.
 */
package com.callebex.npserver.databridge.wrapper;

public class Ltran2databridge {

    public String ltranname;
    public DatabridgeexecNode subexecnode;

    public String toString(){
        return "逻辑转换："+ltranname;
    }

    /** 数据桥是否被使用
     * @param databridgename
     * @return
     */
    public boolean isUse(String databridgename){
        if (subexecnode.isUse(databridgename))return true;
        return false;
    }

    public void bridgeRename(String oldname,String newname){
        subexecnode.bridgeRename(oldname,newname);
    }
}
