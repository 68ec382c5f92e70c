/*
 * An editable table where chosen rows refuse all editing before the inherited checks run.
 */
package com.callebex.np.gui.control;

import java.util.HashSet;

import javax.swing.table.TableModel;

/**
 * Editable grid whose rows can be locked one by one (addCannoteditrow).
 */
public class CETableRowcontrol extends CEditableTable {
	HashSet<Integer> cannoteditrows = new HashSet<Integer>();

	public CETableRowcontrol(TableModel dm) {
		super(dm);
	}

	public void addCannoteditrow(int row) {
		cannoteditrows.add(row);
	}

	/**
	 * The row is checked first, so a locked row stays read-only whatever the columns allow. The
	 * row is the index as passed in.
	 */
	public boolean isCellEditable(int row, int column) {
		if (cannoteditrows.contains(row))
			return false;
		return super.isCellEditable(row, column);
	}
}
