/*
 * Saves master/detail screens, Tsadocdtl_mde over t_sa_doc/t_sa_dtl and Rolepush_mde over
 * np_push/np_role_push, and counts the rows that reach the database. login clears every key the
 * tests use and seeds document 9913 with details 9913001 and 9913002. It also seeds detail 9933001
 * under rsaid 9933, which has no document, and then logs in. clean deletes the same keys
 * afterward. The screens' error boxes go into messages, which save shows when a save does not
 * return 0.
 */
package com.callebex.np.server.process;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.Testlogin;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.npclient.benchmark.Tsadocdtl_mde;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.pushplat.client.Rolepush_mde;

/** Master/detail saves: a deleted master takes its details; a new master marked modified is inserted;
 * a refused detail leaves its new master unsaved and new, and the next save writes both;
 * a detail is saved under its master's final key. */
class MdesaveTest {
	/**
	 * Shared by all tests and never cleared, so a failure message may also hold earlier tests'
	 * messages.
	 */
	static Vector<String> messages = new Vector<String>();

	@BeforeAll
	static void login() throws Exception {
		DefaultNPParam.debug = 1;
		clean();
		exec("insert into t_sa_doc(rsaid,docno) values (9913,'test24')");
		// Detail 9933001 exists so refusedDetailKeepsItsMasterNew can repeat an existing detail
		// id.
		exec("insert into t_sa_dtl(rsadtlid,rsaid,goodsname) values (9913001,9913,'a'),(9913002,9913,'b'),(9933001,9933,'c')");
		Testlogin.login();
	}

	@AfterAll
	static void clean() throws Exception {
		exec("delete from t_sa_dtl where rsaid in (9913,9933,9934,9935,9936)");
		exec("delete from t_sa_doc where rsaid in (9913,9934,9936)");
		exec("delete from np_role_push where pushid=9824");
		exec("delete from np_push where pushid=9824");
	}

	/**
	 * Each statement runs and commits on its own connection; StesaveTest uses this helper too.
	 */
	static void exec(String sql) throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement(sql)) {
			ps.executeUpdate();
			con.commit();
		}
	}

	static int count(String sql) throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			return new SelectHelper(sql).executeSelect(con).getRowCount();
		}
	}

	/**
	 * Builds both root panels before the test uses the models, as happens when the screen is
	 * shown.
	 */
	static CMdeModel shown(CMdeModel mde) {
		mde.getMasterModel().getRootpanel();
		mde.getDetailModel().getRootpanel();
		return mde;
	}

	/** op 1013, its error boxes kept in messages */
	static CMdeModel sadoc() {
		return shown(new Tsadocdtl_mde(null, "") {
			public void errorMessage(String title, String msg) {
				messages.add(msg);
			}
		});
	}

	static void save(CMdeModel mde) {
		assertEquals(0, mde.doSave(), messages.toString());
	}

	@Test
	void deletedMasterTakesItsDetails() throws Exception {
		// op 1013: query the document, delete it, save
		CMdeModel mde = sadoc();
		mde.getMasterModel().doQuery("rsaid=9913");
		assertEquals(1, mde.getMasterModel().getRowCount());
		// Only the master is deleted; both counts being 0 shows its two details went with it.
		mde.getMasterModel().doDel(0);
		save(mde);
		assertEquals(0, count("select rsaid from t_sa_doc where rsaid=9913"));
		assertEquals(0, count("select rsadtlid from t_sa_dtl where rsaid=9913"));
	}

	@Test
	void newMasterMarkedModifiedIsInserted() throws Exception {
		// op 1801: a new push with two roles; picking the roles marks the push modified (Rolepush_detail.doNew)
		CMdeModel mde = shown(new Rolepush_mde(null, "") {
			public void errorMessage(String title, String msg) {
				messages.add(msg);
			}
		});
		CSteModel master = mde.getMasterModel();
		master.doNew();
		int row = master.getRow();
		master.setItemValue(row, "pushid", "9824");
		master.setItemValue(row, "pushname", "test24");
		// Loads the details of the new master, none, so the rows appended next belong to it.
		mde.retrieveDetail(row);
		DBTableModel roles = mde.getDetailModel().getDBtableModel();
		for (String roleid : new String[] { "1", "2" }) {
			roles.appendRow();
			roles.setItemValue(roles.getRowCount() - 1, "roleid", roleid);
		}
		// Status 2 marks the new master modified, as picking roles does; the save must still
		// insert it, not update a row that isn't there.
		master.setdbStatus(row, 2);
		save(mde);
		assertEquals(1, count("select pushid from np_push where pushid=9824"));
		assertEquals(2, count("select roleid from np_role_push where pushid=9824"));
	}

	@Test
	void refusedDetailKeepsItsMasterNew() throws Exception {
		// op 1013: a new document whose detail repeats an existing detail id
		CMdeModel mde = sadoc();
		mde.getMasterModel().doNew();
		mde.getMasterModel().setItemValue(0, "rsaid", "9934");
		mde.retrieveDetail(0);
		mde.getDetailModel().getDBtableModel().appendRow();
		// 9933001 is already in t_sa_dtl, so the detail insert is refused and the save returns
		// nonzero.
		mde.getDetailModel().setItemValue(0, "rsadtlid", "9933001");
		assertNotEquals(0, mde.doSave());
		// The master keeps status 1, new, so the next save inserts it again instead of treating it
		// as saved.
		assertEquals(1, mde.getMasterModel().getdbStatus(0));
		// With a fresh detail id the same screen saves both rows, and the detail lands under 9934.
		mde.getDetailModel().setItemValue(0, "rsadtlid", "9934001");
		save(mde);
		assertEquals(1, count("select rsaid from t_sa_doc where rsaid=9934"));
		assertEquals(1, count("select rsadtlid from t_sa_dtl where rsadtlid=9934001 and rsaid=9934"));
	}

	@Test
	void detailTakesItsMastersFinalKey() throws Exception {
		// op 1013: a new document gets a detail, then its key is changed
		CMdeModel mde = sadoc();
		mde.getMasterModel().doNew();
		mde.getMasterModel().setItemValue(0, "rsaid", "9935");
		// The detail is created while the master's key is 9935; the key then changes to 9936
		// before the save.
		mde.getDetailModel().doNew();
		mde.getDetailModel().setItemValue(0, "rsadtlid", "9936001");
		mde.getMasterModel().setItemValue(0, "rsaid", "9936");
		save(mde);
		// The detail is found under 9936, so the save takes the master's key at save time, not its
		// value when the detail was created.
		assertEquals(1, count("select rsadtlid from t_sa_dtl where rsadtlid=9936001 and rsaid=9936"));
	}
}
