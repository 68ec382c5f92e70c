/*
 * Text field that upper-cases text both when it is set in code and when it is typed or pasted.
 */
package com.callebex.np.gui.control;

public class CUpperTextField extends CFormatTextField {

	public CUpperTextField() {
		super(new CUpperFormatter());
	}

	public void setText(String text) {
		// A null argument is ignored and leaves the current text as it was.
		if (text != null) {
			super.setText(text.toUpperCase());
		}
	}

	public void replaceSelection(String content) {
		if (!canedit)
			return;
		if (content != null)
			content = content.toUpperCase();
		super.replaceSelection(content);
	}
}
