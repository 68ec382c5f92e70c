/*
 * The base for the library's dialogs. The title-bar close button, Escape, and buttons whose action
 * command is "ok" or "cancel" all go through onOk and onCancel, which subclasses override and
 * which by default dispose the dialog. pack() always runs postPack afterwards. The remaining
 * methods add per-component key bindings for Enter (confirm or move focus) and Escape, a lazily
 * created wait cursor, screen centering, and message boxes owned by this dialog.
 */
package com.callebex.np.gui.control;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Base dialog: buttons with action command "ok" / "cancel" call onOk / onCancel, Escape cancels,
 * a wait cursor, centering and the message helpers.
 */
public class CDialog extends JDialog implements ActionListener {
	/**
	 * Created on the first setWaitcursor call.
	 */
	protected SetcursorHelper cursorhelper = null;
	protected CDialogUIManager uimanager = null;

	public CDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		init();
	}

	public CDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
		init();
	}

	private void init() {
		// DO_NOTHING routes the title-bar close through onCancel. A subclass override therefore
		// runs there too, for example CCalendar clearing its date.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				onCancel();
			}
		});
		// WHEN_IN_FOCUSED_WINDOW makes Escape work wherever the focus is inside the dialog.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cdialog_cancel");
		getRootPane().getActionMap().put("cdialog_cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});
	}

	/**
	 * Centers the dialog on the screen.
	 */
	public void localCenter() {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = getSize();
		// Before pack or setSize the size is 0 by 0, so the preferred size is used instead.
		if (size.width == 0 || size.height == 0)
			size = getPreferredSize();
		// For a 1920 by 1080 screen and a 400 by 300 dialog this gives (760, 390). The max(0)
		// keeps a dialog larger than the screen at the top-left edge.
		setLocation(Math.max(0, (screen.width - size.width) / 2), Math.max(0, (screen.height - size.height) / 2));
	}

	public void pack() {
		super.pack();
		// Runs after layout, so the sizes and components are in place.
		postPack();
	}

	/**
	 * Called after pack (e.g. to set the first focus).
	 */
	protected void postPack() {
	}

	protected void onOk() {
		dispose();
	}

	protected void onCancel() {
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		// Any other action command is ignored.
		if ("ok".equals(e.getActionCommand()))
			onOk();
		else if ("cancel".equals(e.getActionCommand()))
			onCancel();
	}

	public void setWaitcursor() {
		if (cursorhelper == null)
			cursorhelper = new SetcursorHelper(getRootPane());
		cursorhelper.setWaitcursor();
	}

	public void setDefaultcursor() {
		// Does nothing if setWaitcursor was never called.
		if (cursorhelper != null)
			cursorhelper.setDefaultcursor();
	}

	/**
	 * Enter in the component confirms the dialog (enterkeyConfirm).
	 */
	public void addEnterkeyConfirm(JComponent comp) {
		// Uses the component's WHEN_FOCUSED map, so Enter confirms only while that component
		// itself has the focus.
		comp.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterconfirm");
		comp.getActionMap().put("enterconfirm", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				enterkeyConfirm();
			}
		});
	}

	/**
	 * Enter on a confirming component: the same as the "ok" button.
	 */
	protected void enterkeyConfirm() {
		// A synthetic "ok" event, so a subclass that overrides actionPerformed handles Enter the
		// same way as the button.
		actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ok"));
	}

	public void localScreenCenter() {
		localCenter();
	}

	/**
	 * Escape in the component closes the dialog (onCancel).
	 */
	public void addcloseHotkey(JComponent comp) {
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape work when the focus is in comp or in any
		// component inside it.
		comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closedialog");
		comp.getActionMap().put("closedialog", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});
	}

	/**
	 * Enter in the component moves the focus to the next one.
	 */
	public void addEnterkeyTraver(JComponent comp) {
		comp.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "entertraver");
		comp.getActionMap().put("entertraver", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The event source is the component that holds the binding, so the focus moves on
				// from it.
				KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent((Component) e.getSource());
			}
		});
	}

	public void errorMessage(String title, String msg) {
		// Owned by this dialog, so the message box appears over it and not over the main frame.
		CMessageDialog.errorMessage(this, title, msg);
	}

	public void warnMessage(String title, String msg) {
		CMessageDialog.warnMessage(this, title, msg);
	}

	public void infoMessage(String title, String msg) {
		CMessageDialog.infoMessage(this, title, msg);
	}
}
