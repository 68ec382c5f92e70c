/*
 * A combo box that reads and writes a string value. Over a CComboBoxModel the value is the key
 * column of the selected row. With any other model it is the selected item itself, and an empty
 * selection gives "".
 */
package com.callebex.np.gui.control;

import javax.swing.JComboBox;

/**
 * Combo box. Over a CComboBoxModel its value is the key of the selected row; otherwise the
 * selected item itself.
 */
public class CComboBox extends JComboBox {

	public CComboBox() {
		super();
	}

	public CComboBox(CComboBoxModel model) {
		super(model);
	}

	public CComboBox(Object[] items) {
		super(items);
	}

	/**
	 * Selects the row of the key (no selection when absent).
	 */
	public void setValue(String value) {
		if (getModel() instanceof CComboBoxModel) {
			CComboBoxModel m = (CComboBoxModel) getModel();
			int idx = m.getKeyIndex(value);
			// Fallback when the key is not found: a non-empty value is tried as a shown value. For
			// example, with key "01" and shown value "Red", setValue("Red") still selects that
			// row.
			if (idx < 0 && value != null && value.length() > 0)
				idx = m.getValueIndex(value);
			// An index of -1 clears the selection.
			setSelectedIndex(idx);
		} else {
			setSelectedItem(value);
		}
	}

	public String getValue() {
		if (getModel() instanceof CComboBoxModel) {
			CComboBoxModel m = (CComboBoxModel) getModel();
			int idx = getSelectedIndex();
			if (idx < 0)
				idx = m.getValueIndex(getSelectedItem());
			// getKey returns "" when no row matches, so an empty selection gives "".
			return m.getKey(idx);
		}
		Object o = getSelectedItem();
		return o == null ? "" : o.toString();
	}

	/**
	 * The rows of the model changed.
	 */
	public void fireDataChanged() {
		if (getModel() instanceof CComboBoxModel)
			((CComboBoxModel) getModel()).fireDataChanged();
		repaint();
	}
}
