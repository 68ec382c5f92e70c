/*
 * The date field with the date-time pattern. Date-only input of ten characters is padded to
 * midnight by the shared formatter.
 */
package com.callebex.np.gui.control;

/**
 * Date-time field "yyyy-MM-dd HH:mm:ss".
 */
public class CDatetimeTextField extends CDateTextField {

	public CDatetimeTextField() {
		super("yyyy-MM-dd HH:mm:ss");
	}
}
