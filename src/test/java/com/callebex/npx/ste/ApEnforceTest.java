/*
 * Checks that Ap values stored in np_op_ap change how screens behave. aps() inserts the non-empty
 * APS values for role 1 on op 903, and resetAp() clears Aphelper's cached values through
 * reflection so that screens built afterwards read the new values. Tests build Npservice_ste on op
 * 903 or Tsadocdtl_mde on op 1013 and check saving, export, reprint, hidden columns, initial
 * values and e-file rights. The dialog test writes values through ApSetupupDlgBase, then runs
 * clean() and aps() again so the seeded values are back for the other tests, whatever order they
 * run in.
 */
package com.callebex.npx.ste;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.Testlogin;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.benchmark.Tsadocdtl_mde;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npclient.util.Npservice_ste;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

/** The Ap values the Ap dialogs write are enforced by the screen (role 1 on op 903). */
@Timeout(120)
class ApEnforceTest {
	/**
	 * Name/value pairs; an empty value is not inserted but is still deleted in clean, so
	 * hide_command and initvalue_modulename start unset and only the dialog test sets them.
	 */
	static final String[][] APS = { { "forbidsave", "true" }, { "forbidexport", "true" }, { "forbidreprint", "true" },
			{ "hide_classname", "true" }, { "opefiles.np服务.upload", "0" }, { "opefiles.np服务.delete", "1" }, { "hide_command", "" },
			{ "initvalue_prodname", "np" }, { "initvalue_modulename", "" } };

	@BeforeAll
	static void aps() throws Exception {
		DefaultNPParam.debug = 1;
		clean();
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			for (String[] ap : APS) {
				if (ap[1].length() == 0)
					continue;
				try (PreparedStatement ps = con.prepareStatement("insert into np_op_ap(roleopid,apname,apvalue)"
						+ " select roleopid,?,? from np_role_op where roleid=1 and opid=903")) {
					ps.setString(1, ap[0]);
					ps.setString(2, ap[1]);
					ps.executeUpdate();
				}
			}
			con.commit();
		}
		resetAp();
		Testlogin.login();
	}

	@AfterAll
	static void clean() throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			for (String[] ap : APS) {
				// Deletion goes by ap name across all roles and ops, so it also removes the
				// forbidexport row the master/detail test adds for op 1013.
				try (PreparedStatement ps = con.prepareStatement("delete from np_op_ap where apname=?")) {
					ps.setString(1, ap[0]);
					ps.executeUpdate();
				}
			}
			con.commit();
		}
		resetAp();
	}

	static void resetAp() throws Exception {
		// Setting the static roleopapvalues to null drops Aphelper's cache; this has to follow
		// every change to np_op_ap, or screens keep the old values.
		java.lang.reflect.Field ap = Class.forName("com.callebex.npx.ap.Aphelper").getDeclaredField("roleopapvalues");
		ap.setAccessible(true);
		ap.set(null, null);
	}

	@Test
	void eachApValueIsEnforced() {
		COpframe frame = new COpframe("np服务");
		frame.setOpid("903");
		Npservice_ste ste = new Npservice_ste(frame);
		// hide_classname=true hides classname, while command has no hide value and stays shown.
		assertTrue(ste.getDBColumnDisplayInfo("classname").isHide());
		assertFalse(ste.getDBColumnDisplayInfo("command").isHide());
		ste.doNew();
		assertEquals("np", ste.getItemValue(0, "prodname"), "initial value of a new row");
		// forbidsave makes doSave return -1.
		assertEquals(-1, ste.doSave(), "forbidsave");
		assertEquals(0, ste.on_actionPerformed("导出为"), "forbidexport stops the export");
		assertTrue(ste.isForbidReprint());
		// opefiles.np服务.upload 0 forbids uploads, while delete 1 allows deletes.
		assertFalse(ste.canEfileupload());
		assertTrue(ste.canEfiledelete());
		assertTrue(ste.canEfiledownload(), "not set: allowed");
		frame.dispose();
	}

	@Test
	void masterDetailExportIsForbidden() throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(
				"insert into np_op_ap(roleopid,apname,apvalue) select roleopid,'forbidexport','true' from np_role_op where roleid=1 and opid=1013")) {
			ps.executeUpdate();
			con.commit();
		}
		resetAp();
		Tsadocdtl_mde mde = new Tsadocdtl_mde(null, "");
		mde.setOpid("1013");
		// on_actionPerformed is looked up on the class that declares it and made accessible so the
		// test can call it directly.
		Method m = CMdeModel.class.getDeclaredMethod("on_actionPerformed", String.class);
		m.setAccessible(true);
		// Both the master's 导出 and the detail's 导出为 must return 0 when export is forbidden.
		assertEquals(0, m.invoke(mde, "导出"), "the master's 导出");
		m = CSteModel.class.getDeclaredMethod("on_actionPerformed", String.class);
		m.setAccessible(true);
		assertEquals(0, m.invoke(mde.getDetailModel(), "导出为"), "the detail's 导出为");
	}

	@Test
	void efileRightsOfARoleWithoutTheOpShowOneError() {
		java.util.List<String> messages = new java.util.ArrayList<>();
		Clientframe main = new Clientframe("NP");
		// Role 9999 has no op 1013 saved, so building the dialog alone must raise exactly the one
		// message 先保存角色再设置.
		new OpefileapSetupdlg(null, "电子档案授权", "9999", "1013", null) {
			public void errorMessage(String title, String msg) {
				messages.add(msg);
			}
		};
		main.dispose();
		assertEquals(java.util.List.of("先保存角色再设置"), messages);
	}

	@Test
	void dialogShowsAndSavesARolesApValues() throws Exception {
		COpframe frame = new COpframe("np服务");
		frame.setOpid("903");
		Npservice_ste ste = new Npservice_ste(frame);
		ApSetupupDlgBase dlg = new ApSetupupDlgBase(frame, "授权属性设置", ste);
		dlg.buildUi("903", ste.getFormcolumndisplayinfos());
		// The role combo is set to the index where roleid 1 sits in the dialog's role list.
		dlg.cbrole.setSelectedIndex(dlg.dmroles.searchColumnvalue("roleid", "1"));
		// The dialog must show the seeded values: forbidsave=true leaves 可保存 unchecked, and
		// hide_classname=true shows flag "1".
		assertFalse(dlg.cbcansave.isSelected());
		assertTrue(dlg.cbcanquery.isSelected());
		assertEquals("1", dlg.dmhide.getItemValue(dlg.dmhide.searchColumnvalue("colname", "classname"), "flag"));

		dlg.cbcansave.setSelected(true);
		dlg.dmhide.setItemValue(dlg.dmhide.searchColumnvalue("colname", "command"), "flag", "1");
		// The initial value np seeded for prodname must be shown before modulename gets 系统.
		assertEquals("np", dlg.dmcolinit.getItemValue(dlg.dmcolinit.searchColumnvalue("colname", "prodname"), "flag"));
		dlg.dmcolinit.setItemValue(dlg.dmcolinit.searchColumnvalue("colname", "modulename"), "flag", "系统");
		assertTrue(dlg.saveApvalues());
		resetAp();
		// After saving and clearing the cache, 可保存 is stored as forbidsave "false", and the new
		// hide and initial values read back as set.
		assertEquals("false", ste.getApvalue("forbidsave"));
		assertEquals("true", ste.getApvalue("hide_command"));
		assertEquals("true", ste.getApvalue("hide_classname"));
		assertEquals("系统", ste.getApvalue("initvalue_modulename"));
		dlg.dispose();
		frame.dispose();
		// clean() followed by aps() puts back the seeded values the dialog changed, so later tests
		// see the original setup.
		clean();
		aps();
	}
}
