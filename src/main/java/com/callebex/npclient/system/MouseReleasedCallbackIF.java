/*
 * Single-method callback whose doReleasedCallback takes no arguments and returns nothing.
 */
package com.callebex.npclient.system;

/**
 * 鼠标释放时的回调接口
 */
public interface MouseReleasedCallbackIF
{
  public void doReleasedCallback();
}
