/*
 * Label type of these controls: a JLabel whose constructors only pass their arguments through.
 */
package com.callebex.np.gui.control;

import javax.swing.JLabel;

public class CLabel extends JLabel {

	public CLabel() {
		super();
	}

	public CLabel(String text) {
		super(text);
	}

	public CLabel(javax.swing.Icon icon) {
		super(icon);
	}
}
