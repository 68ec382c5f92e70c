package com.callebex.npserver.databridge.wrapper;

import java.util.Vector;

/**
 * 包装数据桥方案节点
 */
public class DatabridgeexecNode{
  /**
   *数据桥名
   */
  public String databridgename;
  /**
   * Nested transfers that may refer to further bridges; isUse and bridgeRename walk them
   * recursively.
   */
  public Vector<Ltran2databridge> ltran2databridges=new Vector<Ltran2databridge>();

  public String toString(){
    return "数据桥:"+this.databridgename;
  }

    /**
     * 判断自己是否使用了指定的数据桥名
     * @param databridgename String
     * @return boolean
     */
  public boolean isUse(String databridgename){
     // The node's own name is checked first and must be non-null. The nested transfers are
     // searched only when it does not match.
     if (this.databridgename.equals(databridgename)) {
       return true;
     }

     for (Ltran2databridge nd:ltran2databridges) {
       if (nd.isUse(databridgename))
           return true;
     }
     return false;
   }

    /**
     * 处理数据桥改名
     * @param fromname String
     * @param toname String
     */
   public void bridgeRename(String fromname,String toname){
       // This node's own name and those of its nested transfers are renamed.
       if (this.databridgename.equals(fromname)) {
           this.databridgename=toname;
       }

       for (Ltran2databridge nd:ltran2databridges) {
           nd.bridgeRename(fromname,toname);
       }
   }
}
