/*
 * Callback interface through which a column's hov reports a selection and focus changes, each call
 * carrying that column's display info.
 */
package com.callebex.np.gui.control;

/**
 * Events of the hov attached to a column.
 */
public interface HovListener {
	/**
	 * The user chose rows in the hov.
	 */
	void on_hov(DBColumnDisplayInfo dispinfo, DBTableModel result);

	void gainFocus(DBColumnDisplayInfo dispinfo);

	void lostFocus(DBColumnDisplayInfo dispinfo);
}
