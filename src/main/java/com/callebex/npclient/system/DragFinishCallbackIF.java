/*
 * Single-method callback that implementers use to act once dragging a dialog ends.
 */
package com.callebex.npclient.system;

/**
 * 拖动对话框后的回调
 */
public interface DragFinishCallbackIF {
    public void doCallbackAfterDrag();
}
