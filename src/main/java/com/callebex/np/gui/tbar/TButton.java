/*
 * A JButton that never takes keyboard focus, tracks rollover and always installs TButtonUI, also
 * when the look and feel is updated.
 */
package com.callebex.np.gui.tbar;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Flat button of the launcher panels: no focus, drawn by TButtonUI.
 */
public class TButton extends JButton {

	public TButton(String text) {
		super(text);
		init();
	}

	public TButton(Action a) {
		super(a);
		init();
	}

	private void init() {
		setFocusable(false);
		setRolloverEnabled(true);
	}

	public void updateUI() {
		setUI(new TButtonUI());
	}
}
