/*
 * A DefaultFormatter whose value is the raw text, with a null value shown as "", plus a canedit
 * flag pushed in by CFormatTextField.setCanedit.
 */
package com.callebex.np.gui.control;

import java.text.ParseException;

import javax.swing.text.DefaultFormatter;

/**
 * Base of the formatters of CFormatTextField. The value is the text itself (a String); canedit
 * follows the field's setCanedit, so subclasses' document filters can refuse input.
 */
public class CFormatterbase extends DefaultFormatter {
	protected boolean canedit = true;

	public CFormatterbase() {
		// Insert mode. The value changes only on an explicit commit, which is where
		// CFormatTextField compares the old and new text.
		setOverwriteMode(false);
		setCommitsOnValidEdit(false);
	}

	public Object stringToValue(String text) throws ParseException {
		return text == null ? "" : text;
	}

	public String valueToString(Object value) throws ParseException {
		return value == null ? "" : value.toString();
	}

	public boolean isCanedit() {
		return canedit;
	}

	public void setCanedit(boolean canedit) {
		this.canedit = canedit;
	}
}
