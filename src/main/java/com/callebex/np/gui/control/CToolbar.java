/*
 * A JToolBar whose constructor turns floating off, keeping it docked.
 */
package com.callebex.np.gui.control;

import javax.swing.JToolBar;

/**
 * Toolbar of a screen (not floatable).
 */
public class CToolbar extends JToolBar {

	public CToolbar() {
		super();
		setFloatable(false);
	}
}
