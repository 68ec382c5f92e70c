/*
 * Converts between year-month text and stored values: empty input or text beginning with the
 * placeholder becomes "", any other text must parse as yyyy-MM, and the text itself, not a Date,
 * is returned.
 */
package com.callebex.np.gui.control;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Formatter of a year-month "yyyy-MM". The empty value shows as "0000-00", a fixed-width text
 * that CYMTextField overwrites digit by digit.
 */
public class CYMFormatter extends CFormatterbase {
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
	static final String EMPTY = "0000-00";

	static {
		// Non-lenient parsing rejects, for example, a month of 13 instead of rolling it into the
		// next year.
		dateFormat.setLenient(false);
	}

	public Object stringToValue(String text) throws ParseException {
		if (text == null || text.length() == 0 || text.startsWith(EMPTY))
			return "";
		// The parse result is discarded; the call only raises ParseException for text that does
		// not fit the pattern.
		dateFormat.parse(text);
		return text;
	}

	public String valueToString(Object value) throws ParseException {
		if (value == null || value.toString().length() == 0)
			return EMPTY;
		return value.toString();
	}
}
