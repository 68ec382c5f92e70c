/*
 * Gives layout code the title label that a form component owns, so that it can hide or show it.
 */
package com.callebex.ide.designpanel;

import javax.swing.JLabel;

/**
 * A form component carrying its own title label (EditField); the layout hides or shows the label.
 */
public interface LableIF {
	public JLabel getLabel();
}
