/*
 * A modal, non-closable window with an indeterminate bar and a message log, shown while a worker
 * thread handles a request. appendMessage and close queue their work on the event thread. The
 * closed flag stops a close that arrives before show() from leaving the modal dialog open forever.
 */
package com.callebex.np.gui.control;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Modal progress window of a request sent by a worker thread: show() blocks until the worker
 * calls close(), which may come from any thread and even before show().
 */
public class CDefaultProgress extends JDialog implements CProgressIF {
	JTextArea textarea = new JTextArea();
	/**
	 * volatile because close() is called from the worker thread while show() reads the flag on
	 * another thread.
	 */
	volatile boolean closed = false;

	public CDefaultProgress(Frame owner) {
		super(owner, "请稍候", true);
		// The user cannot dismiss it, and only close() ends it.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		textarea.setEditable(false);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(bar, BorderLayout.NORTH);
		JScrollPane sp = new JScrollPane(textarea);
		sp.setPreferredSize(new Dimension(400, 150));
		getContentPane().add(sp, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Clears the messages and shows the first one.
	 */
	public void startMessage(String msg) {
		// Runs on the calling thread directly, unlike appendMessage.
		textarea.setText(msg);
	}

	public void appendMessage(final String str) {
		// Queued to the event thread so that a worker thread may call it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				textarea.append(str + "\n");
				// Moving the caret to the end keeps the latest line in view.
				textarea.setCaretPosition(textarea.getDocument().getLength());
			}
		});
	}

	public void show() {
		// If close() has already run, its dispose may have happened before this point, and a modal
		// show would then never return. So show is skipped.
		if (closed)
			return;
		super.show();
	}

	public void close() {
		// The flag is set before dispose is queued, so a show() that starts afterwards returns at
		// once.
		closed = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// dispose on the event thread ends the blocking modal show().
				dispose();
			}
		});
	}

	public void messageBox(String title, String msg) {
		CMessageDialog.infoMessage(this, title, msg);
	}
}
