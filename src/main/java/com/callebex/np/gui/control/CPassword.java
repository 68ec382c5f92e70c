/*
 * Password field type of these controls; its constructors only call JPasswordField's.
 */
package com.callebex.np.gui.control;

import javax.swing.JPasswordField;

public class CPassword extends JPasswordField {

	public CPassword() {
		super();
	}

	public CPassword(int columns) {
		super(columns);
	}
}
