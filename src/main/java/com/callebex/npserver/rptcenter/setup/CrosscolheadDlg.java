/*
 * Small modal popup that offers to expand or collapse all columns. Each button stores its choice
 * in result and closes through onOk, and the caller reads result afterwards.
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

public class CrosscolheadDlg extends CDialogOkcancel
{
	// 展开全部列
	public static final int expandrow=1;
	// 收起全部列
	public static final int collapserow=2;
	/**
	 * Holds expandrow or collapserow after a button press; stays 0 if the dialog closes any other
	 * way.
	 */
	public int result;
	
	public CrosscolheadDlg(Frame frame,Point startpos)
	{
		super(frame,"",true);
		
		Container pane=getContentPane();
		pane.setLayout(new FlowLayout(FlowLayout.LEADING));
		pane.add(new JButton(new AbstractAction("展开全部列")
						{
							public void actionPerformed(ActionEvent arg0)
							{
								result=expandrow;
								onOk();
							}
						}
					));
		pane.add(new JButton(new AbstractAction("收起全部列")
						{
							public void actionPerformed(ActionEvent arg0)
							{
								result=collapserow;
								onOk();
							}
						}
					));
		// Placed at the position the caller passes in rather than centered.
		setLocation(startpos);
	
	}
	
}
