/*
 * Declares a callback that receives an event together with the component that raised it and
 * returns an int result.
 */
package com.callebex.npclient.splitpage.comp;

import com.callebex.npclient.splitpage.event.CompEventDefine;

/**
 * 元件管理器的事件监听器
 * 与分屏页面之间的通信接口
 */
public interface ICompmanagerListener {
    public int onEvent(ISppaneComponent component,CompEventDefine event);
}
