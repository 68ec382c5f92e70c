/*
 * Only one control is built here: a CStetoolbar created for the given model.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.CStetoolbar;

/**
 * Builds the standard controls of a ste.
 */
public class SteControlFactory {
	/**
	 * The ste toolbar whose commands go to the model.
	 */
	public static CStetoolbar createStetoolbar(CSteModel model) {
		return new CStetoolbar(model);
	}
}
