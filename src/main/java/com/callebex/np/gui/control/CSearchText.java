/*
 * A text field that passes each edit and certain key presses to a replaceable SearchtextIF
 * callback, and can show any component in a popup attached to itself. Every document change
 * (insert, remove or attribute change) calls textInputed. The down, up, enter and escape keys call
 * nextRow, priorRow, confirm and cancel. When the callback is null, these events are ignored. The
 * popup is built once in the constructor, and each showPopup call swaps in new content.
 */
package com.callebex.np.gui.control;

import com.jidesoft.popup.JidePopup;
import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CSearchText extends JTextField {
	/**
	 * Receives text and key events, and can be swapped later with setSearchif; while null, the
	 * field acts as a plain text field.
	 */
	protected SearchtextIF searchif = null;
	/**
	 * A single popup is reused for every showPopup call, so only its content changes between
	 * calls.
	 */
	protected SearchTextPopup popupwindow = null;

	public CSearchText() {
		this(null);
	}

	public CSearchText(SearchtextIF searchif) {
		this.searchif = searchif;
		addKeyListener(new SearchTextKeyListener());
		popupwindow = new SearchTextPopup();
		popupwindow.setOwner(this);
		getDocument().addDocumentListener(new SearchTextDocumentListener());
	}

	public void reset() {
		// On a non-empty field, clearing the text fires removeUpdate, so the callback is told
		// about the reset through the document listener.
		setText("");
	}

	public SearchtextIF getSearchif() {
		return searchif;
	}

	public void setSearchif(SearchtextIF searchif) {
		this.searchif = searchif;
	}

	/**
	 * All three callbacks pass the field itself, so the callback can read the current text with
	 * getText instead of inspecting the event.
	 */
	class SearchTextDocumentListener implements DocumentListener {
		public void changedUpdate(DocumentEvent e) {
			if (searchif != null)
				searchif.textInputed(CSearchText.this);
		}

		public void insertUpdate(DocumentEvent e) {
			if (searchif != null)
				searchif.textInputed(CSearchText.this);
		}

		public void removeUpdate(DocumentEvent e) {
			if (searchif != null)
				searchif.textInputed(CSearchText.this);
		}
	}

	public void showPopup(JComponent comp) {
		// The owner is set again before each show, so the popup stays anchored to this field.
		popupwindow.setOwner(this);
		popupwindow.setContent(comp);
		popupwindow.showPopup();
	}

	class SearchTextKeyListener implements KeyListener {
		public void keyPressed(KeyEvent e){
			// Keys are handled on press rather than on typing, because arrow, enter and escape
			// produce no typed character.
			if (e.getKeyCode() == KeyEvent.VK_DOWN && searchif != null)
				searchif.nextRow();
			if (e.getKeyCode() == KeyEvent.VK_UP && searchif != null)
				searchif.priorRow();
			if (e.getKeyCode() == KeyEvent.VK_ENTER && searchif != null)
				searchif.confirm(CSearchText.this);
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE&& searchif != null)
				searchif.cancel(CSearchText.this);
		}

		public void keyReleased(KeyEvent e) {
		}

		public void keyTyped(KeyEvent e) {
		}
	}

	class SearchTextPopup extends JidePopup {

		public SearchTextPopup() {
			super();
			setLayout(new BorderLayout());
		}

		/**
		 * Every old child is removed before the new one is added, so repeated calls never stack
		 * components in the popup.
		 */
		public void setContent(JComponent component) {
			Container contentpane = getContentPane();
			while (contentpane.getComponentCount() > 0)
				contentpane.remove(0);
			contentpane.add(component, BorderLayout.CENTER);
		}

		/**
		 * The size is fixed at 200 by 200, whatever the content needs.
		 */
		public Dimension getPreferredSize() {
			return new Dimension(200, 200);
		}
	}

	public static void main(String[] args) {
		// Demo: one field in a frame, wired to a Popuplist over four fixed items.
		DefaultNPParam.debug=1;
		
		JFrame frame=new JFrame("text search");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		Container cp=frame.getContentPane();
		cp.setLayout(new BorderLayout());
		String[] items={"选项一","选项2","选项3","选项4"};	
		Popuplist list=new Popuplist(items);
		cp.add(new CSearchText(list),BorderLayout.CENTER);
		frame.pack();
		frame.setVisible(true);
	}

	
	/**
	 * Closes the shared popup; its content stays until the next showPopup replaces it.
	 */
	public void hidePopup(){
		this.popupwindow.hidePopup();
		}
}
