/*
 * Sets a cursor on a container and every component below it, recording each child's earlier cursor
 * so setDefaultcursor can restore it. Components whose class name contains "SplitPane" are skipped
 * along with their children.
 */
package com.callebex.np.gui.control;

import java.awt.Component;
import java.awt.Cursor;
import java.util.HashMap;

import javax.swing.JComponent;

import org.apache.log4j.Category;

/**
 * 该类主要用于设置一个控件的光标，
 * 简单费时的做法： 则该控件+其下面所有的子控件一并处理光标
 *
 */
public class SetcursorHelper{
	JComponent container;
	Category logger = Category.getInstance(SetcursorHelper.class);
	public SetcursorHelper(JComponent container) {
		super();
		this.container = container;
	}
	
	HashMap<Component, Cursor> cursorMap = new HashMap<Component, Cursor>();
	
	public void setWaitcursor() {
		Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		container.setCursor(cursor);
		applyCursor(container, cursor);
	}
	
	public void setDefaultcursor() {
		// The container itself gets the default cursor, not its earlier one; only children are
		// restored from the map.
		container.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		for (Component component : cursorMap.keySet()) {
			component.setCursor(cursorMap.get(component));
		}
		cursorMap.clear();
	}
	
	public void setCursor(Cursor cursor) {
		container.setCursor(cursor);
		applyCursor(container, cursor);
	}
	
	/**
	 * Only children whose cursor differs by reference are recorded and changed, so a second
	 * setWaitcursor keeps the first recorded cursors.
	 */
	void applyCursor(JComponent container, Cursor cursor) {
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component component = container.getComponent(i);
			if (component.getClass().getName().contains("SplitPane")) {
				continue;
			}
			//记录原光标后设置新光标
			if (component.getCursor() != cursor) {
				cursorMap.put(component, component.getCursor());
				component.setCursor(cursor);
			}
			if (component instanceof JComponent) {
				applyCursor((JComponent)component, cursor);
			}
		}
	}
	
	/**
	 * After this the helper must not be used, as container and cursorMap are null.
	 */
	public void freeMemory() {
		container = null;
		cursorMap.clear();
		cursorMap = null;
	}
}
