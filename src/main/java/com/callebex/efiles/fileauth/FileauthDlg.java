/*
 * Modal dialog for editing file authorization rows for a list of file ids, driving the model and
 * content pane of a Fileauth_frame. The constructor only stores the ids. createContentPanel hands
 * them to the Fileauth_ste model and runs the first query. The OK button then saves through that
 * same model before closing, while Cancel closes without saving.
 */
package com.callebex.efiles.fileauth;

import com.jidesoft.dialog.ButtonPanel;
import com.callebex.ide.dialog.StandardDialog;
import com.callebex.np.util.DefaultNPParam;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;

public class FileauthDlg extends StandardDialog {
	
	/**
	 * Ids of the files being authorized; the first is the file whose rows are shown and edited,
	 * and the rest receive a copy of its rows on save.
	 */
	Vector<String> fileids;
	/**
	 * Set in createContentPanel and read by the OK action, which saves through it.
	 */
	private Fileauth_ste steModel;

	public FileauthDlg(Frame frm,Vector<String> fileids) {
		super(frm, "设置文件授权", true);
		this.fileids=fileids;
	}

	@Override
	public JComponent createBannerPanel() {
		// Returning null gives the dialog no banner area.
		return null;
	}

	@Override
	public JComponent createContentPanel() {
		// The frame is never shown; it only supplies the built model and its content pane.
		Fileauth_frame fileauth_frame = new Fileauth_frame();
		fileauth_frame.pack();

		steModel = (Fileauth_ste) fileauth_frame.getCreatedStemodel();
		// setFileids must come before doQuery, because the model takes its query condition from
		// the first id.
		steModel.setFileids(fileids);
		steModel.doQuery("");
	
		JComponent contentPane = (JComponent) fileauth_frame.getContentPane();
		contentPane.setPreferredSize(new Dimension(1000,500));
		return contentPane;
	}

	@Override
	public ButtonPanel createButtonPanel() {
		ButtonPanel panel=new ButtonPanel();
		JButton okbutton=new JButton();
		JButton cancelbutton=new JButton();
		okbutton.setName("OK");
		cancelbutton.setName("CANCEL");
		panel.addButton(okbutton,"AFFIRMATIVE");
		panel.addButton(cancelbutton,"CANCEL");
		okbutton.setAction(new AbstractAction("确定") {
			public void actionPerformed(ActionEvent actionEvent) {
				// OK closes with result 0, Cancel with -1. The save comes first, so the model's
				// save hooks run before the dialog is disposed; a failed save keeps it open.
				if (steModel.doSave() != 0) return;
				setDialogResult(0);
	        	setVisible(false);
	        	dispose();
			}
		});
		cancelbutton.setAction(new AbstractAction("关闭") {
			public void actionPerformed(ActionEvent actionEvent) {
				setDialogResult(-1);
	        	setVisible(false);
	        	dispose();
			}
		});

		// Enter triggers the OK action through the root pane's default button, so it also saves
		// before closing.
		setDefaultCancelAction(cancelbutton.getAction());
		setDefaultAction(okbutton.getAction());
		getRootPane().setDefaultButton(okbutton);
		
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		return panel;
	}
	
	public void pack() {
		// Centers the dialog each time it is packed.
		super.pack();
		localCenter();
	}
	
	public static void main(String[] args) {
        // Development entry point that sets debug connection values on DefaultNPParam and opens
        // the dialog for three sample file ids.
        DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid="data";
		DefaultNPParam.debugdbip="203.0.113.1";
		DefaultNPParam.debugdbusrname="demo_user";
		DefaultNPParam.debugdbpasswd="DB_PASSWORD";
		DefaultNPParam.prodcontext="npserver";
		
		Vector<String> fileids=new Vector<String>();
		fileids.add("677");
		fileids.add("701");
		fileids.add("734");
		FileauthDlg dlg=new FileauthDlg(null,fileids);
		dlg.pack();
		dlg.setVisible(true);
	}
	
}
