/*
 * Wraps a line-wrapping JTextArea in a scroll pane so it can sit on a form; callers get and set
 * its text and enabled state through the scroll pane.
 */
package com.callebex.np.gui.control;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Multi-line edit control of a form: a JTextArea in its scroll pane.
 */
public class CTextArea extends JScrollPane {
	JTextArea textarea = new JTextArea();

	public CTextArea() {
		textarea.setLineWrap(true);
		setViewportView(textarea);
	}

	public JTextArea getTextarea() {
		return textarea;
	}

	public String getText() {
		return textarea.getText();
	}

	public void setText(String text) {
		textarea.setText(text);
		// The caret goes back to the start, so a long text shows from the top.
		textarea.setCaretPosition(0);
	}

	public boolean isCanedit() {
		// Both the text area's editable flag and this pane's enabled flag must be true.
		return textarea.isEditable() && isEnabled();
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		textarea.setEnabled(enabled);
	}
}
