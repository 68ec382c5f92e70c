/*
 * Committed text becomes upper case; null becomes the empty string.
 */
package com.callebex.np.gui.control;

import java.text.ParseException;

/**
 * Formatter of upper-case text.
 */
public class CUpperFormatter extends CFormatterbase {
	public Object stringToValue(String text) throws ParseException {
		return text == null ? "" : text.toUpperCase();
	}
}
