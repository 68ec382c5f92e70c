/*
 * Shows a modal dialog that edits the authorization rows of one directory. createContentPanel
 * borrows the content pane of a Dirauth_frame, points its Dirauth_ste model at the given directory
 * id and queries it. The OK button saves through that same model and closes the dialog, while the
 * cancel button closes it without saving. pack also centres the dialog.
 */
package com.callebex.efiles.dirauth;

import com.jidesoft.dialog.ButtonPanel;
import com.callebex.ide.dialog.StandardDialog;
import com.callebex.np.util.DefaultNPParam;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * <p>Title: com.callebex.efiles.dirauth</p>
 * <p>Description: 设置目录授权</p>
 */

public class DirauthDlg extends StandardDialog {
	/**
	 * Directory id given to the constructor; it is copied into the model before the first query.
	 */
	String dirId;
	/**
	 * Model of the embedded frame, assigned in createContentPanel; the OK action calls doSave on
	 * it, so it must be set before OK is pressed.
	 */
	private Dirauth_ste ste;
	
	public DirauthDlg(Frame frm, String dirid) {
		super(frm, "设置目录授权", true);
		dirId = dirid;
	}

	/**
	 * 不使用顶部条幅
	 * 
	 * @return null
	 */
	public JComponent createBannerPanel() {
		return null;
	}

	/**
	 * 创建页面主体对话框部分，可重定义，但不能为null
	 * 
	 * @return 返回页面主体空间
	 */
	public JComponent createContentPanel() {
		Dirauth_frame dirauth_frame = new Dirauth_frame();
		dirauth_frame.pack();
		ste = (Dirauth_ste) dirauth_frame.getCreatedStemodel();
		// The id must be set before doQuery because the model builds its filter from it; without
		// this the model's default "0" would be queried.
		ste.setDirid(dirId);
		ste.doQuery("");
		JComponent contentPane = (JComponent) dirauth_frame.getContentPane();
		// The borrowed content pane is sized to 1000 by 500 so that the dialog's pack gives it
		// that space.
		contentPane.setPreferredSize(new Dimension(1000, 500));
		
		return contentPane;
	}

	/**
	 * 创建按钮区，可重定义，但不能为null
	 * 
	 * @return 返回按钮空间
	 */
	public ButtonPanel createButtonPanel() {
		ButtonPanel buttonPanel = new ButtonPanel();

		JButton btnOk = new JButton();
		JButton btnCancel = new JButton();
		btnOk.setName("OK");
		btnCancel.setName("CANCEL");
		buttonPanel.addButton(btnOk, "AFFIRMATIVE");
		buttonPanel.addButton(btnCancel, "CANCEL");

		// the OK action
		btnOk.setAction(new AbstractAction("确定") {
			public void actionPerformed(ActionEvent e) {
				// The save runs before the dialog closes, and result 0 marks OK, while cancel sets
				// -1 instead.
				ste.doSave();
				setDialogResult(0);
				DirauthDlg.this.setVisible(false);
				DirauthDlg.this.dispose();
			}
		});

		// the Cancel action
		btnCancel.setAction(new AbstractAction("关闭") {
			public void actionPerformed(ActionEvent e) {
				setDialogResult(-1);
				DirauthDlg.this.setVisible(false);
				DirauthDlg.this.dispose();
			}
		});

		setDefaultCancelAction(btnCancel.getAction());
		setDefaultAction(btnOk.getAction());
		getRootPane().setDefaultButton(btnOk);

		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		return buttonPanel;
	}
	
	public void pack() {
		super.pack();
		localCenter();
	}
	
	/**
	 * 测试函数
	 * @param args
	 */
	public static void main(String[] args) {
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;
		DefaultNPParam.debugdbsid = "orcl";
		DefaultNPParam.debugdbip = "203.0.113.245";
		DefaultNPParam.debugdbusrname = "dbuser1";
		DefaultNPParam.debugdbpasswd = "<db-password>";
		DefaultNPParam.prodcontext = "npserver";
		DirauthDlg dlg = new DirauthDlg(null,"0");
		dlg.pack();
		dlg.setVisible(true);
	}
}
