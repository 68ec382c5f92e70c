/*
 * Creates the master/detail toolbars and binds hotkeys that turn key presses into ActionEvents for
 * a listener, usually a master/detail model. setHotkey adds F9 to the query-only set. Every
 * binding goes through putHotkey, which stores the keystroke in the component's input map under
 * the command name and an action in its action map under the same name.
 */
package com.callebex.np.gui.mde;

import com.callebex.np.gui.control.CMdetoolbar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * 主从界面的工具条和热键
 */
public class MdeControlFactory {
	/**
	 * 总单工具条（含细单的新增细单、删除细单等按钮）
	 */
	public static CMdetoolbar createMdetoolbar(ActionListener listener) {
		return new CMdetoolbar(listener);
	}

	/**
	 * 细单窗口的工具条
	 */
	public static CMdetoolbar createMdedtltoolbar(ActionListener listener) {
		// Builds the same toolbar type as createMdetoolbar; the two differ only in name.
		return new CMdetoolbar(listener);
	}

	/**
	 * F8查询、F9保存、Ctrl+HOME第一行、Ctrl+END最后行
	 */
	public static void setHotkey(JComponent comp, ActionListener listener) {
		setQueryHotkey(comp, listener);
		putHotkey(comp, listener, KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, false), "保存");
	}

	/**
	 * 只查询的界面：F8查询、Ctrl+HOME第一行、Ctrl+END最后行
	 */
	public static void setQueryHotkey(JComponent comp, ActionListener listener) {
		putHotkey(comp, listener, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, false), "查询");
		putHotkey(comp, listener, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK, false), "第一行");
		putHotkey(comp, listener, KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK, false), "最后行");
	}

	static void putHotkey(final JComponent comp, final ActionListener listener, KeyStroke ks, final String command) {
		// WHEN_IN_FOCUSED_WINDOW makes the key work wherever the focus is inside the window;
		// binding the same keystroke again replaces the command.
		comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, command);
		comp.getActionMap().put(command, new AbstractAction(command) {
			public void actionPerformed(ActionEvent e) {
				// The forwarded event carries comp as its source and the command name as its
				// action command, so the listener can dispatch on the name alone.
				listener.actionPerformed(new ActionEvent(comp, ActionEvent.ACTION_PERFORMED, command));
			}
		});
	}
}
