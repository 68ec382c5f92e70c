/*
 * A JButton subclass that takes only its label text, so the library's screens share one button
 * type.
 */
package com.callebex.np.gui.control;

import javax.swing.JButton;

public class CButton extends JButton {

	public CButton(String text) {
		super(text);
	}
}
