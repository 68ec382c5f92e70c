/*
 * Text field using CTimeOnlyFormatter that feeds typed or pasted input into the document one digit
 * at a time at the caret, so the HH:mm:ss layout keeps its shape.
 */
package com.callebex.bgtask.ui;

import com.callebex.np.gui.control.CFormatTextField;

import java.text.ParseException;
import java.util.Date;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;

public class CTimeOnlyTextField extends CFormatTextField {
	public CTimeOnlyTextField() {
		super(new CTimeOnlyFormatter());
	}

	public CTimeOnlyTextField(boolean checkText) {
		super(new CTimeOnlyFormatter(checkText));
	}

	public void setText(String text) {
		super.setText(text);
	}

	public void replaceSelection(String content) {
		try {
			// A full yyyy-MM-dd HH:mm:ss string is normalised through the shared pattern; any
			// other content is kept as given.
			Date date = CTimeOnlyFormatter.dateFormat.parse(content);
			content = CTimeOnlyFormatter.dateFormat.format(date);
		} catch (ParseException e) {
		}
		AbstractDocument document = (AbstractDocument) getDocument();
		Caret caret = getCaret();
		if (document != null) {

			char[] chars = content.toCharArray();
			for (int counter = 0; counter < chars.length; counter++) {
				char aChar = chars[counter];

			
				// Writing starts at the start of any selection; colons and other non-digit
				// characters are skipped.
				int offset = Math.min(caret.getDot(), caret.getMark());
				if (aChar == ':') {
						continue;
					}
				if (isDigit(aChar)) {
					// overwrite one character at a time
					int length = 1;
					StringBuffer sb = new StringBuffer();
					sb.append(aChar);
					// A failed replacement is ignored and the caret still moves on.
					try {
						document.replace(offset, length, sb.toString(), null);
					} catch (BadLocationException ble) {
					}
					// After the second hour or minute digit is written at 1 or 4, the caret jumps
					// two places over the colon, so writing at 1 moves it to 3.
					if (offset == 1 || offset == 4) {
						caret.setDot(offset + 2);
					} else {
						caret.setDot(offset + 1);
					}
				}
			}
		}
	}
	static boolean isDigit(char ch) {
		if(ch >= '0' && ch <= '9'){
			return true;
		}
		else return false;
	}
}
