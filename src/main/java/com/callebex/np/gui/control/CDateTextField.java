/*
 * A date text field whose formatter accepts an empty or zero date as the empty value and otherwise
 * parses the text strictly. It returns the text and not a Date. The package-private constructor
 * lets CDatetimeTextField reuse the same formatter with a longer pattern.
 */
package com.callebex.np.gui.control;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Date field "yyyy-MM-dd"; empty text is the empty value.
 */
public class CDateTextField extends CFormatTextField {

	public CDateTextField() {
		this("yyyy-MM-dd");
	}

	CDateTextField(String pattern) {
		super(new DateFormatter(pattern));
	}

	static class DateFormatter extends CFormatterbase {
		String pattern;

		DateFormatter(String pattern) {
			this.pattern = pattern;
		}

		public Object stringToValue(String text) throws ParseException {
			// Blank text, or text starting with the zero date, becomes "" instead of a parse
			// error.
			if (text == null || text.trim().length() == 0 || text.startsWith("0000-00-00"))
				return "";
			text = text.trim();
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			// Strict parsing rejects an impossible day such as 32 instead of rolling it into the
			// next month.
			f.setLenient(false);
			// a date alone is taken at midnight in a date-time field
			if (text.length() == 10 && pattern.length() > 10)
				text = text + " 00:00:00";
			// The parsed Date is discarded. Parsing only checks the text, which is returned as the
			// value, padded when the padding above applied.
			f.parse(text);
			return text;
		}
	}
}
