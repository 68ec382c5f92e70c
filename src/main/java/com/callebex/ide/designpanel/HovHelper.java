/*
 * Connects form columns to a hov listener and condition source, and tracks focus on each column's
 * edit control. Every focus gain and loss goes to the listener. When the listener is also an
 * ActionListener, a single-shot 300 ms timer calls it after each focus gain. One timer is shared
 * by all columns added through addHov, so the delay restarts from the most recent focus gain.
 */
package com.callebex.ide.designpanel;

import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.Timer;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.HovListener;
import com.callebex.np.gui.control.HovcondIF;

/**
 * Wires the hov columns of a form: the column's hov reports to the listener and takes its
 * conditions from hovcond; focus on the edit control is reported (gainFocus / lostFocus), and when
 * the listener is also an ActionListener it is called a moment after the focus arrives, so it can
 * open the hov of an empty field.
 */
public class HovHelper {
	JComponent owner;
	HovListener listener;
	HovcondIF hovcond;
	/**
	 * The timer stays null when the listener is not an ActionListener, and focus gains then only
	 * call gainFocus.
	 */
	Timer timer = null;

	public HovHelper(JComponent owner, HovListener listener, HovcondIF hovcond) {
		this.owner = owner;
		this.listener = listener;
		this.hovcond = hovcond;
		if (listener instanceof ActionListener) {
			// The timer fires actionPerformed on the listener with the timer as the event source.
			// With setRepeats(false) it fires once per start.
			timer = new Timer(300, (ActionListener) listener);
			timer.setRepeats(false);
		}
	}

	public void addHov(final DBColumnDisplayInfo info) {
		info.setHovlistener(listener);
		info.setHovcondif(hovcond);
		info.getEditComponent().addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				listener.gainFocus(info);
				// restart() resets a pending delay. When focus jumps across several fields within
				// 300 ms, the listener is called only once, after the last gain.
				if (timer != null)
					timer.restart();
			}

			public void focusLost(FocusEvent e) {
				listener.lostFocus(info);
			}
		});
	}
}
