/*
 * Receives the table model and the chosen row index when a row is picked.
 */
package com.callebex.npserver.databridge.setup;

import com.callebex.np.gui.control.DBTableModel;

/**
 * 可搜索列表选中一行后的回调
 */
public interface SearchablecolCallback {
	public void onSelect(DBTableModel dm, int selectedRow);
}
