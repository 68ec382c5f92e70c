/*
 * Single-method callback fired once a table model's rows have been re-sorted.
 */
package com.callebex.np.gui.control;

/**
 * DBTableModel排序后通知
 */
public interface DbtablemodelSortListener {
	public void sorted();
}
