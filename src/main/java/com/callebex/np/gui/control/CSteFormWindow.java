/*
 * Shows a Steform in a scroll pane inside a modeless dialog, with a toolbar whose listener is the
 * window itself. actionPerformed hides the window for its closing commands and forwards every
 * other command to the given listener. SteformAction lets key bindings enter the same path, with
 * the window as the event source.
 */
package com.callebex.np.gui.control;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JScrollPane;

import com.callebex.np.gui.ste.Steform;

/**
 * Separate window showing the form of a ste with its own toolbar. Commands go to the
 * actionlistener (the model), except "隐藏" and "cancel", which hide the window.
 */
public class CSteFormWindow extends JDialog implements ActionListener {
	protected ActionListener actionlistener;
	protected Steform steform;
	protected String procparam;

	public CSteFormWindow(CFrame owner, Steform steform, ActionListener actionlistener, String procparam)
			throws HeadlessException {
		// Modeless and titled like its owner; a null owner gives an empty title.
		super(owner, owner == null ? "" : owner.getTitle(), false);
		this.steform = steform;
		this.actionlistener = actionlistener;
		this.procparam = procparam;
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		// createToolbar and setHotkey run inside this constructor, before any subclass's field
		// initializers, so overrides must not rely on those fields. A null toolbar is simply left
		// out.
		CStetoolbar tb = createToolbar();
		if (tb != null)
			cp.add(tb, BorderLayout.NORTH);
		cp.add(new JScrollPane(steform), BorderLayout.CENTER);
		setHotkey(cp);
		pack();
		setLocationRelativeTo(owner);
	}

	protected CStetoolbar createToolbar() {
		return new CStetoolbar(this);
	}

	/**
	 * Key bindings of the window; none here.
	 */
	protected void setHotkey(Container cp) {
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// 退出功能 is caught here and never reaches actionlistener, so the toolbar's quit button only
		// hides this window.
		if ("隐藏".equals(cmd) || "cancel".equals(cmd) || "退出功能".equals(cmd)) {
			setVisible(false);
			return;
		}
		// Other commands are passed on as the same event object, so its source is unchanged.
		if (actionlistener != null)
			actionlistener.actionPerformed(e);
	}

	/**
	 * Action of a hotkey: sends its command to the window.
	 */
	protected class SteformAction extends AbstractAction {
		String command;

		public SteformAction(String command) {
			super(command);
			this.command = command;
		}

		public void actionPerformed(ActionEvent e) {
			CSteFormWindow.this.actionPerformed(new ActionEvent(CSteFormWindow.this, ActionEvent.ACTION_PERFORMED, command));
		}
	}
}
