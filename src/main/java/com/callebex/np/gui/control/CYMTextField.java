/*
 * Year-month text field that filters typed or pasted characters by caret position and writes each
 * accepted digit over the existing character instead of inserting it. Input that
 * CYMFormatter.dateFormat can parse is first reformatted through it. The caret then advances past
 * fixed separator positions.
 */
package com.callebex.np.gui.control;

import java.text.ParseException;
import java.util.Date;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;

public class CYMTextField extends CFormatTextField {

	public CYMTextField() {
		super(new CYMFormatter());
	}

	/**
	 * Passes text through unchanged, unlike the upper-case field.
	 */
	public void setText(String text) {
		super.setText(text);
	}

	public void replaceSelection(String content) {
		if (!canedit)
			return;
		// 转化输入值,再插入到document当中
		try {
			// A parsable value is reformatted into the formatter's form; on ParseException the
			// content is kept as given.
			Date date = CYMFormatter.dateFormat.parse(content);
			content = CYMFormatter.dateFormat.format(date);
		} catch (ParseException pe) {
			// not a complete year-month: use the input as typed
		}
		AbstractDocument doc = (AbstractDocument) getDocument();
		Caret currentCaret = getCaret();

		if (doc != null) {
			// Each character is checked against the caret position at that moment, since the caret
			// moves after every accepted digit.
			char[] lodString = content.toCharArray();
			for (int i = 0; i < lodString.length; i++) {
				char c = lodString[i];

				// get the Position
				int dot = Math.min(currentCaret.getDot(),
						currentCaret.getMark());
				// Non-digit characters are skipped without moving the caret.
				if (c != '-' && isDigit(c)) {
					// A rejected digit at position 0, 1, 5 or 6 breaks the loop and discards the
					// rest of the input; for example, after a '1' at position 5, position 6
					// accepts only 0, 1 or 2.
					if (dot == 0) {
						if (c != '1' && c != '2')
							break;
					} else if (dot == 1) {
						if (c != '0' && c != '1' && c != '9')
							break;
					} else if (dot == 5) {
						if (c != '0' && c != '1')
							break;
					} else if (dot == 6) {
						try {
							if (doc.getText(5, 1).equals("1"))
								if (c != '0' && c != '1' && c != '2')
									break;
						} catch (BadLocationException e) {
							e.printStackTrace();
						}
					}

					// overwrite the character at the caret
					StringBuffer sb = new StringBuffer();
					sb.append(c);
					try {
						// Replacing one character overwrites the character at dot rather than
						// inserting a new one.
						doc.replace(dot, 1, sb.toString(), null);
					} catch (BadLocationException e) {
					}
					// adjust the caret
					if (dot == 3 || dot == 6)
						currentCaret.setDot(dot + 2);
					else
						currentCaret.setDot(dot + 1);
				}
			}
		}
	}

	 /**
	  * Accepts ASCII digits only, unlike Character.isDigit.
	  */
	 static boolean isDigit(char c) {
		return (c >= '0' && c <= '9');
	}
}
