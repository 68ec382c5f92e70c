package com.callebex.np.gui.control;

/**
 * Supplies the extra conditions of a column's hov and may take the hov call over.
 */
public interface HovcondIF {
	/**
	 * Extra where conditions for the hov of the column ("" for none).
	 */
	String getHovOtherWheres(String colname);

	/**
	 * Shows a multi-select hov for the column.
	 */
	void invokeMultimdehov(String colname);

	/**
	 * false when the implementor handled the call itself and the hov must not open.
	 */
	boolean canInvokehov(String colname);
}
