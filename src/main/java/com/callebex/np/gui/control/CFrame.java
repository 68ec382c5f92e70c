/*
 * A base frame that adds centring, a lazily created wait-cursor helper bound to the root pane, and
 * removal of the content pane's key bindings. Error, warn and info messages go to CMessageDialog
 * with this frame as owner. actionPerformed is an empty hook for subclasses.
 */
package com.callebex.np.gui.control;

import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * Base frame: wait cursor, message helpers, hotkeys of the content pane.
 */
public class CFrame extends JFrame implements ActionListener {
	protected SetcursorHelper cursorhelper = null;

	public CFrame() throws HeadlessException {
		super();
	}

	public CFrame(GraphicsConfiguration gc) {
		super(gc);
	}

	public CFrame(String title, GraphicsConfiguration gc) {
		super(title, gc);
	}

	public CFrame(String title) throws HeadlessException {
		super(title);
	}

	/**
	 * Centres the window on the screen.
	 */
	public void localCenter() {
		java.awt.Dimension screen = getToolkit().getScreenSize();
		// Uses the current window size, so it belongs after pack or setSize. Example: a 1920
		// screen and an 800 wide window give x 560.
		setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
	}

	public void setWaitcursor() {
		// The helper is created on the first wait cursor. A setDefaultcursor before that does
		// nothing.
		if (cursorhelper == null)
			cursorhelper = new SetcursorHelper(getRootPane());
		cursorhelper.setWaitcursor();
	}

	public void setDefaultcursor() {
		if (cursorhelper != null)
			cursorhelper.setDefaultcursor();
	}

	/**
	 * Drops the key bindings installed on the content pane.
	 */
	protected void uninstallHotkey() {
		// A content pane that is not a JComponent has no key maps and is left alone.
		if (!(getContentPane() instanceof JComponent))
			return;
		JComponent cp = (JComponent) getContentPane();
		int[] conds = { JComponent.WHEN_FOCUSED, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
				JComponent.WHEN_IN_FOCUSED_WINDOW };
		for (int c : conds) {
			InputMap im = cp.getInputMap(c);
			// All three input maps and the action map are emptied, so every binding on the pane
			// goes, not only those of subclasses.
			if (im != null)
				im.clear();
		}
		ActionMap am = cp.getActionMap();
		if (am != null)
			am.clear();
	}

	/**
	 * Commands sent to the frame; subclasses handle theirs.
	 */
	public void actionPerformed(ActionEvent e) {
	}

	public void errorMessage(String title, String msg) {
		CMessageDialog.errorMessage(this, title, msg);
	}

	public void warnMessage(String title, String msg) {
		CMessageDialog.warnMessage(this, title, msg);
	}

	public void infoMessage(String title, String msg) {
		CMessageDialog.infoMessage(this, title, msg);
	}
}
