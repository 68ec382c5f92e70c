/*
 * A label showing the search icon that opens a picker for one column's edit component, on a mouse
 * press on the label or on F12 pressed while that edit component has focus. Both paths end in
 * pophov, which first gives the edit component focus and then shows a date dialog for columns
 * typed "date" and the lookup dialog for every other type.
 */
package com.callebex.nfn.gui.editcomp;

import com.callebex.nfn.gui.resource.IconsResource;
import com.callebex.np.gui.control.DBColumnDisplayInfo;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class HovIconLabel extends JLabel {
	private static final long serialVersionUID = 1L;
	DBColumnDisplayInfo displayInfo = null;

	public HovIconLabel(DBColumnDisplayInfo editor) {
		super(IconsResource.hovicon);
		this.setFocusable(false);
		this.setName(editor.getColname() + "_" + "hoviconlabel");
		this.displayInfo = editor;
		this.addMouseListener(new MouseHandler());
		JComponent ec = editor.getEditComponent();
		// The binding goes on the edit component's WHEN_FOCUSED map because this label is not
		// focusable, so F12 only fires while the field itself holds keyboard focus.
		ec.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, false), "f12");
		ec.getActionMap().put("f12", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				pophov();
			}
		});
	}

	class MouseHandler implements MouseListener {

		public void mouseClicked(MouseEvent e) {

		}

		public void mousePressed(MouseEvent e) {
			// Deferring with invokeLater lets the current press event finish before focus moves
			// and a dialog opens.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					pophov();
				}
			});
		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {

		}

		public void mouseExited(MouseEvent e) {

		}
	}

	protected void pophov() {
		this.displayInfo.getEditComponent().requestFocus();
		// The type check is an exact, case-sensitive match, so "Date" would take the lookup path.
		if (this.displayInfo.getColtype().equals("date")) {
			this.displayInfo.showDatedialog();
		} else {
			this.displayInfo.showHovDialog();
		}
	}
}
