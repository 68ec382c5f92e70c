/*
 * Undecorated login dialog that startRun shows in place of the start dialog. doLogin checks the
 * fields, derives the server URL, saves the server and user to the properties file and sends the
 * login request. On success, afterLogin stores the user, the function list and the roles in shared
 * static holders, and then the dialog gives way to a new Clientframe. Proxy settings are applied
 * from the same Configer before any request is sent, and closing through the title bar or the exit
 * button ends the program.
 */
package com.callebex.npclient.system;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.client.RemoteConnector;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.env.Configer;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.MD5Helper;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.Startnpclient;
import com.callebex.npclient.presstest.ScriptRecorder;
import com.callebex.npserver.rptcenter.RptcentMgr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

/**
 * 登录对话框: 输入服务器地址(host:port)、用户和密码, 向服务器发npclient:login,
 * 成功后关闭启动窗口, 打开主窗口Clientframe. 服务器地址和用户记在conf/login.properties.
 * <p>
 * 登录应答: [0]"+OK"或错误文字; [1]ParamCommand: authstring, userid, username, deptid, deptname,
 * roleid, rolename, areaid, areaname, employeeopcode, deptopcode, mac, authunit, extern, 存在门店授权模式,
 * serverdate, npversion; [2]DataCommand 功能清单(opid, opcode, opname, prodname, modulename,
 * classname, 可有groupname); [3]DataCommand 可切换的角色(roleid, rolename).
 */
public class LoginDialogForSplash extends JDialog {
	private static final long serialVersionUID = 1L;
	static Category logger = Category.getInstance(LoginDialogForSplash.class);

	/**
	 * 当前用户可切换的角色, 列roleid, rolename
	 */
	public static DBTableModel cbrolemodel = null;

	/**
	 * Holds the server, user and proxy values; the same object is passed to the setup dialog, so
	 * changes made there are seen here.
	 */
	Configer configer = new Configer(new File("conf/login.properties"));
	JTextField tfServer = new JTextField(20);
	JTextField tfUser = new JTextField(20);
	JPasswordField pfPassword = new JPasswordField(20);
	JLabel lbMessage = new JLabel(" ");

	public LoginDialogForSplash() {
		// Modeless and without an owner, so it is a top-level window of its own while no main
		// window exists.
		super((java.awt.Frame) null, DefaultNPParam.loginwintitle != null ? DefaultNPParam.loginwintitle : "系统登录", false);
		setUndecorated(true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		// 边框用Toolkit异步读图, 先读完(Toolkit按url缓存), 免得第一次画时图的大小还是-1
		for (String name : new String[] { "left-01", "left-02", "right-01", "right-02" }) {
			URL url = getClass().getClassLoader().getResource("com/callebex/npclient/system/img/dialog_IE-" + name + ".png");
			if (url != null) new ImageIcon(url);
		}
		FilledDialogLayout layout = new FilledDialogLayout();
		getContentPane().setLayout(layout);
		// The title bar's close action exits the program, because there is no main window to
		// return to.
		DialogTitlebar titlebar = new DialogTitlebar(e -> System.exit(0));
		titlebar.setTitle(getTitle());
		layout.titlebar = titlebar;
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createLineBorder(Color.gray));
		JPanel top = new JPanel();
		top.setPreferredSize(new Dimension(10, 24));
		content.add(top, BorderLayout.NORTH);
		content.add(new LeftBorder(), BorderLayout.WEST);
		content.add(new RightBorder(), BorderLayout.EAST);
		content.add(new DialogStatusbar(), BorderLayout.SOUTH);
		content.add(createForm(), BorderLayout.CENTER);
		layout.content = content;
		// 先加的在上面: 标题栏盖在内容上
		getContentPane().add(titlebar);
		getContentPane().add(content);

		// Proxy system properties are set before any request, including the protocol probe in
		// setServerurl.
		NetsetupDlg.applyProxy(configer);
		String server = configer.get("server");
		tfServer.setText(server != null ? server : "localhost:8080");
		String userid = configer.get("userid");
		tfUser.setText(userid != null ? userid : "");
		setSize(420, 290);
		setLocationRelativeTo(null);
	}

	JPanel createForm() {
		JPanel form = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(6, 6, 6, 6);
		addLine(form, c, 0, "服务器", tfServer);
		addLine(form, c, 1, "用户", tfUser);
		addLine(form, c, 2, "密码", pfPassword);
		lbMessage.setForeground(Color.red);
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 2;
		// The message row spans both columns, and the button row added below inherits gridx 0 and
		// gridwidth 2 from these settings.
		form.add(lbMessage, c);

		JPanel buttons = new JPanel(new FlowLayout());
		JButton btnLogin = new JButton("登录");
		btnLogin.addActionListener(e -> doLogin());
		buttons.add(btnLogin);
		JButton btnSetup = new JButton("设置");
		// Updates defaultappsvrurl from the server currently typed in the field before the setup
		// dialog opens, even if it has not been saved yet.
		btnSetup.addActionListener(e -> {
			setServerurl(tfServer.getText().trim());
			LoginsetupDlg dlg = new LoginsetupDlg(this, configer);
			dlg.pack();
			dlg.setVisible(true);
		});
		buttons.add(btnSetup);
		// 压力测试脚本从登录开始录制,在主窗口"系统-停止录制"结束
		JButton btnRecord = new JButton("录制");
		btnRecord.addActionListener(e -> ScriptRecorder.getInstance().start());
		buttons.add(btnRecord);
		JButton btnExit = new JButton("退出");
		btnExit.addActionListener(e -> System.exit(0));
		buttons.add(btnExit);
		c.gridy = 4;
		form.add(buttons, c);
		// Pressing Enter in any field triggers login through the default button.
		getRootPane().setDefaultButton(btnLogin);
		return form;
	}

	/**
	 * Changes the shared constraints: the label goes in column 0 and the component in column 1,
	 * and gridwidth is reset to 1 on every call.
	 */
	void addLine(JPanel form, GridBagConstraints c, int y, String label, JComponent comp) {
		c.gridx = 0;
		c.gridy = y;
		c.gridwidth = 1;
		form.add(new JLabel(label), c);
		c.gridx = 1;
		form.add(comp, c);
	}

	/**
	 * 登录启动入口(Startnpclient按名字调用)
	 */
	public static void startRun() {
		// The logger starts on the calling thread. The dialog is built, the start dialog is
		// disposed and its static reference cleared, all on the event dispatch thread.
		ClientlogManager.startLogger();
		SwingUtilities.invokeLater(() -> {
			LoginDialogForSplash dlg = new LoginDialogForSplash();
			if (Startnpclient.startdlg != null) {
				Startnpclient.startdlg.dispose();
				Startnpclient.startdlg = null;
			}
			dlg.setVisible(true);
			// With a remembered user, the caret goes straight to the password field.
			if (dlg.tfUser.getText().length() > 0) {
				dlg.pfPassword.requestFocusInWindow();
			}
		});
	}

	/**
	 * @param server host:port, 或完整的url
	 */
	static void setServerurl(String server) {
		if (DefaultNPParam.debug == 1 || server.length() == 0) return;
		if (server.startsWith("http://") || server.startsWith("https://")) {
			DefaultNPParam.defaultappsvrurl = server;
			return;
		}
		ClienthttpsprotolManager pm = ClienthttpsprotolManager.getInstance();
		pm.testHostProtocal(server);
		String protocol = pm.getHttpprotocal() != null ? pm.getHttpprotocal() : "http";
		DefaultNPParam.defaultappsvrurl = protocol + "://" + server + "/" + DefaultNPParam.prodcontext
				+ "/clientrequest.do";
	}

	/**
	 * 登录请求: ParamCommand userid, password(MD5), mac, checkmac, useopcode, prelogin
	 */
	public static ClientRequest createLoginRequest(String userid, String password) {
		// The password goes through MD5Helper.MD5 before it is added. checkmac is always true and
		// prelogin always false here, while useopcode follows useopcodelogin.
		ClientRequest req = new ClientRequest("npclient:login");
		ParamCommand pc = new ParamCommand();
		pc.addParam("userid", userid);
		pc.addParam("password", MD5Helper.MD5(password));
		pc.addParam("mac", getMac());
		pc.addParam("checkmac", "true");
		pc.addParam("useopcode", DefaultNPParam.useopcodelogin ? "true" : "false");
		pc.addParam("prelogin", "false");
		req.addCommand(pc);
		return req;
	}

	/**
	 * 本机第一块网卡的地址, 如00-11-22-33-44-55(192.0.2.7)
	 */
	static String getMac() {
		// Takes the first interface that is up, is not loopback and has a hardware address. Each
		// byte becomes two upper-case hex digits joined by "-", so bytes 0A and FF give "0A-FF",
		// followed in parentheses by the interface's first address or an empty string. With no
		// such interface, or on any error, the constant string at the end is returned.
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en != null && en.hasMoreElements()) {
				NetworkInterface ni = en.nextElement();
				byte[] hw = ni.getHardwareAddress();
				if (ni.isLoopback() || !ni.isUp() || hw == null || hw.length == 0) continue;
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < hw.length; i++) {
					// %02X prints a byte as unsigned, so the byte -1 becomes "FF" rather than a
					// longer negative value.
					sb.append(i > 0 ? "-" : "").append(String.format("%02X", hw[i]));
				}
				Enumeration<InetAddress> addrs = ni.getInetAddresses();
				String ip = addrs.hasMoreElements() ? addrs.nextElement().getHostAddress() : "";
				return sb + "(" + ip + ")";
			}
		} catch (Exception e) {
			logger.error("读网卡地址失败", e);
		}
		return "00-00-00-00-00-00";
	}

	void doLogin() {
		String server = tfServer.getText().trim();
		String userid = tfUser.getText().trim();
		// A user id is always required; debug mode 1 also allows an empty server, because
		// setServerurl ignores the server then.
		if (userid.length() == 0 || (server.length() == 0 && DefaultNPParam.debug != 1)) {
			lbMessage.setText("请输入服务器地址和用户");
			return;
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			setServerurl(server);
			// The server and user are saved before the request is sent, so they are remembered
			// even when the login fails.
			configer.put("server", server);
			configer.put("userid", userid);
			configer.saveConfigfile();
			ServerResponse resp = SendHelper.sendRequest(createLoginRequest(userid, new String(pfPassword.getPassword())));
			String result = resp.getCommand();
			// Any reply that does not start with +OK is a refusal. A leading "-ERROR:" is
			// stripped, so "-ERROR:xyz" shows "xyz", and the password field is cleared.
			if (!result.startsWith("+OK")) {
				lbMessage.setText(result.startsWith("-ERROR:") ? result.substring(7) : result);
				pfPassword.setText("");
				return;
			}
			afterLogin(resp);
		} catch (Exception e) {
			logger.error("登录失败", e);
			lbMessage.setText("登录失败:" + e.getMessage());
			return;
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
		// Reached only after afterLogin has completed. The dialog is disposed before the main
		// window is built, and the Clientframe constructor reads the current user that afterLogin
		// set.
		dispose();
		Clientframe frame = new Clientframe(null);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * 保存登录应答中的用户、功能清单和角色
	 */
	static void afterLogin(ServerResponse resp) {
		// The reply must hold a ParamCommand at index 1 and a DataCommand at index 2, or the casts
		// fail. The auth string goes both to RemoteConnector and to the user record.
		ParamCommand pc = (ParamCommand) resp.commandAt(1);
		String authstring = pc.getValue("authstring");
		RemoteConnector.setAuthstring(authstring);
		Userruninfo u = new Userruninfo();
		u.setAuthstring(authstring);
		u.setUserid(pc.getValue("userid"));
		u.setUsername(pc.getValue("username"));
		u.setDeptid(pc.getValue("deptid"));
		u.setDeptname(pc.getValue("deptname"));
		u.setEntryid(pc.getValue("entryid"));
		u.setEntryidpure(pc.getValue("entryidpure"));
		u.setEntryname(pc.getValue("entryname"));
		u.setRoleid(pc.getValue("roleid"));
		u.setRolename(pc.getValue("rolename"));
		u.setExternal("true".equals(pc.getValue("extern")));
		u.setAuthareaid(pc.getValue("areaid"));
		// serverdate is applied only when it is present.
		if (pc.getValue("serverdate") != null) ClientUserManager.setServerDate(pc.getValue("serverdate"));
		// These optional values become user params only when present, so a missing key leaves no
		// entry at all.
		for (String key : new String[] { "mac", "areaname", "employeeopcode", "deptopcode", "authunit",
				"存在门店授权模式" }) {
			if (pc.getValue(key) != null) u.putParam(key, pc.getValue(key));
		}
		if (pc.getValue("npversion") != null) DefaultNPParam.npversion = pc.getValue("npversion");
		ClientUserManager.setCurrentUser(u);

		// The function list is stored on the user as opdbmodel before plugins are notified, then
		// built into NpopManager's tree. A failure to fetch favourites is logged and does not stop
		// the login.
		DBTableModel opdbmodel = ((DataCommand) resp.commandAt(2)).getDbmodel();
		// cbrolemodel is set only when a fourth command exists; otherwise it keeps its earlier
		// value, which is null on the first login.
		if (resp.getCommandcount() > 3) {
			cbrolemodel = ((DataCommand) resp.commandAt(3)).getDbmodel();
		}
		u.putParam("opdbmodel", opdbmodel);
		AfterLoginFaced.getInstance().fireAfterLogin(u);
		NpopManager.getInst().build(opdbmodel);
		try {
			NpopManager.getInst().fetchFavoriteop();
		} catch (RuntimeException e) {
			logger.error("取常用功能失败", e);
		}
		RptcentMgr.getInstance().reset();
	}
}
