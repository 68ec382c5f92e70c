/*
 * Records the last mouse press on any registered component in one shared static field, for other
 * code to read.
 */
package com.callebex.np.util;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class UIEventManager {

	public static InputEvent lastinputevent;

	private static MouseTracker tracker = new MouseTracker();

	public static void addMouselistener(JComponent comp) {
		// Every component shares the same tracker, so the field always holds the most recent press
		// across all of them.
		comp.addMouseListener(tracker);
	}
	
	
	
	// 记录最后一次鼠标按下事件
	private static class MouseTracker extends MouseAdapter {
		
		
		@Override
		public void mousePressed(MouseEvent me) {
			lastinputevent = me;
		}
		
		
	}
}
