/*
 * Checks how np_op_rule rows of one test op drive the screen models. Before all tests, the op's
 * old rules are deleted and one rule of each type is inserted and committed. The rule engine is
 * then reloaded and user 0 logged in; after all tests the rules are deleted and the engine
 * reloaded again. The master screen Ruledste is expected to apply the order, combo box, cell
 * colour, modify ban, new-row values and save check, while a detail model on the same op applies
 * only the 细单 initial values.
 */
package com.callebex.np.gui.ste;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.rule.define.SendrowHelper;
import com.callebex.np.rule.define.SendrowInfo;
import com.callebex.np.rule.enginee.Ruleenginee;
import com.callebex.np.server.Testlogin;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.util.Npservice_ste;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.google.gson.Gson;

/** Each rule type of np_op_rule acts at its point of the screen model; the detail model runs the 细单 types. */
@Timeout(120)
class RuleDispatchTest {
	/**
	 * Kept as a string for the screens; rule() parses it to an int for the opid column, and
	 * clean() puts it into its delete text.
	 */
	static final String OPID = "99990";

	@BeforeAll
	static void rules() throws Exception {
		DefaultNPParam.debug = 1;
		// Removes rules left by an earlier run, so each rule type below exists once for the op.
		clean();
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			// Sets classname to init.Master and prodname to np on a new master row, as
			// masterRulesActAtTheirPoints checks.
			rule(con, "新增初始值", "classname:init.Master;prodname:np");
			// Sets only classname, so detailRunsTheDetailTypes expects prodname on a new detail
			// row to stay empty.
			rule(con, "细单新增初始值", "classname:init.Detail");
			// Expected to yield the clause order by command desc on the master screen.
			rule(con, "服务端排序", "command:desc");
			// Expression 1 is expected to refuse modifying any row, leaving its status 0 and a
			// message.
			rule(con, "根据条件禁止修改", "1");
			// Expected to paint the command column Color(255,0,0) and leave other columns
			// uncoloured.
			rule(con, "表格单元格数据颜色", "command,255");
			rule(con, "下拉选择", "modulename:系统:系统:bgtask:后台任务");
			// Before save, this runs the select with the row's command; a returned row makes the
			// save fail with 命令已存在.
			rule(con, "综合控制", "{\"name\":\"重复\",\"type\":\"查询检查\",\"triggetime\":\"保存前\","
					+ "\"selectsql\":\"select command from np_service where command=${command}\","
					+ "\"selectresulttreate\":\"查询有返回报错\",\"selectresulterrormessage\":\"命令已存在\"}");
			// The stored send-row rule; fieldUpdateTakesOnlyTheStoredRule later sends one built by
			// the same helper and one with another condition.
			rule(con, "发送选中记录到服务器", new Gson().toJson(sendrow("command='ping'")));
			// Committed before Ruleenginee.reload below, so the inserted rules are in the database
			// when it runs.
			con.commit();
		}
		Ruleenginee.reload();
		Testlogin.login();
	}

	/**
	 * Inserts one rule row for OPID; parseInt throws if OPID is not numeric.
	 */
	static void rule(Connection con, String ruletype, String expr) throws Exception {
		try (PreparedStatement ps = con.prepareStatement("insert into np_op_rule(opid,ruletype,expr) values(?,?,?)")) {
			ps.setInt(1, Integer.parseInt(OPID));
			ps.setString(2, ruletype);
			ps.setString(3, expr);
			ps.executeUpdate();
		}
	}

	/**
	 * Describes a button that sets prodname to np in np_service for the rows matching condwheres.
	 */
	static SendrowInfo sendrow(String condwheres) {
		SendrowInfo info = new SendrowInfo();
		info.setBtntitle("改产品");
		info.setTablename("np_service");
		info.setCondwheres(condwheres);
		info.addColumnupdatevalue("prodname", "np");
		return info;
	}

	@AfterAll
	static void clean() throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			// Deletes every rule of the test op, both those inserted above and any left by an
			// earlier run.
			try (PreparedStatement ps = con.prepareStatement("delete from np_op_rule where opid=" + OPID)) {
				ps.executeUpdate();
			}
			con.commit();
		}
		Ruleenginee.reload();
		// the screens here loaded the Ap values once for the run; the next test class loads its own
		java.lang.reflect.Field ap = Class.forName("com.callebex.npx.ap.Aphelper").getDeclaredField("roleopapvalues");
		ap.setAccessible(true);
		// A null target works here only because roleopapvalues is a static field.
		ap.set(null, null);
	}

	/**
	 * Screen of the test op whose error and warning texts are stored in message instead of going
	 * to the superclass handlers.
	 */
	static class Ruledste extends Npservice_ste {
		String message = null;

		Ruledste() {
			// A static factory is used because no instance method may run inside the super call's
			// argument.
			super(opframe());
		}

		static COpframe opframe() {
			COpframe f = new COpframe("规则");
			f.setOpid(OPID);
			return f;
		}

		public void errorMessage(String title, String msg) {
			// Only the last message is kept; a test clears it before the step whose message it
			// checks.
			message = msg;
		}

		public void warnMessage(String title, String msg) {
			message = msg;
		}
	}

	static class Detail extends CDetailModel {
		Detail() {
			loadDBColumnInfos();
			// Set after loadDBColumnInfos, with an engine for the same op as the master screen.
			ruleeng = new Ruleenginee(OPID);
		}

		public String getTablename() {
			return "np_service";
		}
	}

	@Test
	void masterRulesActAtTheirPoints() {
		Ruledste ste = new Ruledste();
		assertEquals("order by command desc", ste.getSqlOrderby());
		// Both rows match; with command sorted descending, select comes before ping, so row 0 is
		// select.
		ste.doQuery("command in ('ping','select')");
		assertEquals("select", ste.getItemValue(0, "command"));

		assertEquals("combobox", ste.getDBColumnDisplayInfo("modulename").getEditcomptype());
		assertEquals(new Color(255, 0, 0), ste.getCellColor(0, "command"));
		// classname has no colour rule, so it gets null.
		assertNull(ste.getCellColor(0, "classname"));

		// Row 0 is made current first, so doModify acts on it and the ban rule refuses it.
		ste.setRow(0);
		ste.doModify();
		assertEquals(0, ste.getdbStatus(0), "根据条件禁止修改");
		assertNotNull(ste.message);

		ste.doNew();
		// doNew appends, so the new row is the last one.
		int row = ste.getRowCount() - 1;
		assertEquals("init.Master", ste.getItemValue(row, "classname"));
		assertEquals("np", ste.getItemValue(row, "prodname"));

		// 综合控制 refuses a new row whose command exists
		ste.setItemValue(row, "command", "ping");
		// Cleared so the assertion below sees only the save's message.
		ste.message = null;
		// -1 is the refused save.
		assertEquals(-1, ste.doSave());
		assertTrue(ste.message.contains("命令已存在"), ste.message);
	}

	@Test
	void detailRunsTheDetailTypes() {
		Detail detail = new Detail();
		detail.doNew();
		assertEquals("init.Detail", detail.getItemValue(0, "classname"));
		// The master's prodname value is not applied to the detail row.
		assertEquals("", detail.getItemValue(0, "prodname"));
		// The order, colour and combo box rules are master-only, so the detail model shows none of
		// them.
		assertEquals("", detail.getSqlOrderby());
		assertNull(detail.getCellColor(0, "command"));
		assertFalse("combobox".equals(detail.getDBColumnDisplayInfo("modulename").getEditcomptype()));
	}

	@Test
	void fieldUpdateTakesOnlyTheStoredRule() throws Exception {
		Ruledste ste = new Ruledste();
		// Builds the screen's panel before the query, and getTable below uses the table from it.
		ste.getRootpanel();
		ste.doQuery("command='ping'");
		ste.getTable().setRowSelectionInterval(0, 0);
		new SendrowHelper(sendrow("command='ping'"), ste.getTable(), null).doSend();
		// Same description as the stored rule, so the selected ping row is updated and marked
		// 修改成功.
		assertEquals("修改成功", ste.getDBtableModel().getRecordThunk(0).getSavemessage());
		// a condition that no stored rule has is refused
		SendrowHelper other = new SendrowHelper(sendrow("command='select'"), ste.getTable(), null);
		assertThrows(Exception.class, other::doSend);
	}
}
