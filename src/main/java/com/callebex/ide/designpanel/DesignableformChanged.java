/*
 * A callback that reports a single form value changed by the user, given as its column name and
 * new text.
 */
package com.callebex.ide.designpanel;

/**
 * A value of a DesignablePanel's form was changed by the user.
 */
public interface DesignableformChanged {
	public void valueChanged(String colname, String newvalue);
}
