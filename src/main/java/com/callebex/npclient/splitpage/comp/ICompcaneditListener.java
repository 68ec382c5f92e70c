/*
 * Declares one callback that is asked by item name before that item is edited.
 */
package com.callebex.npclient.splitpage.comp;

public interface ICompcaneditListener {
    
    /**
     * 编辑项目之前,检查是否能编辑
     * 返回值为0则可以编辑该项目,否则不能被编辑
     */
    public int beforeEdititem(String itemname);
}
