/*
 * Checks the client's op tree and related screens against the in-process server. NpopManager.build
 * turns the op list from the login response's third command into groups and nodes. Favourites are
 * added, fetched and removed through the server, and an op id with no node makes runOp return
 * null. Other tests check that the add-op dialog returns the last listed op, that the role switch
 * dialog hands the chosen role to after-login listeners, and that the 刷新报表菜单 button reloads a
 * report uploaded after the list was loaded.
 */
package com.callebex.npclient.system;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.awt.Frame;
import java.sql.Connection;
import java.sql.Statement;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.junit.jupiter.api.Test;

import com.callebex.np.client.RemoteConnector;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.runop.Opgroup;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.server.Testlogin;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.rptcenter.RptcentMgr;
import com.callebex.npserver.rptcenter.wrap.RptcentWrap;
import com.callebex.npserver.rptcenter.wrap.RptcentdirWrap;

/** The main window's op tree comes from the login's op list; an op the user lacks is refused; 刷新报表菜单 reloads the report list; 切换角色 hands the chosen role on. */
class OpTreeTest {

	@Test
	void treeFavouritesAndRefusal() throws Exception {
		DefaultNPParam.debug = 1;
		// This test sends its own login instead of calling Testlogin, so it keeps the response
		// whose commandAt(2) holds the op list.
		ServerResponse resp = SendHelper.sendRequest(LoginDialogForSplash.createLoginRequest("0", "admin"));
		DBTableModel ops = ((DataCommand) resp.commandAt(2)).getDbmodel();
		NpopManager m = NpopManager.getInst();
		m.build(ops);

		Opgroup sys = null;
		// If several top groups are named 系统管理, the last one found wins.
		for (Opgroup g : m.getTopgroup().getSubgroups())
			if (g.getGroupname().equals("系统管理"))
				sys = g;
		assertNotNull(sys);
		// At least three ops in the group, not an exact count.
		assertTrue(sys.getOpnodes().size() >= 3);
		assertEquals("com.callebex.npclient.util.Npservice_frame", m.getOpnode("901").getClassname());
		// screens that other screens open (report designer, runners and viewer, flow designer, parts of 1001) are no ops
		for (String opid : new String[] { "1041", "1043", "1044", "1046", "1002", "1003", "1050" })
			assertNull(m.getOpnode(opid));

		// Favourite requests go with the session, taken here from this test's own login response.
		RemoteConnector.setAuthstring(((ParamCommand) resp.commandAt(1)).getValue("authstring"));
		m.addMyOp("902");
		m.fetchFavoriteop();
		assertTrue(m.isFav("902"));
		// Exactly one favourite: any other favourite the user already has would fail this count.
		assertEquals(1, m.getFavgroup().getOpnodes().size());
		m.deleteMyOp("902");
		m.fetchFavoriteop();
		// The fetch after the delete reloads the list from the server, so the check sees the
		// server's state.
		assertFalse(m.isFav("902"));

		assertNull(m.getOpnode("999999"));
		// A main frame is open while runOp runs and is disposed in finally.
		Clientframe main = new Clientframe("NP");
		try {
			// 999999 has no node, so runOp gives null; 901, which the tree holds, gives a result.
			assertNull(new OpRunHepler().runOp("999999", false));
			assertNotNull(new OpRunHepler().runOp("901", true));
		} finally {
			main.dispose();
		}
	}

	@Test
	void addMyOpDialogListsOnlyTheOps() throws Exception {
		ServerResponse resp = SendHelper.sendRequest(LoginDialogForSplash.createLoginRequest("0", "admin"));
		DBTableModel ops = ((DataCommand) resp.commandAt(2)).getDbmodel();
		// The dialog is built only after the manager holds the op list from this login.
		NpopManager.getInst().build(ops);
		SelectMyOPDlg d = new SelectMyOPDlg(null);
		try {
			// the last row listed, picked with a double click or Enter, is the last op
			d.table.setRow(d.filteredModel.getRowCount() - 1);
			// Compared with the last op of the login's list, so the dialog lists the same ops in
			// the same order at its end.
			assertEquals(ops.getItemValue(ops.getRowCount() - 1, "opid"), d.getOpid());
		} finally {
			d.dispose();
		}
	}

	/**
	 * One update on a pooled connection, committed; the statement and connection close through
	 * try-with-resources.
	 */
	static void exec(String sql) throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate(sql);
			con.commit();
		}
	}

	@Test
	void switchedRoleIsTheUsersRoleForAfterLoginListeners() throws Exception {
		Testlogin.login();
		exec("insert into np_role(roleid,opcode,rolename) values (2,'TESTROLE','测试角色')");
		// Role 2 is linked to user 0, so the login's role list has a second row for the dialog.
		exec("insert into np_employee_role(employeeid,roleid) values (0,2)");
		String[] seen = new String[1];
		// The listener writes the role id and name it receives into a one-element array, which the
		// lambda may change.
		AfterLoginFaced.getInstance().addAfterLogin(u -> seen[0] = u.getRoleid() + " " + u.getRolename());
		SwitchroleDialog d = null;
		try {
			ServerResponse resp = SendHelper.sendRequest(LoginDialogForSplash.createLoginRequest("0", "admin"));
			// The role list is taken from a login sent after role 2 exists and set before the
			// dialog is built.
			LoginDialogForSplash.cbrolemodel = ((DataCommand) resp.commandAt(3)).getDbmodel();
			d = new SwitchroleDialog(null);
			((CEditableTable) ((JScrollPane) d.getContentPane().getComponent(0)).getViewport().getView()).setRow(1);
			d.onOk();
			assertEquals("2 测试角色", seen[0]);
		} finally {
			if (d != null)
				d.dispose();
			// Any Clientframe still open after onOk is disposed.
			for (Frame f : Frame.getFrames())
				if (f instanceof Clientframe)
					f.dispose();
			// The employee link is removed before the role it points to.
			exec("delete from np_employee_role where roleid=2");
			exec("delete from np_role where roleid=2");
			// Logs in again so later tests run with the user's own role.
			Testlogin.login();
		}
	}

	@Test
	void reportMenuButtonReloadsList() throws Exception {
		String oldhome = System.getProperty("nphome");
		File home = Files.createTempDirectory("rptmenu").toFile();
		// nphome points at an empty temp directory for this test; the old value is put back in
		// finally, or cleared if there was none.
		System.setProperty("nphome", home.getPath());
		// Creates the 报表中心 root under WEB-INF/databridgerpt of the temp home.
		new File(home, "WEB-INF/databridgerpt/报表中心").mkdirs();
		try {
			Testlogin.login();
			// Reset after nphome has changed and the login is done.
			RptcentMgr.getInstance().reset();
			RptcentdirWrap dir = new RptcentdirWrap();
			dir.dirname = "月报夹";
			dir.createUUID();
			ClientRequest req = new ClientRequest("rptcent:新建目录");
			ParamCommand pc = new ParamCommand();
			pc.addParam("parentdirpath", "报表中心");
			pc.addParam("gstring", dir.toGson());
			req.addCommand(pc);
			// Creates folder 月报夹 under 报表中心; its UUID lets the tree find the same folder later.
			assertEquals("+OK", SendHelper.sendRequest(req).getCommand());

			// the list is loaded (the double-click) and the folder selected
			LeftPanel lp = new LeftPanel();
			lp.refreshReports();
			lp.getTreerptdir().activeByobject(dir);

			// a report made in 1042 afterwards
			RptcentWrap rpt = new RptcentWrap();
			rpt.rptname = "日报";
			rpt.createUUID();
			byte[] file = rpt.toGson().getBytes(StandardCharsets.UTF_8);
			req = new ClientRequest("rptcent:上传报表文件");
			pc = new ParamCommand();
			// Sent as one chunk: start 0, length the whole byte count, finished true.
			pc.addParam("length", "" + file.length);
			pc.addParam("startpos", "0");
			pc.addParam("finished", "true");
			// The report goes into the folder selected above.
			pc.addParam("rptdirpath", "报表中心/月报夹");
			pc.addParam("rptname", "日报");
			req.addCommand(pc);
			req.addCommand(new BinfileCommand(file, 0, file.length));
			assertEquals("+OK", SendHelper.sendRequest(req).getCommand());

			// The button is the first component on the right side of the panel's split pane.
			JButton button = (JButton) ((JPanel) ((JSplitPane) lp.getComponent(0)).getRightComponent()).getComponent(0);
			assertEquals("刷新报表菜单", button.getText());
			button.doClick();
			RptcentdirWrap shown = lp.getTreerptdir().getCurrentdir();
			// After the click, the same folder is still current and now lists 日报.
			assertEquals(dir.dirid, shown.dirid);
			assertEquals("日报", shown.reports.get(0).rptname);
		} finally {
			if (oldhome == null)
				System.clearProperty("nphome");
			else
				System.setProperty("nphome", oldhome);
		}
	}
}
