/*
 * Frame base for editing screens with several detail cards. addDetailste records each detail model
 * and starts a daemon thread that polls every 50 ms until the model's form exists, then binds
 * Ctrl+W on that form to hide it. pack hides the main form and replaces horizontal split panes
 * with their right-hand component. It then binds Ctrl+W on the main form the same way and calls
 * synEntryid on the current user.
 */
package com.callebex.bgtask.ui;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.MultisteFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

/**
 * 用由多张编辑卡片的MDE界面需要从此界面继承
 * 
 */
public abstract class MultiTabMdeFrame extends MultisteFrame {
	private Vector<CSteModel> detailStes;

	/**
	 * @return detailStes
	 */
	public Vector<CSteModel> getDetailStes() {
		// Null until the first addDetailste call.
		return detailStes;
	}

	private void unwrapSplitPanes(Component m) {
		// Recursion stops at a split pane. Orientation 1 is JSplitPane.HORIZONTAL_SPLIT: its right
		// component is added to this frame and the pane removed, while other split panes are left
		// alone and not searched.
		if (m instanceof JSplitPane) {
			JSplitPane sp = (JSplitPane) m;

			if (sp.getOrientation() == 1) {
				add(sp.getRightComponent());
				remove(sp);
			}
		} else if (m instanceof Container) {
			Container co = (Container) m;
			Component[] cco = co.getComponents();

			for (Component c : cco) {
				unwrapSplitPanes(c);
			}
		}
	}

	protected void addDetailste(CSteModel cstemodel, String pointName, String suchas) {
		if (detailStes == null)
			detailStes = new Vector<CSteModel>();
		detailStes.add(cstemodel);
		super.addDetailste(cstemodel, pointName, suchas);

		Thread t = new Thread(new Runnable() {

			public void run() {
				// An interrupt does not end the wait; the loop runs until getForm returns
				// non-null.
				while (cstemodel.getForm() == null) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}

				cstemodel.getForm().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
						KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.CTRL_DOWN_MASK, false), "chideform");
				cstemodel.getForm().getActionMap().put("chideform", new AbstractAction() {
					private static final long serialVersionUID = 2091654444726492830L;

					public void actionPerformed(ActionEvent e) {
						cstemodel.doHideform();
					}

				});

			}

		});
		// Daemon, so a form that never appears does not keep the JVM running.
		t.setDaemon(true);
		t.setContextClassLoader(null);
		t.start();
	}

	public void pack() {
		super.pack();
		stemodel.doHideform();
		unwrapSplitPanes(this);
		stemodel.getForm().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.CTRL_DOWN_MASK, false), "hideform");
		stemodel.getForm().getActionMap().put("hideform", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				stemodel.doHideform();
			}

		});
		ClientUserManager.getCurrentUser().synEntryid();
	}
}
