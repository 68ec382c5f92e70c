/*
 * Base panel whose doConfirm accepts by default; subclasses call it first.
 */
package com.callebex.qf.setup;

import javax.swing.JPanel;

public class SetuppaneBase extends JPanel {
	public SetuppaneBase() {
		
	}
	public boolean doConfirm() {
		return true;
	}
}
