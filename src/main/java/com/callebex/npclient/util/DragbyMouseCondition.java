/*
 * Lets a caller veto dragging toward one side; canDrag is asked on each drag event moving that
 * way.
 */
package com.callebex.npclient.util;

public interface DragbyMouseCondition {

	public abstract boolean canDrag();

}
