/*
 * Modal confirmation dialog with an OK and a Cancel button and a wrapped message. The static yesno
 * helpers build it, pack it (which also centres it) and show it. Because the dialog is modal,
 * setVisible returns only after it closes, so the answer read next is final.
 */
package com.callebex.np.gui.control;

import com.jidesoft.dialog.ButtonPanel;
import com.callebex.ide.dialog.StandardDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class YesnoDialog extends StandardDialog {
	public static final int YES=1;
	public static final int NO = 2;
	/**
	 * Starts as NO, so closing the window without pressing OK reads as no.
	 */
	int answer = NO;
	
	String title,message;
	
	public YesnoDialog(Frame owner, String title, String msg) throws HeadlessException {
		super(owner,title, true);
		this.title = title;
		this.message= msg;
	}

	public YesnoDialog(Dialog owner, String title, String msg) throws HeadlessException {
		super(owner,title, true);
		this.title = title;
		this.message= msg;
	}

	@Override
	public Dimension getPreferredSize() {
		
		return super.getPreferredSize();
	}
	
	@Override
	public JComponent createBannerPanel() {
		// Returning null leaves the dialog without a banner area.
		return null;
	}
	
	@Override
	public ButtonPanel createButtonPanel() {
		
		ButtonPanel buttons = new ButtonPanel(SwingConstants.HORIZONTAL);
		AbstractAction okAction = new AbstractAction("确定") {
			public void actionPerformed(ActionEvent arg0) {
				answer = YES;
				dispose();
			}
		};
		JButton okButton = new JButton(okAction);

		AbstractAction cancelAction = new AbstractAction("取消") {
			public void actionPerformed(ActionEvent arg0) {
				answer = NO;
				dispose();
			}
		};
		
		JButton cancelButton = new JButton(cancelAction);

		okButton.setName("OK");
		cancelButton.setName("CANCEL");

		buttons.addButton(okButton, "AFFIRMATIVE", -1);
		buttons.addButton(cancelButton, "CANCEL", -1);
		
		// Registers the same two actions as the dialog's default and cancel actions, so they set
		// the answer exactly as the buttons do.
		setDefaultAction(okAction);
		setDefaultCancelAction(cancelAction);
		
		return buttons;
	}

	@Override
	public JComponent createContentPanel() {
		JPanel cntpanel = new JPanel(new BorderLayout());
		JTextArea area  = new JTextArea();
		area.setText(message);
		area.setLineWrap(true);
		area.setBorder(null);
		
		area.setFont(new Font("宋体",Font.PLAIN,13));
		area.setBackground(Color.white);
		area.setFocusable(false);
		// The fixed 200x80 preferred size means a long message wraps and scrolls inside the
		// JScrollPane instead of making the dialog larger.
		cntpanel.setPreferredSize(new Dimension(200,80));
		cntpanel.add(new JScrollPane(area));
		return cntpanel;
	}
	
	@Override
	public void pack() {
		super.pack();
		// Centres after super.pack() so that the final packed size is used.
		localCenter();
	}
	public int getYesno() {
		return answer;
	}

	public static boolean yesno(String title,String msg){
		// The cast picks the Frame constructor, because a bare null would match both constructors.
		YesnoDialog dialog  = new YesnoDialog((Frame)null,title,msg);
		dialog.pack();
		dialog.setVisible(true);
		return dialog.getYesno()==YES;
	}
	public static boolean yesno(Frame owner,String title,String msg){
		YesnoDialog dialog  = new YesnoDialog(owner,title,msg);
		dialog.pack();
		dialog.setVisible(true);
		return dialog.getYesno()==YES;
	}

	public static boolean yesno(Dialog owner,String title,String msg){
		YesnoDialog dialog  = new YesnoDialog(owner,title,msg);
		dialog.pack();
		dialog.setVisible(true);
		return dialog.getYesno()==YES;
	}
	
	/**
	 * Uses a long repeated message to show wrapping and scrolling.
	 */
	public static void main(String[] args) {
		yesno((Frame)null, "俺问你", "这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？这样行不行？");
	}
}
