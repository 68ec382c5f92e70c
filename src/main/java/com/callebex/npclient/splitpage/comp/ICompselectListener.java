package com.callebex.npclient.splitpage.comp;

/**
 * 用于选择一个元件
 */
public interface ICompselectListener {
    
    // 选择特定的元件
    public int selectComp(ISppaneComponent comp);
}
