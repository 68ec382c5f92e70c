/*
 * Supplies JIDE's StandardDialog with an OK and Cancel button panel, Enter and Escape bindings,
 * and an isOk() result. OK calls the overridable onOk(), so a subclass can refuse to close. Cancel
 * and the default onOk() both record the dialog result, hide the dialog and dispose of it.
 */
package com.callebex.ide.dialog;

import com.jidesoft.dialog.ButtonPanel;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;

/**
 * A StandardDialog whose button panel holds an OK and a Cancel button. OK runs onOk(), which
 * subclasses override to check their input before calling super.onOk(). Cancel, Escape and the
 * close box leave isOk() false.
 */
public abstract class StandardOKCancelDialog extends StandardDialog {

	public StandardOKCancelDialog(Frame owner, String title, boolean modal) throws HeadlessException {
		super(owner, title, modal);
	}

	public StandardOKCancelDialog(Dialog owner, String title, boolean modal) throws HeadlessException {
		super(owner, title, modal);
	}

	public ButtonPanel createButtonPanel() {
		// Every dialog of this type gets the OK and Cancel panel. A subclass changes it through
		// getOkName and addOtherbutton rather than by overriding this method.
		return createOKCancelButtonPanel();
	}

	/**
	 * OK (named by getOkName()) and 取消, then the buttons of addOtherbutton. Enter triggers OK.
	 */
	public ButtonPanel createOKCancelButtonPanel() {
		ButtonPanel buttonPanel = new ButtonPanel();
		AbstractAction okAction = new AbstractAction(getOkName()) {
			public void actionPerformed(ActionEvent e) {
				// The call is virtual, so a subclass's checking version of onOk runs here.
				onOk();
			}
		};
		AbstractAction cancelAction = new AbstractAction("取消") {
			public void actionPerformed(ActionEvent e) {
				// Recording RESULT_CANCELLED is what makes isOk() return false after Cancel or
				// Escape.
				setDialogResult(RESULT_CANCELLED);
				setVisible(false);
				dispose();
			}
		};
		JButton okButton = new JButton(okAction);
		JButton cancelButton = new JButton(cancelAction);
		// The buttons get StandardDialog's OK and CANCEL names as their component names.
		okButton.setName(OK);
		cancelButton.setName(CANCEL);
		buttonPanel.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
		buttonPanel.addButton(cancelButton, ButtonPanel.CANCEL_BUTTON);
		// Extra buttons are added after OK and Cancel are in the panel.
		addOtherbutton(buttonPanel);

		// The default action binds Enter to OK and the default cancel action binds Escape to
		// Cancel. The root pane's default button also makes OK the button that Enter presses.
		setDefaultAction(okAction);
		setDefaultCancelAction(cancelAction);
		getRootPane().setDefaultButton(okButton);
		return buttonPanel;
	}

	/**
	 * Hook for subclasses to add their own buttons beside OK and Cancel.
	 */
	protected void addOtherbutton(ButtonPanel buttonPanel) {
	}

	public String getOkName() {
		return "确定";
	}

	/**
	 * Accepts and closes the dialog.
	 */
	public void onOk() {
		// The result is set before hiding, so code waiting on a modal setVisible(true) reads
		// RESULT_AFFIRMED as soon as it resumes.
		setDialogResult(RESULT_AFFIRMED);
		setVisible(false);
		dispose();
	}

	public boolean isOk() {
		return getDialogResult() == RESULT_AFFIRMED;
	}
}
