/*
 * Contract for the component manager behind one edit page. It covers name lookup, event
 * broadcasting, save triggering, cursor and modified state, and event-to-method wiring.
 */
package com.callebex.npclient.splitpage.comp;

import com.callebex.npclient.splitpage.event.CompEventDefine;
import com.callebex.npclient.splitpage.method.CompmethodDefine;

//编辑界面上元件管理
public interface ISpCompmanager {
    //获得某个名字的元件
    public ISppaneComponent getComp(String compname);

    //根据事件通知本页上所有元件
    public int fireCommandEvent(CompEventDefine event,String oriCompname);

    /**
     * Fires an event from one given component object, whereas fireCommandEvent reaches every
     * component on the page and identifies the source only by name.
     */
    public int fireCompEvent(ISppaneComponent comp, CompEventDefine event);

    //执行所有本页面元件的提交数据的事件
    public int fireSaveevent();

    //设置等待状态
    public void setWaitcursor();

    //设置默认光标
    public void setDefaultcursor();

    //设置编辑修改模式
    public void setEditmodified(boolean ismodified);

    //将一个编辑元件的某个事件，通知另外一个元件
    public void installCompeventListener(
        String list_comp_name,
        String event_id,
        CompmethodDefine method);

    //获得页面的名称
    public String getPagename();

    /**
     * Binds a command string to a method definition for this page.
     */
    public void registryCommandmethod(String cmd,CompmethodDefine cmpdef);

}
