/*
 * Declares the callback that Compbase.fireEvent invokes for each event; a non-zero return ends
 * delivery.
 */
package com.callebex.npclient.splitpage.comp;

import com.callebex.npclient.splitpage.event.CompEventDefine;

/**
 * 元件事件监听器
 * 用于分屏窗口与组件控制之间的通信
 * 
 *
 */
public interface IComplistener {
    public int compEvent(CompEventDefine event);
}
