/*
 * Modal dialog with two buttons. Each button stores expandrow or collapserow in result and closes
 * through onOk, and the caller reads result afterwards. The dialog appears at the given screen
 * point.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.gui.control.CDialogOkcancel;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;

/**
 * 这个对话框用于在行号列头处展开或收起全部行
 */
public class LinenoheadDlg extends CDialogOkcancel{

	public static final int expandrow = 1;
	public static final int collapserow = 2;

	/**
	 * Holds 0 unless one of the two buttons was pressed.
	 */
	public int result;
	public LinenoheadDlg(Frame frm,Point startpos){
		super(frm,"",true);
		Container contentpane = getContentPane();
		contentpane.setLayout(new FlowLayout(FlowLayout.LEADING));
		contentpane.add(new JButton(new AbstractAction("展开全部行"){
			@Override
			public void actionPerformed(ActionEvent e) {
				result = expandrow;
				onOk();
			}
		}));
		contentpane.add(new JButton(new AbstractAction("收起全部行"){
			@Override
			public void actionPerformed(ActionEvent e) {
				result = collapserow;
				onOk();
			}
		}));
		setLocation(startpos);
	}
}
