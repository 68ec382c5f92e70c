/*
 * Panel type of these controls: a JPanel whose constructors only pass their arguments through.
 */
package com.callebex.np.gui.control;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class CPanel extends JPanel {

	public CPanel() {
		super();
	}

	public CPanel(LayoutManager layout) {
		super(layout);
	}
}
