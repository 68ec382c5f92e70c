/*
 * Callback with a single method receiving a row and a column index.
 */
package com.callebex.np.gui.control;

public interface CTablerowcolselectionListener {
	
	public void select(int row,int col);
}
