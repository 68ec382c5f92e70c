package com.callebex.np.gui.control;

/**
 * Hov whose table allows choosing several rows; all selected rows are returned.
 */
public abstract class CMultiHov extends CHovBase {
	/**
	 * Turns on CHovBase's multiselect flag in the constructor, so each subclass starts with it on.
	 */
	public CMultiHov() {
		setMultiselect(true);
	}

}
