package com.callebex.np.gui.control;

/**
 * Events of a CFormatTextField (see setChangelistener). editorname is the field's name.
 */
public interface CFormatTextFieldListener {
	/**
	 * Whether the field is backed by a hov: then typing calls invokeHov.
	 */
	public boolean isHov(String editorname);

	/**
	 * Text typed in a hov field; originalval is the value before the edit.
	 */
	public void invokeHov(String editorname, String val, String originalval);

	/**
	 * Enter in a hov field; false keeps the edit open.
	 */
	public boolean confirmHov(String editorname, String val, String originalval);

	/**
	 * Escape in a hov field.
	 */
	public void cancelHov(String editorname, String val, String originalval);

	/**
	 * The committed value changed.
	 */
	public void onchanged(CFormatTextField field, String newvalue, String oldvalue);
}
