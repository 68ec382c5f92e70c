/*
 * A formatted text field that keeps its value as text and reports changes to one
 * CFormatTextFieldListener. Committed edits, through commitEdit or the input verifier on leaving,
 * call onchanged only when the value text changed. For a field the listener treats as a hov,
 * typing calls invokeHov, Enter calls confirmHov and Escape calls cancelHov. Each gets the trimmed
 * text and originalvalue. settingvalue silences the document listener while the program itself
 * changes the text.
 */
package com.callebex.np.gui.control;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.ParseException;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Text field whose value is a String checked by a formatter (CPlainFormatter, CNumberFormatter...).
 * A committed change is reported to the change listener; a hov field reports typing (invokeHov),
 * Enter (confirmHov) and Escape (cancelHov).
 */
public class CFormatTextField extends JFormattedTextField {
	/**
	 * false: the user cannot change the text (subclasses check it in replaceSelection).
	 */
	protected boolean canedit = true;
	protected CFormatTextFieldListener changelistener = null;
	/**
	 * The value when the field got the focus or was last set, given to the hov calls.
	 */
	protected String originalvalue = "";
	/**
	 * True only while setValue or setText runs, so text set by code never reaches invokeHov.
	 */
	private boolean settingvalue = false;

	public CFormatTextField(AbstractFormatter formatter) {
		super(formatter);
		// On focus loss, JFormattedTextField commits valid text and reverts invalid text. The
		// Verifier below first refuses to let the focus leave on invalid text.
		setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
		setInputVerifier(new Verifier());
		getDocument().addDocumentListener(new HovDocListener());
		addKeyListener(new HovKeyListener());
		// The value at focus gain becomes originalvalue, the "before" value the hov calls compare
		// against.
		addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(java.awt.event.FocusEvent e) {
				originalvalue = getValuetext();
			}
		});
	}

	public boolean isCanedit() {
		return canedit;
	}

	/**
	 * The flag is copied into a CFormatterbase formatter as well, and setEditable follows it.
	 */
	public void setCanedit(boolean canedit) {
		this.canedit = canedit;
		if (getFormatter() instanceof CFormatterbase)
			((CFormatterbase) getFormatter()).setCanedit(canedit);
		setEditable(canedit);
	}

	/**
	 * Whether Enter/Tab traversal may stop on this field.
	 */
	public boolean isKeyfocusable() {
		return isFocusable() && isEnabled() && isVisible();
	}

	public void setChangelistener(CFormatTextFieldListener l) {
		this.changelistener = l;
	}

	public void addDoclistener(DocumentListener l) {
		getDocument().addDocumentListener(l);
	}

	public void replaceSelection(String content) {
		if (!canedit)
			return;
		super.replaceSelection(content);
	}

	public void setValue(Object value) {
		settingvalue = true;
		try {
			// null is stored as "", so getValuetext never meets null from this path. originalvalue
			// is reset so a later hov sees the new value as the starting point.
			super.setValue(value == null ? "" : value);
			originalvalue = getValuetext();
		} finally {
			settingvalue = false;
		}
	}

	public void setText(String t) {
		settingvalue = true;
		try {
			super.setText(t);
		} finally {
			settingvalue = false;
		}
	}

	/**
	 * Commits the text and tells the change listener when the value changed.
	 */
	public void commitEdit() throws ParseException {
		// Compares the value text before and after the commit. Example: value "12" with text "12"
		// commits but calls nothing; text "13" calls onchanged(this, "13", "12"). A ParseException
		// leaves before the listener is called.
		String old = getValuetext();
		super.commitEdit();
		String now = getValuetext();
		if (!now.equals(old) && changelistener != null)
			changelistener.onchanged(this, now, old);
	}

	private String getValuetext() {
		Object v = getValue();
		return v == null ? "" : v.toString();
	}

	/**
	 * Commits on leaving the field; a text the formatter refuses keeps the focus.
	 */
	class Verifier extends InputVerifier {
		/**
		 * Returning false makes Swing keep the focus in the field, so refused text must be
		 * corrected before leaving.
		 */
		public boolean verify(JComponent input) {
			try {
				commitEdit();
				return true;
			} catch (ParseException e) {
				return false;
			}
		}
	}

	class HovDocListener implements DocumentListener {
		void changed() {
			// Only user typing in the focused field triggers a hov. Programmatic changes and
			// changes while another component has the focus are ignored.
			if (settingvalue || changelistener == null || !isFocusOwner())
				return;
			String name = getName();
			if (changelistener.isHov(name))
				changelistener.invokeHov(name, getText().trim(), originalvalue);
		}

		public void insertUpdate(DocumentEvent e) {
			changed();
		}

		public void removeUpdate(DocumentEvent e) {
			changed();
		}

		/**
		 * Attribute changes carry no new text and are ignored.
		 */
		public void changedUpdate(DocumentEvent e) {
		}
	}

	class HovKeyListener extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			if (changelistener == null || !changelistener.isHov(getName()))
				return;
			String name = getName();
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				// When confirmHov returns false, the key is consumed so Enter goes no further.
				if (!changelistener.confirmHov(name, getText().trim(), originalvalue))
					e.consume();
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				changelistener.cancelHov(name, getText().trim(), originalvalue);
			}
		}
	}

	public void freeMemory() {
		// After this, every listener path sees null and does nothing.
		changelistener = null;
	}
}
