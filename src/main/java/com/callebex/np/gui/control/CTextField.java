/*
 * A JTextField with the two column-count constructors and nothing added.
 */
package com.callebex.np.gui.control;

import javax.swing.JTextField;

public class CTextField extends JTextField {

	public CTextField(int columns) {
		super(columns);
	}

	public CTextField(String text, int columns) {
		super(text, columns);
	}
}
