/*
 * A check box whose value is the string "1" when checked and "0" otherwise, so it can be stored in
 * a DBTableModel column.
 */
package com.callebex.np.gui.control;

import javax.swing.JCheckBox;

/**
 * Check box; its value in a DBTableModel is "1" (checked) or "0".
 */
public class CCheckBox extends JCheckBox {

	public CCheckBox() {
		super();
	}

	public CCheckBox(String text) {
		super(text);
	}

	public void setValue(boolean value) {
		setSelected(value);
	}

	public String getValue() {
		return isSelected() ? "1" : "0";
	}
}
