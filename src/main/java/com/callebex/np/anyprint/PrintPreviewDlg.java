/*
 * Shows a PreviewPane at 800x600 above an OK/cancel button row. Every setVisible call first
 * returns the pane to page 0.
 */
package com.callebex.np.anyprint;

import com.callebex.np.gui.control.CDialogOkcancel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;

import javax.swing.JPanel;

public class PrintPreviewDlg extends CDialogOkcancel {
	
	PreviewPane previewPane = null;
	
	public PrintPreviewDlg(PreviewPane pp)
			throws HeadlessException {
		super((Frame) null, "打印预览", true);
		previewPane = pp;
		buildLayout();
	}
	@Override
	protected JPanel createOkcancelPane() {
		return super.createOkcancelPane();
	}
	
	void buildLayout(){
		Container cp = this.getContentPane();
		cp.setLayout(new BorderLayout());

		cp.add(previewPane, BorderLayout.CENTER);
		// This preferred size determines the dialog size when pack runs.
		previewPane.setPreferredSize(new Dimension(800, 600));
		cp.add(createOkcancelPane(), BorderLayout.SOUTH);
	}
	
	@Override
	public void pack(){
		super.pack();
		// localCenter runs after super.pack, once the dialog has its packed size.
		localCenter();
	}
	
	@Override
	public void setVisible(boolean flag)
	{
		// This runs for any flag, including false, so hiding the dialog also resets the pane to
		// page 0.
		previewPane.showPage(0);
		super.setVisible(flag);
	}
}
