/*
 * A modal dialog that edits the remote login of a Datasourcewrap in place. It shows the wrap's
 * current remoteuserid, and on OK writes back the trimmed user ID and an MD5 digest of the typed
 * password. The caller builds the wrap, shows the dialog, then reads remoteuserid and
 * remotepasswordmd5 back from the same object.
 */
package com.callebex.npserver.databridge.datasource;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.util.MD5Helper;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class DatasourceAuthdlg extends CDialogOkcancel {
	Datasourcewrap datasource = null;

	public DatasourceAuthdlg(String title, Datasourcewrap datasource) {
		super((Frame) null, "", true);
		this.datasource = datasource;
		initLayout();
		localCenter();

	}

	void initLayout() {
		Container con = this.getContentPane();
		con.setLayout(new BorderLayout());
		con.add(createMainPanel(), BorderLayout.CENTER);
		con.add(createOkcancelPane(), BorderLayout.SOUTH);
	}

	private CNumberTextField useridField;
	private JPasswordField passwordField;

	JPanel createMainPanel() {
		JPanel root = new JPanel();
		root.setLayout(new CFormlayout(2, 2));
		root.add(new JLabel("用户ID"));
		useridField = new CNumberTextField(0);
		useridField.setPreferredSize(new Dimension(200, 30));
		root.add(useridField, new CFormlineBreak());

		root.add(new JLabel("密码"));
		passwordField = new JPasswordField();
		passwordField.setPreferredSize(new Dimension(200, 30));
		root.add(passwordField, new CFormlineBreak());
		// Prefills the ID from the wrap; the password field always starts blank because the wrap
		// holds only a digest.
		useridField.setText(datasource.remoteuserid);
		return root;
	}

	/**
	 * Both checks run before any field is written, so returning at either one leaves the wrap
	 * unchanged. An empty password becomes an empty string only after the user confirms clearing
	 * it. The user ID is written last, just before the base class closes the dialog.
	 */
	protected void onOk() {
		if (useridField.getText().trim().length() == 0) {
			this.errorMessage("错误", "输入用户ID");
			return;
		}
		if (passwordField.getPassword().length == 0) {
			if (!YesnoDialog.yesno("提示", "确定把密码清空吗？")) {
				return;
			} else {// 选择了密码为空
				datasource.remotepasswordmd5 = "";
			}
		} else {
			String password = new String(passwordField.getPassword());
			// Only the MD5 digest is stored on the wrap, never the typed text.
			datasource.remotepasswordmd5=MD5Helper.MD5(password);
		}
		datasource.remoteuserid = useridField.getText().trim();
		super.onOk();
	}
}
