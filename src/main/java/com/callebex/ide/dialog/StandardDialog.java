/*
 * Adds screen centering on the preferred size to JIDE's StandardDialog, while keeping its Frame
 * and Dialog owner constructors.
 */
package com.callebex.ide.dialog;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;

/**
 * The JIDE StandardDialog (com.jidesoft.dialog) with the project's localCenter().
 */
public abstract class StandardDialog extends com.jidesoft.dialog.StandardDialog {

	public StandardDialog(Frame owner, String title, boolean modal) throws HeadlessException {
		super(owner, title, modal);
	}

	public StandardDialog(Dialog owner, String title, boolean modal) throws HeadlessException {
		super(owner, title, modal);
	}

	/**
	 * Centers the dialog on the screen by its preferred size. For a 1920x1080 screen and a 300x60
	 * dialog, the location is (810, 510).
	 */
	public void localCenter() {
		Dimension win = Toolkit.getDefaultToolkit().getScreenSize();
		// The preferred size is used, not the current size, so centering works even before the
		// dialog is packed. A dialog larger than the screen gets a negative location.
		Dimension dialog = getPreferredSize();
		setLocation((int) ((win.getWidth() - dialog.getWidth()) / 2.0),
				(int) ((win.getHeight() - dialog.getHeight()) / 2.0));
	}
}
