/*
 * All three entry points go through show, which picks either plain text or a scrolling text area
 * and then opens a modal JOptionPane of the given message type.
 */
package com.callebex.np.gui.control;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal error / warning / information messages. A long or multi-line message is shown in a
 * scrollable text area so it can be read and copied.
 */
public class CMessageDialog {

	public static void errorMessage(Component owner, String title, String msg) {
		show(owner, title, msg, JOptionPane.ERROR_MESSAGE);
	}

	public static void warnMessage(Component owner, String title, String msg) {
		show(owner, title, msg, JOptionPane.WARNING_MESSAGE);
	}

	public static void infoMessage(Component owner, String title, String msg) {
		show(owner, title, msg, JOptionPane.INFORMATION_MESSAGE);
	}

	private static void show(Component owner, String title, String msg, int type) {
		// A null message gives an empty dialog instead of failing on length.
		if (msg == null)
			msg = "";
		Object content = msg;
		// A message over 200 characters or over 10 lines gets the text area; for example, 12 short
		// lines split into 12 parts and qualify.
		if (msg.length() > 200 || msg.split("\n").length > 10) {
			JTextArea ta = new JTextArea(msg);
			ta.setEditable(false);
			// Wrapping plus the fixed 500 by 300 size keep long lines inside the dialog.
			ta.setLineWrap(true);
			JScrollPane sp = new JScrollPane(ta);
			sp.setPreferredSize(new Dimension(500, 300));
			content = sp;
		}
		JOptionPane.showMessageDialog(owner, content, title, type);
	}
}
