/*
 * Scroll pane type of these controls; its constructor only passes the view to JScrollPane.
 */
package com.callebex.np.gui.control;

import java.awt.Component;

import javax.swing.JScrollPane;

public class CScrollPane extends JScrollPane {

	public CScrollPane(Component view) {
		super(view);
	}
}
