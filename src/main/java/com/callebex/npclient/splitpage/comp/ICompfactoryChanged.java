package com.callebex.npclient.splitpage.comp;

/**
 * 当组件工厂发生变化时,通知原来已经创建的组件
 * 工厂的定义发生变化
 */
public interface ICompfactoryChanged {
    //　complist发生变化,修改名字,增加或者删除元件
    public void complistChanged();
}
