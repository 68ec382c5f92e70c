/*
 * Modal dialog that edits the proxy settings held in a Configer and applies them at once through
 * applyProxy, which the login dialog also calls at startup. onOk copies the trimmed fields into
 * the Configer, applies them and then lets the base class close the dialog.
 */
package com.callebex.npclient.system;

import com.callebex.np.env.Configer;
import com.callebex.np.gui.control.CDialogOkcancel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 代理设置: 是否使用http代理, 代理的地址和端口. 存在Configer的useproxy, proxyhost, proxyport,
 * 并设为本程序的http(s).proxyHost/proxyPort系统属性.
 */
public class NetsetupDlg extends CDialogOkcancel {
	private static final long serialVersionUID = 1L;
	Configer configer;
	JCheckBox cbUseproxy = new JCheckBox("使用代理");
	JTextField tfHost = new JTextField(20);
	JTextField tfPort = new JTextField(6);

	public NetsetupDlg(JDialog owner, Configer configer) {
		super(owner, "代理设置", true);
		this.configer = configer;
		// Only the exact text "true" ticks the checkbox; a missing host or port shows as empty.
		cbUseproxy.setSelected("true".equals(configer.get("useproxy")));
		tfHost.setText(configer.get("proxyhost") == null ? "" : configer.get("proxyhost"));
		tfPort.setText(configer.get("proxyport") == null ? "" : configer.get("proxyport"));
		JPanel form = new JPanel(new GridLayout(3, 2, 6, 6));
		form.add(cbUseproxy);
		form.add(new JLabel(""));
		form.add(new JLabel("代理地址"));
		form.add(tfHost);
		form.add(new JLabel("代理端口"));
		form.add(tfPort);
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(form, BorderLayout.CENTER);
		cp.add(createOkcancelPane(), BorderLayout.SOUTH);
		localCenter();
	}

	protected void onOk() {
		configer.put("useproxy", cbUseproxy.isSelected() ? "true" : "false");
		configer.put("proxyhost", tfHost.getText().trim());
		configer.put("proxyport", tfPort.getText().trim());
		applyProxy(configer);
		super.onOk();
	}

	/**
	 * 按配置设置或清除代理的系统属性
	 */
	public static void applyProxy(Configer configer) {
		String host = configer.get("proxyhost");
		// The proxy is used only when useproxy is "true" and the host is not empty. Otherwise the
		// properties for both schemes are cleared, so unticking the box or emptying the host turns
		// the proxy off. An empty port is not written: with a host and a blank port, only
		// http.proxyHost and https.proxyHost are set.
		boolean use = "true".equals(configer.get("useproxy")) && host != null && host.length() > 0;
		for (String p : new String[] { "http", "https" }) {
			if (use) {
				System.setProperty(p + ".proxyHost", host);
				String port = configer.get("proxyport");
				if (port != null && port.length() > 0) System.setProperty(p + ".proxyPort", port);
			} else {
				System.clearProperty(p + ".proxyHost");
				System.clearProperty(p + ".proxyPort");
			}
		}
	}
}
