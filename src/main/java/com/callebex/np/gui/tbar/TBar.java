/*
 * A plain JPanel with the default constructor; it adds no behaviour of its own.
 */
package com.callebex.np.gui.tbar;

import javax.swing.JPanel;

/**
 * Title bar of a launcher panel (subclasses lay out their title and buttons).
 */
public class TBar extends JPanel {

	public TBar() {
		super();
	}
}
