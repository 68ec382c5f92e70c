/*
 * A CFormlayout with 2-pixel gaps that can also carry a fixed preferred size; isUseformUI is true
 * once one is set.
 */
package com.callebex.np.gui.control;

import java.awt.Dimension;

/**
 * Layout of a DesignableContainer: the form layout, with a fixed preferred size once one is set
 * (a designed form).
 */
public class CDialogUIManager extends CFormlayout {
	Dimension preferredsize = null;

	public CDialogUIManager() {
		super(2, 2);
	}

	public boolean isUseformUI() {
		return preferredsize != null;
	}

	/**
	 * The inherited preferredLayoutSize does not read this field, and this returns null until
	 * setPreferredSize is called.
	 */
	public Dimension getPreferredSize() {
		return preferredsize;
	}

	public void setPreferredSize(Dimension preferredsize) {
		this.preferredsize = preferredsize;
	}
}
