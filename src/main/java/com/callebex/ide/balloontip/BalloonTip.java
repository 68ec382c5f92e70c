/*
 * Extends the library balloon tip so callers can pass plain or HTML text, which is wrapped in a
 * JLabel, and attach their own handling to the balloon's close button.
 */
package com.callebex.ide.balloontip;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import net.java.balloontip.styles.BalloonTipStyle;

/**
 * The BalloonTip of net.java.balloontip with the text constructor and
 * setCloseButtonActionListener that the project uses.
 */
public class BalloonTip extends net.java.balloontip.BalloonTip {

	/**
	 * A balloon showing text (HTML allowed) on attachedComponent.
	 */
	public BalloonTip(JComponent attachedComponent, String text, BalloonTipStyle style,
			Orientation orientation, AttachLocation attachLocation, int horizontalOffset,
			int verticalOffset, boolean useCloseButton) {
		// The text becomes the balloon's contents through a new JLabel, and every other argument
		// goes unchanged to the library constructor.
		super(attachedComponent, new JLabel(text), style, orientation, attachLocation,
				horizontalOffset, verticalOffset, useCloseButton);
	}

	/**
	 * Makes the close button run listener instead of closing the balloon.
	 */
	public void setCloseButtonActionListener(ActionListener listener) {
		JButton button = getDefaultCloseButton();
		button.addActionListener(listener);
		// The listener is added to the default close button, and that same button is then
		// installed again as the balloon's close button.
		setCloseButton(button);
	}
}
