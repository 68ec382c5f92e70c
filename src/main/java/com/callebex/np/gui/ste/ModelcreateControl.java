/*
 * Declares one accessor that returns a model name string.
 */
package com.callebex.np.gui.ste;

public interface ModelcreateControl {
	public String getModelnameinzxzip();
}
