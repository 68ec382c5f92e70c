/*
 * An empty marker; CFormlayout only tests for its type.
 */
package com.callebex.np.gui.control;

/**
 * Constraint of CFormlayout: the next component starts a new line.
 */
public class CFormlineBreak {
	public CFormlineBreak() {
	}
}
