/*
 * A dialog base that records how it was closed. onOk and onCancel set ok and dispose the window,
 * and isOk/getOk read the flag afterwards. The dialog is also a Swing Action, so it is registered
 * as the listener of its own buttons. Its action values are kept in actionvalues, and the command
 * key falls back to "ok". createOkcancelPane builds the two buttons. In debug or develop mode it
 * also adds a design button, which searches the content pane for a DesignablePanel.
 */
package com.callebex.np.gui.control;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import com.callebex.ide.designpanel.DesignablePanel;
import com.callebex.np.util.DefaultNPParam;

/**
 * Dialog with 确定 / 取消: ok tells whether it was closed by 确定.
 */
public class CDialogOkcancel extends CDialog implements Action {
	protected boolean ok = false;
	HashMap<String, Object> actionvalues = new HashMap<String, Object>();

	public CDialogOkcancel(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public CDialogOkcancel(Dialog owner, String title) {
		super(owner, title, true);
	}

	public CDialogOkcancel(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	/**
	 * As an Action (e.g. bound to Enter in a table) the dialog performs "ok".
	 */
	public Object getValue(String key) {
		// Only the command key has a default. With nothing stored, ACTION_COMMAND_KEY gives "ok".
		// Once putValue has stored that key, even with null, containsKey is true and the stored
		// value wins. Any other key gives what was put, or null.
		if (Action.ACTION_COMMAND_KEY.equals(key) && !actionvalues.containsKey(key))
			return "ok";
		return actionvalues.get(key);
	}

	public void putValue(String key, Object value) {
		actionvalues.put(key, value);
	}

	public boolean isOk() {
		return ok;
	}

	public boolean getOk() {
		return ok;
	}

	/**
	 * ok is set before dispose, so a caller whose modal setVisible returns on dispose already
	 * reads true.
	 */
	protected void onOk() {
		ok = true;
		dispose();
	}

	protected void onCancel() {
		ok = false;
		dispose();
	}

	/**
	 * 确定 (btnOk, command "ok") and 取消 (btnCancel, "cancel"); the UI design button in
	 * debug/develop mode.
	 */
	protected JPanel createOkcancelPane() {
		// Both buttons send their action commands to this dialog. The names btnOk and btnCancel
		// identify them in the component tree. Only the Ok button gets the Enter-confirm binding;
		// Cancel gets the Enter-traversal one.
		JPanel panel = new JPanel();
		JButton btn = new JButton("确定");
		addEnterkeyConfirm(btn);
		btn.addActionListener(this);
		btn.setActionCommand("ok");
		btn.setName("btnOk");
		panel.add(btn);
		btn = new JButton("取消");
		addEnterkeyTraver(btn);
		btn.addActionListener(this);
		btn.setActionCommand("cancel");
		btn.setName("btnCancel");
		panel.add(btn);
		if (DefaultNPParam.debug == 1 || DefaultNPParam.develop == 1)
			panel.add(createUIDesignbutton());
		return panel;
	}

	/**
	 * Developer button: opens the layout editor of the dialog's designable panel; a dialog without
	 * one shows its class and size, to find its source and layout.
	 */
	protected JComponent createUIDesignbutton() {
		JButton btn = new JButton(new AbstractAction("UI设计") {
			public void actionPerformed(ActionEvent e) {
				DesignablePanel dpanel = findDesignablePanel(getContentPane());
				if (dpanel != null)
					dpanel.openSetupDlg();
				else
					infoMessage("UI设计", CDialogOkcancel.this.getClass().getName() + "\n" + getWidth() + "x" + getHeight());
			}
		});
		btn.setName("btnUIDesign");
		return btn;
	}

	/**
	 * Searches depth-first in component order and returns the first DesignablePanel met. The
	 * children of a DesignablePanel are not searched. Returns null when there is none.
	 */
	static DesignablePanel findDesignablePanel(Container c) {
		for (Component comp : c.getComponents()) {
			if (comp instanceof DesignablePanel)
				return (DesignablePanel) comp;
			if (comp instanceof Container) {
				DesignablePanel found = findDesignablePanel((Container) comp);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
