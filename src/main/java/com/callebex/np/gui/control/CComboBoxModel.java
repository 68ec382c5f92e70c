/*
 * Presents the rows of a DBTableModel to a combo box. getElementAt shows the value column, getKey
 * and getKeyIndex work on the key column, and the two lookups connect keys and shown values for
 * CComboBox. The model reads the DBTableModel live and copies nothing, so after rows change
 * fireDataChanged must be called for the list to refresh.
 */
package com.callebex.np.gui.control;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * Combo box model over the rows of a DBTableModel: the list shows the value column; the key
 * column is what CComboBox.getValue returns.
 */
public class CComboBoxModel extends AbstractListModel implements ComboBoxModel {
	DBTableModel dbmodel;
	String keycol;
	String valuecol;
	Object selected = null;

	public CComboBoxModel(DBTableModel dbmodel, String keycol, String valuecol) {
		this.dbmodel = dbmodel;
		this.keycol = keycol;
		this.valuecol = valuecol;
	}

	public int getSize() {
		// A null DBTableModel behaves as an empty list.
		return dbmodel == null ? 0 : dbmodel.getRowCount();
	}

	public Object getElementAt(int index) {
		if (index < 0 || index >= getSize())
			return null;
		// Out-of-range indexes give null, as JComboBox expects when it asks for a missing row.
		return dbmodel.getItemValue(index, valuecol);
	}

	public void setSelectedItem(Object anItem) {
		// Notifies only on a real change, compared with equals, so reselecting equal text sends no
		// event. The indexes -1, -1 are Swing's signal for a selection change.
		if ((selected != null && !selected.equals(anItem)) || (selected == null && anItem != null)) {
			selected = anItem;
			fireContentsChanged(this, -1, -1);
		}
	}

	public Object getSelectedItem() {
		return selected;
	}

	/**
	 * Row of the key, -1 when absent.
	 */
	public int getKeyIndex(String key) {
		// A null key never matches. With duplicate keys the first matching row wins.
		for (int i = 0; key != null && i < getSize(); i++) {
			if (key.equals(dbmodel.getItemValue(i, keycol)))
				return i;
		}
		return -1;
	}

	/**
	 * Row of the shown value, -1 when absent.
	 */
	public int getValueIndex(Object value) {
		// Compares against the shown value column, not the key.
		for (int i = 0; value != null && i < getSize(); i++) {
			if (value.equals(getElementAt(i)))
				return i;
		}
		return -1;
	}

	public String getKey(int index) {
		// Any index outside the rows, including -1, gives "".
		if (index < 0 || index >= getSize())
			return "";
		return dbmodel.getItemValue(index, keycol);
	}

	/**
	 * Tells the list that the rows of the DBTableModel changed.
	 */
	public void fireDataChanged() {
		// Math.max keeps the end index non-negative. For an empty list the range is 0 to 0.
		fireContentsChanged(this, 0, Math.max(0, getSize() - 1));
	}
}
