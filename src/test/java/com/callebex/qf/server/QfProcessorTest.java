/*
 * Exercises the quick approval flow store and the server's qf: commands after one login as user 0.
 * storeLoadDeleteRoundTrip calls QfdbFactory directly on one connection. The other tests go
 * through the request dispatcher, either with QfTestsupport.save or with send(), which packs
 * name/value pairs into a ParamCommand. Most tests call QfTestsupport.clean() first because they
 * count the flows of op 1047, and flows stored by earlier tests would change those counts. The
 * class-wide clean at the end removes what the last test stored.
 */
package com.callebex.qf.server;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.qf.common.Opqfs;
import com.callebex.qf.common.QfEngineer;
import com.callebex.qf.common.Qf;
import com.callebex.qf.common.Qfdata;
import com.callebex.qf.common.Qfdisablecommand;
import com.callebex.qf.common.QfTestsupport;
import com.google.gson.Gson;

/** The flows' store on PostgreSQL and the server's qf: commands. */
@Timeout(60)
class QfProcessorTest {

	@BeforeAll
	static void login() throws Exception {
		QfTestsupport.login();
	}

	@AfterAll
	static void clean() throws Exception {
		QfTestsupport.clean();
	}

	@Test
	void storeLoadDeleteRoundTrip() throws Exception {
		// Node 1 is entered above 1000 and node 2 above 5000; the flow starts automatically.
		Qf qf = QfTestsupport.flow("1047", "往返", true, "{总单.amount}>1000", "{总单.amount}>5000");
		Qfdata data = new Qfdata();
		data.setDataitemname("额度");
		data.setSql("select 1000 from dual");
		qf.addData(data);
		qf.addDisablecommand(new Qfdisablecommand("", "删除", ""));
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			// store and load run on the same uncommitted connection, so each load sees the store
			// before it without a commit.
			QfdbFactory.store(con, qf);
			Qf back = QfdbFactory.load(con, qf.getPid());
			assertTrue(back.isAutostart());
			assertEquals(2, back.getNodes().size());
			assertEquals(2, back.getNodes().get(1).getLevelid());
			// flow() sets neither the role name nor a pass action, so store or load must have
			// filled them in: role 1 by its name, node 1 with a pass action named 审批通过.
			assertEquals("系统管理员", back.getNodes().get(0).getAuths().get(0).getRolename());
			assertEquals("额度", back.getDatas().get(0).getDataitemname());
			assertEquals("删除", back.getDisablecommands().get(0).getCommand());
			assertEquals("审批通过", back.getNodes().get(0).getPassaction().getActionname());
			// a changed node and data item, a deleted node
			back.getNodes().get(0).setEntrycond("{总单.amount}>2000");
			// Dbstatus marks what store does with a row: 2 rewrites the node or data item, 3
			// deletes the node, as the loads below confirm.
			back.getNodes().get(0).setDbstatus(2);
			back.getNodes().get(1).setDbstatus(3);
			back.getDatas().get(0).setSql("select 2000 from dual");
			back.getDatas().get(0).setDbstatus(2);
			QfdbFactory.store(con, back);
			back = QfdbFactory.load(con, qf.getPid());
			assertEquals("select 2000 from dual", back.getDatas().get(0).getSql());
			assertEquals(1, back.getNodes().size());
			assertEquals("{总单.amount}>2000", back.getNodes().get(0).getEntrycond());
			QfdbFactory.deleteQf(con, qf.getPid());
			// The commit is needed because the checks below read through select(), which uses
			// another pooled connection.
			con.commit();
		}
		assertEquals(0, QfTestsupport.select("select pid from np_qf_node where pid=?", qf.getPid()).getRowCount());
		assertEquals(0, QfTestsupport.select("select pid from np_qf where pid=?", qf.getPid()).getRowCount());
		// The disable action row is still there after deleteQf; clean() removes such rows later
		// through its pid-not-in-np_qf condition.
		assertEquals(1, QfTestsupport.select("select pid from np_qf_disable_action where pid=?", qf.getPid()).getRowCount());
	}

	/**
	 * Params must come as name, value pairs; they all go in one ParamCommand after the command
	 * name.
	 */
	static ServerResponse send(String command, String... params) throws Exception {
		ClientRequest req = new ClientRequest(command);
		ParamCommand p = new ParamCommand();
		for (int i = 0; i < params.length; i += 2)
			p.addParam(params[i], params[i + 1]);
		req.addCommand(p);
		return SendHelper.sendRequest(req);
	}

	@Test
	void downloadKeepsFlowsInUseOfTheUsersUnit() throws Exception {
		QfTestsupport.clean();
		// Saved through the server so the flow gets a pid; the next flow differs only by usestatus
		// 0.
		Qf inuse = QfTestsupport.save(QfTestsupport.flow("1047", "使用", true, "", null));
		Qf stopped = QfTestsupport.flow("1047", "停用", true, "", null);
		stopped.setUsestatus("0");
		QfTestsupport.save(stopped);
		// Design mode lists both flows, while the normal download drops the stopped one.
		assertEquals(2, QfEngineer.downloadOpqfsDesignmode("1047").getQfs().size());
		Opqfs opqfs = QfEngineer.downloadOpqfs("1047");
		assertEquals(1, opqfs.getQfs().size());
		assertEquals("测试qf费用申请", opqfs.getOpname());
		// once a flow names an accounting unit, flows of no or another unit are left out
		Qf entry = QfTestsupport.flow("1047", "单元", true, "", null);
		entry.setEntryid("99");
		QfTestsupport.save(entry);
		assertEquals(0, QfEngineer.downloadOpqfs("1047").getQfs().size());
		// Asking QfProcessor for unit 99 returns that flow alone, so the empty list above comes
		// from the user's unit, not from the flow.
		assertEquals(1, QfProcessor.downloadOpqfs(DBConnectPoolFactory.getInstance().getConnection(), "1047", false, "99")
				.getQfs().size());

		ServerResponse resp = send("qf:删除流程", "pid", inuse.getPid());
		assertEquals("+OK", resp.getCommand());
		// After deleting 使用, design mode still lists two: 停用 and 单元.
		assertEquals(2, QfEngineer.downloadOpqfsDesignmode("1047").getQfs().size());
	}

	@Test
	void loggedInUserGetsTheFlowOfTheUnitOfTheDepartment() throws Exception {
		// user 0 (logged in above) is of department 总部 (1); 公司 is 0
		QfTestsupport.clean();
		// Each pair is a flow name and its entryid: unit 1, unit 0 and no unit.
		for (String[] f : new String[][] { { "F1", "1" }, { "F2", "0" }, { "F3", "" } }) {
			Qf qf = QfTestsupport.flow("1047", f[0], true, "", null);
			qf.setEntryid(f[1]);
			QfTestsupport.save(qf);
		}
		Opqfs opqfs = QfEngineer.downloadOpqfs("1047");
		// Only F1 matches the user's unit 1; F2 of unit 0 and F3 of no unit are both left out.
		assertEquals(1, opqfs.getQfs().size());
		assertEquals("F1", opqfs.getQfs().get(0).getPname());
	}

	@Test
	void rollbackConditionIsCheckedOnTheTable() throws Exception {
		Qf qf = QfTestsupport.flow("1047", "撤消", true, "", null);
		// The server checks the condition against the table named by optablename: a real column
		// gives +OK and an unknown one an -ERROR reply.
		qf.setRollbackapprovewheres("amount>100");
		ClientRequest req = new ClientRequest("qf:testrollbackapprovewheres");
		req.addCommand(new StringCommand(new Gson().toJson(qf)));
		ParamCommand p = new ParamCommand();
		p.addParam("optablename", "test_fee_doc");
		req.addCommand(p);
		assertEquals("+OK", SendHelper.sendRequest(req).getCommand());
		qf.setRollbackapprovewheres("nosuchcolumn>100");
		req = new ClientRequest("qf:testrollbackapprovewheres");
		req.addCommand(new StringCommand(new Gson().toJson(qf)));
		// The same ParamCommand is reused; it carries only optablename.
		req.addCommand(p);
		assertTrue(SendHelper.sendRequest(req).getCommand().startsWith("-ERROR"));
	}

	@Test
	void instanceCommands() throws Exception {
		QfTestsupport.clean();
		Qf a = QfTestsupport.save(QfTestsupport.flow("1047", "甲", false, "", null));
		Qf b = QfTestsupport.save(QfTestsupport.flow("1047", "乙", false, "", null));
		// Node ids come from the copies returned by save, since the flows built by flow() have
		// none.
		String nodea = a.getNodes().get(0).getNodeid(), nodeb = b.getNodes().get(0).getNodeid();
		assertEquals(0, QfEngineer.queryQfinstance("1047", a.getPid(), "D1").getRowCount());
		// Starts flow a on document D1 at level 1. entrydesc is stored with the waiting entry and
		// shows up in np_qf_instance_wait_v for role 1, the role flow() gives node 1.
		ServerResponse resp = send("qf:设置下个结点", "opid", "1047", "pid", a.getPid(), "docid", "D1", "deptid", "1",
				"invalidpid", "", "nodeid", nodea, "nextlevelid", "1", "entrydesc", "金额2000");
		// The reply's second command reports qfusestatus 1 for the started instance.
		assertEquals("1", ((ParamCommand) resp.commandAt(1)).getValue("qfusestatus"));
		assertEquals(1, QfTestsupport.select("select docid from np_qf_instance_wait_v where roleid=1 and entrydesc='金额2000'")
				.getRowCount());
		// the instance of another flow is voided when b starts
		send("qf:设置下个结点", "opid", "1047", "pid", b.getPid(), "docid", "D1", "deptid", "", "invalidpid", a.getPid(),
				"nodeid", nodeb, "nextlevelid", "1", "entrydesc", "");
		// invalidpid named a, so a's instance on D1 now reads statusflag 2 while b's instance
		// waits at level 1.
		assertEquals("2", QfEngineer.queryQfinstance("1047", a.getPid(), "D1").getItemValue(0, "statusflag"));
		var inst = QfEngineer.queryQfinstance("1047", b.getPid(), "D1");
		assertEquals("1", inst.getItemValue(0, "nextlevel"));

		// The step approves b's waiting detail at level 1, using instid and instdtlid from the
		// query above and sending statusflag 2.
		String[] step = { "pid", b.getPid(), "opid", "1047", "docid", "D1", "instid", inst.getItemValue(0, "instid"),
				"instdtlid", inst.getItemValue(0, "instdtlid"), "nodeid", "", "actionname", "审批通过", "actionmemo", "好",
				"oldlevelid", "1", "nextlevelid", "1", "entrydesc", "", "statusflag", "2" };
		resp = send("qf:审批", step);
		assertEquals("审批通过", ((ParamCommand) resp.commandAt(1)).getValue("qfmemo"));
		// a step that no longer waits is refused
		assertTrue(send("qf:审批", step).getCommand().contains("不在审批中"));

		// D2 has no instance yet; 无需审批 records one for flow a directly, with statusflag 2 and memo
		// 无需审批.
		resp = send("qf:无需审批", "opid", "1047", "pid", a.getPid(), "docid", "D2", "deptid", "", "dbtablename",
				"test_fee_doc", "dbdtltablename", "");
		assertEquals("无需审批", ((ParamCommand) resp.commandAt(1)).getValue("qfmemo"));
		assertEquals("2", QfEngineer.queryQfinstance("1047", a.getPid(), "D2").getItemValue(0, "statusflag"));
	}
}
