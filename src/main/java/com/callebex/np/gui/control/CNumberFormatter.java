/*
 * Turns typed numbers into a plain string value: commas are stripped, BigDecimal checks the text,
 * and only surplus decimals are rounded half-up to scale.
 */
package com.callebex.np.gui.control;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;

/**
 * Formatter of a decimal number. Commas are dropped; empty text is the empty value; with a scale
 * above 0 the number is rounded to that many decimals (0: as typed).
 */
public class CNumberFormatter extends CFormatterbase {
	/**
	 * A value of 0 or less turns rounding off.
	 */
	int scale = 0;

	public CNumberFormatter(int scale) {
		this.scale = scale;
	}

	public Object stringToValue(String text) throws ParseException {
		if (text == null)
			return "";
		text = text.replaceAll(",", "").trim();
		if (text.length() == 0)
			return "";
		try {
			BigDecimal dec = new BigDecimal(text);
			// Only too many decimals are rounded: with scale 2, 1,234.567 becomes 1234.57, while
			// 1.5 stays 1.5.
			if (scale > 0 && dec.scale() > scale)
				return dec.setScale(scale, RoundingMode.HALF_UP).toPlainString();
			// The result is the cleaned text, not a BigDecimal.
			return text;
		} catch (NumberFormatException e) {
			// Any text BigDecimal rejects becomes a ParseException at offset 0.
			throw new ParseException("请输入数字", 0);
		}
	}
}
