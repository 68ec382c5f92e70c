/*
 * Exercises the quick approval engine on the in-process server, mostly with fee documents of op
 * 1047. QfTestsupport logs in, builds and saves flows whose arguments are the op, the flow name,
 * the autostart flag and the level 1 and level 2 conditions, and clears approval data before each
 * test, so counts such as the inbox size start from zero. Feedoc collects the screen's messages so
 * assertions can read them, and act repeats what the inbox does. The tests follow documents
 * through levels and actions, the locks on documents in approval, flows of another unit, the
 * attachment window, detail conditions, node search, flow choice and expression functions.
 */
package com.callebex.qf.common;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.callebex.np.anyprint.impl.Tocnmoney;
import com.callebex.np.auth.UserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.client.RemoteConnector;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Opefileslistframe;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.p2p.task.FileuriManagerServer;
import com.callebex.qf.testsa.Feedoc_ste;
import com.callebex.qf.testsa.Sadoc_mde;

/**
 * The quick approval engine on the in-process server: fee documents (op 1047) through a two-level
 * flow, the node search, the start rules, the actions and the expression functions.
 */
@Timeout(120)
class QfEngineerTest {

	@BeforeAll
	static void login() throws Exception {
		QfTestsupport.login();
	}

	@BeforeEach
	void cleanBefore() throws Exception {
		// Clearing before each test keeps instances from earlier tests out of the counts, such as
		// the 3 inbox rows or the single np_qf_instance row.
		QfTestsupport.clean();
	}

	@AfterAll
	static void clean() throws Exception {
		QfTestsupport.clean();
	}

	/** The fee screen with its messages kept instead of shown. */
	static class Feedoc extends Feedoc_ste {
		/**
		 * Each entry is "title:msg", in the order the screen reported it.
		 */
		Vector<String> messages = new Vector<String>();

		Feedoc() {
			super(null);
			setOpid("1047");
			// The query thread is switched off so that retrieved rows are in the model as soon as
			// the call returns.
			setUsequerythread(false);
			// The root panel is built before use, so the screen has its model and controls.
			getRootpanel();
		}

		public void errorMessage(String title, String msg) {
			messages.add(title + ":" + msg);
		}

		public void warnMessage(String title, String msg) {
			messages.add(title + ":" + msg);
		}

		public void infoMessage(String title, String msg) {
			messages.add(title + ":" + msg);
		}

		/**
		 * Returns the index of the new row, which is the row count before the append; on an empty
		 * model the first call returns 0.
		 */
		int add(String amount) {
			int row = dbmodel.getRowCount();
			dbmodel.appendRow();
			dbmodel.setItemValue(row, "deptid", "1");
			dbmodel.setItemValue(row, "amount", amount);
			return row;
		}
	}

	static String docid(Feedoc ste, int row) {
		// The docid is read after savetoserver, once the document has been saved.
		return ste.getDBtableModel().getItemValue(row, "docid");
	}

	static String memo(String docid) throws Exception {
		// qfmemo is the instance's status text, such as 无需审批 or 等待2级审批.
		return QfTestsupport.select("select qfmemo from np_qf_instance_v where opid=1047 and docid=?", docid)
				.getItemValue(0, "qfmemo");
	}

	/** As the inbox does: the op's model retrieves the document, then runs the action. */
	static void act(String pid, String docid, String action) {
		// A separate screen instance, not the caller's, so the action runs against a freshly
		// retrieved document as it does from the inbox.
		Feedoc opmodel = new Feedoc();
		opmodel.doRetrieve("docid='" + docid + "'");
		opmodel.setRow(0);
		// The reason is "理由" plus the action name, which later shows up as actionmemo, e.g.
		// 理由审批通过.
		opmodel.doQfaction(pid, action, "理由" + action);
		// Any message means the action was refused; the assertion prints them.
		assertEquals(0, opmodel.messages.size(), opmodel.messages.toString());
	}

	@Test
	void feeDocsAreApprovedThroughTheFlow() throws Exception {
		// Level 1 needs amount > 1000 and level 2 needs > 5000. Traced: 500 needs no approval,
		// 2000 and 3000 stop at level 1, and 6000 goes to level 2 after level 1, so the inbox
		// holds three rows at level 1.
		Qf qf = QfTestsupport.flow("1047", "费用审批", true, "{总单.amount}>1000", "{总单.amount}>5000");
		// The 下一行 command is disabled until the document has passed approval.
		qf.addDisablecommand(new Qfdisablecommand("", "下一行", ""));
		qf = QfTestsupport.save(qf);
		Feedoc ste = new Feedoc();
		int r500 = ste.add("500"), r2000 = ste.add("2000"), r6000 = ste.add("6000"), r3000 = ste.add("3000");
		assertEquals(0, ste.savetoserver());
		assertEquals("无需审批", memo(docid(ste, r500)));
		DBTableModel inbox = QfTestsupport.select("select docid,levelid from np_qf_instance_wait_v where roleid=1 order by docid");
		assertEquals(3, inbox.getRowCount());
		assertEquals("1", inbox.getItemValue(0, "levelid"));

		// a disabled command is refused until the document passed
		ste.setRow(r2000);
		// While 2000 is waiting, moving to the next row is refused, so the row stays and the
		// refusal message is added.
		ste.actionPerformed(new ActionEvent(ste, 0, "下一行"));
		assertEquals(r2000, ste.getRow());
		assertTrue(ste.messages.lastElement().contains("审批通过前不能下一行"));
		act(qf.getPid(), docid(ste, r2000), "审批通过");
		assertEquals("审批通过", memo(docid(ste, r2000)));
		ste.actionPerformed(new ActionEvent(ste, 0, "下一行"));
		assertEquals(r2000 + 1, ste.getRow());

		// 6000 passes level 1, but it also meets > 5000, so it waits at level 2 instead of
		// finishing.
		act(qf.getPid(), docid(ste, r6000), "审批通过");
		assertEquals("等待2级审批", memo(docid(ste, r6000)));
		// The level 2 wait row has employeeid 0, the logged-in user.
		assertEquals(1, QfTestsupport.select("select docid from np_qf_instance_wait_v where employeeid=0 and docid=?",
				docid(ste, r6000)).getRowCount());
		act(qf.getPid(), docid(ste, r6000), "审批通过");
		assertEquals("审批通过", memo(docid(ste, r6000)));
		DBTableModel steps = QfTestsupport.select("select d.actionname,d.actionmemo,d.employeeid from np_qf_instance_dtl_v d,"
				+ "np_qf_instance_v i where d.instid=i.instid and i.docid=? order by d.instdtlid", docid(ste, r6000));
		// Two steps were recorded, one per level; the second carries the reason and employee 0.
		assertEquals(2, steps.getRowCount());
		assertEquals("理由审批通过", steps.getItemValue(1, "actionmemo"));
		assertEquals("0", steps.getItemValue(1, "employeeid"));

		// returned: may be sent again, then it waits at level 1 again
		act(qf.getPid(), docid(ste, r3000), "审批驳回");
		assertEquals("审批驳回", memo(docid(ste, r3000)));
		// Sending again goes through the edit control. A second submit while the document waits is
		// refused with 不能重复送审.
		Qfeditcontrol ctl = Qfeditcontrol.create(ste, ste);
		ctl.submit(r3000);
		assertEquals("等待1级审批", memo(docid(ste, r3000)));
		ctl.submit(r3000);
		assertTrue(ste.messages.lastElement().contains("不能重复送审"));
	}

	/** The attachment window of a record (右键 电子档案). */
	static class Opefiles extends Opefileslistframe {
		/**
		 * can and upload give the tests access to the window's canEfile and uploadFile.
		 */
		boolean can(String func) {
			return canEfile(func);
		}

		void upload() {
			uploadFile();
		}
	}

	@Test
	void docInApprovalCannotBeChangedUntilReturned() throws Exception {
		// Only 2000 is submitted; 3000 is saved but never sent, so it stays editable.
		Qf qf = QfTestsupport.save(QfTestsupport.flow("1047", "锁定", false, "{总单.amount}>1000", null));
		Feedoc ste = new Feedoc();
		int sent = ste.add("2000"), unsent = ste.add("3000");
		assertEquals(0, ste.savetoserver());
		((Qfeditcontrol) ste.getQfeditctl()).submit(sent);
		ste.setRow(sent);
		// Modify and delete are both refused; the status stays 0, and the 不能修改 message comes just
		// before 不能删除.
		ste.doModify();
		ste.doDel(sent);
		assertEquals(0, ste.getdbStatus(sent));
		assertTrue(ste.messages.lastElement().contains("不能删除"), ste.messages.toString());
		assertTrue(ste.messages.get(ste.messages.size() - 2).contains("不能修改"), ste.messages.toString());
		Opefiles files = new Opefiles();
		// The window is bound to the submitted document: upload is refused while it is in
		// approval, but download is allowed.
		files.doQuery(ste, "1047", ste.getTitle(), docid(ste, sent));
		assertFalse(files.can("upload"));
		assertTrue(files.can("download"));

		// After the return, upload is allowed again and modify brings the row to status 2.
		act(qf.getPid(), docid(ste, sent), "审批驳回");
		assertTrue(files.can("upload"));
		ste.doModify();
		assertEquals(2, ste.getdbStatus(sent));
		// The row that was never submitted can be modified at any time.
		ste.setRow(unsent);
		ste.doModify();
		assertEquals(2, ste.getdbStatus(unsent));
		files.dispose();
	}

	@Test
	void docInAFlowOfAnotherUnitIsLockedAndNotSentAgain() throws Exception {
		// user 0 of 总部 (1) starts F1; a user of 公司 (0) gets only F2 for new documents
		for (String[] f : new String[][] { { "F1", "1" }, { "F2", "0" } }) {
			Qf qf = QfTestsupport.flow("1047", f[0], true, "", null);
			// F1 belongs to unit 1 and F2 to unit 0; both have an empty condition.
			qf.setEntryid(f[1]);
			QfTestsupport.save(qf);
		}
		Feedoc ste = new Feedoc();
		ste.add("2000");
		assertEquals(0, ste.savetoserver());
		// The user is switched to unit 0 for the checks; the finally block restores unit 1 so
		// later tests run as before.
		Userruninfo user = UserManager.getUser(RemoteConnector.getAuthstring());
		user.setEntryid("0");
		UserManager.saveUser(user);
		try {
			Feedoc gs = new Feedoc();
			// Seen from unit 0, the document is still locked by its F1 instance.
			gs.doRetrieve("docid=" + docid(ste, 0));
			gs.setRow(0);
			gs.doModify();
			gs.doDel(0);
			assertEquals(0, gs.getdbStatus(0));
			assertTrue(gs.messages.get(0).contains("不能修改"), gs.messages.toString());
			assertTrue(gs.messages.get(1).contains("不能删除"), gs.messages.toString());
			((Qfeditcontrol) gs.getQfeditctl()).submit(0);
			assertTrue(gs.messages.lastElement().contains("不能重复送审"), gs.messages.toString());
			// Still one instance, which shows that submitting under unit 0 did not start F2.
			assertEquals(1, QfTestsupport.select("select instid from np_qf_instance").getRowCount());
		} finally {
			user.setEntryid("1");
			UserManager.saveUser(user);
		}
	}

	@Test
	void attachmentWindowKeepsToItsRecordWhileTheScreenMovesOn() throws Exception {
		QfTestsupport.save(QfTestsupport.flow("1047", "附件", false, "{总单.amount}>1000", null));
		File root = Files.createTempDirectory("efilesroot").toFile();
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			// Removes leftover op 1047 attachment rows, sets the root and commits explicitly so
			// the server sees the new root.
			QfTestsupport.exec(con, "delete from np_efiles_op_file where opid=1047");
			QfTestsupport.exec(con, "delete from np_efiles_param where paramname='根目录'");
			QfTestsupport.exec(con, "insert into np_efiles_param(paramname,paramvalue) values('根目录','" + root + "')");
			con.commit();
		}
		FileuriManagerServer.getInstance().loadEfilerootdir();
		Feedoc ste = new Feedoc();
		int shown = ste.add("2000"), other = ste.add("3000");
		assertEquals(0, ste.savetoserver());
		Opefiles files = new Opefiles();
		files.doQuery(ste, "1047", ste.getTitle(), docid(ste, shown));
		// The screen moves to another document before the upload, but the file must still attach
		// to the document the window was opened for.
		ste.setRow(other);
		File f = new File(root, "发票.txt");
		Files.writeString(f.toPath(), "x");
		// The upload reads its file from the clipboard, given here as a one-file list.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return Arrays.asList(f);
			}
		}, null);
		files.upload();
		String sql = "select filename from np_efiles_op_file where opid=1047 and pkid=?";
		// If it fails, the screen's messages become the assertion text.
		assertEquals(1, QfTestsupport.select(sql, docid(ste, shown)).getRowCount(), ste.messages.toString());
		assertEquals(0, QfTestsupport.select(sql, docid(ste, other)).getRowCount());

		((Qfeditcontrol) ste.getQfeditctl()).submit(shown);
		assertFalse(files.can("delete"));
		// a query that leaves the document out: its window still refuses
		ste.doRetrieve("docid=" + docid(ste, other));
		assertFalse(files.can("delete"));
		assertFalse(files.can("upload"));
		files.dispose();
	}

	@Test
	void salesDocStartsOnADetailCondition() throws Exception {
		// A sales document starts this flow when any detail row has qty > 5.
		Qf qf = QfTestsupport.save(QfTestsupport.flow("1048", "销售", true, "{细单.qty}>5", null));
		Vector<String> messages = new Vector<String>();
		Sadoc_mde mde = new Sadoc_mde(null, "测试销售发货") {
			public void errorMessage(String title, String msg) {
				messages.add(msg);
			}
		};
		mde.setOpid("1048");
		// Both the master and the detail root panels are built before new rows are entered.
		mde.getMasterModel().getRootpanel();
		mde.getDetailModel().getRootpanel();
		// The first document has qty 2 and needs no approval; the second has 1 and 9, and the 9
		// starts the flow.
		String[][] docs = { { "2" }, { "1", "9" } };
		for (String[] qtys : docs) {
			mde.getMasterModel().doNew();
			mde.getMasterModel().setItemValue(mde.getMasterModel().getRow(), "deptid", "1");
			for (String qty : qtys) {
				mde.getDetailModel().doNew();
				mde.getDetailModel().setItemValue(mde.getDetailModel().getRow(), "qty", qty);
			}
			// A save that fails returns nonzero, and the collected messages become the assertion
			// text.
			assertEquals(0, mde.doSave(), messages.toString());
		}
		DBTableModel dm = mde.getMasterModel().getDBtableModel();
		assertEquals("无需审批", QfTestsupport.select("select qfmemo from np_qf_instance where opid=1048 and docid=?",
				dm.getItemValue(0, "said")).getItemValue(0, "qfmemo"));
		assertEquals("1", QfEngineer.queryQfinstance("1048", qf.getPid(), dm.getItemValue(1, "said")).getItemValue(0,
				"qfusestatus"));
		// the details of the waiting document stay as they are
		mde.getMasterModel().setRow(1);
		int details = mde.getDetailModel().getRowCount();
		// Adding a detail row to the waiting document is refused, so the detail count stays the
		// same.
		mde.getDetailModel().doNew();
		assertEquals(details, mde.getDetailModel().getRowCount());
		assertTrue(messages.lastElement().contains("细单不能修改"), messages.toString());
	}

	/**
	 * Builds an unsaved instance for op 1048 with one master row holding amount and one detail row
	 * per qty; the docid is "T" plus the amount, e.g. T3000.
	 */
	static Qfinstance instance(String amount, String... qtys) {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("amount", "number", "金额"));
		DBTableModel dm = new DBTableModel(cols);
		dm.appendRow();
		dm.setItemValue(0, "amount", amount);
		cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("qty", "number", "数量"));
		DBTableModel dtl = new DBTableModel(cols);
		for (int i = 0; i < qtys.length; i++) {
			dtl.appendRow();
			dtl.setItemValue(i, "qty", qtys[i]);
		}
		Qfinstance inst = new Qfinstance();
		inst.setOpid("1048");
		inst.setDocid("T" + amount);
		inst.setOpdm(dm);
		inst.setOpdtldm(dtl);
		return inst;
	}

	@Test
	void runLevelTakesFirstNodeAtOrAboveLevelWhoseConditionHolds() throws Exception {
		// These conditions name the columns by their titles, 金额 and 数量. Traced: 2000 with qty 1,1
		// gets level 1, and from level 2 finds nothing. 500 with 1,9 fails level 1 and takes level
		// 2. 500 with 9,1 from level 0 also gets level 2, because any detail row can qualify. 500
		// with 1,1 matches no node.
		Qf qf = QfTestsupport.flow("1048", "销售", false, "{总单.金额}>1000", "{细单.数量}>5");
		QfEngineer eng = new QfEngineer();
		Qfinstance inst = instance("2000", "1", "1");
		inst.setQf(qf);
		assertEquals(1, eng.runLevel(inst, 1).getNode().getLevelid());
		assertNull(eng.runLevel(inst, 2));
		inst = instance("500", "1", "9");
		inst.setQf(qf);
		assertEquals(2, eng.runLevel(inst, 1).getNode().getLevelid());
		inst = instance("500", "9", "1");
		inst.setQf(qf);
		assertEquals(2, eng.runLevel(inst, 0).getNode().getLevelid());
		inst = instance("500", "1", "1");
		inst.setQf(qf);
		assertNull(eng.runLevel(inst, 1));
	}

	@Test
	void qfStartChoosesOneFlow() throws Exception {
		// 甲 is autostart with amount > 1000; 乙 is not autostart, with amount > 100.
		QfEngineer eng = new QfEngineer();
		Qf a = QfTestsupport.save(QfTestsupport.flow("1048", "甲", true, "{总单.amount}>1000", null));
		Qf b = QfTestsupport.save(QfTestsupport.flow("1048", "乙", false, "{总单.amount}>100", null));
		Vector<Qf> qfs = new Vector<Qf>();
		qfs.add(a);
		qfs.add(b);
		// With start mode 1, 2000 meets both flows, which the engine refuses.
		Exception e = assertThrows(Exception.class, () -> eng.qfStart(qfs, instance("2000"), 1));
		assertTrue(e.getMessage().contains("一笔记录最多只能启动一个流程"), e.getMessage());
		// startmode 2: only the autostart flow; 乙 alone would apply
		assertEquals("0", eng.qfStart(new Vector<Qf>(qfs.subList(1, 2)), instance("200"), 2).getQfusestatus());
		// At 200, 甲 does not apply and mode 2 ignores 乙, so no approval is needed.
		QfactionResult r = eng.qfStart(qfs, instance("200"), 2);
		assertEquals("无需审批", r.getQfmemo());
		// At 3000 only 甲 is used under mode 2, and the instance waits at level 1.
		assertEquals("1", eng.qfStart(qfs, instance("3000"), 2).getQfusestatus());
		assertEquals("等待1级审批", QfTestsupport.select("select qfmemo from np_qf_instance where docid='T3000'")
				.getItemValue(0, "qfmemo"));
	}

	@Test
	void doActionSetsStatusPerAction() throws Exception {
		// All amounts are above 5000, so each document first waits at level 1. The action there
		// decides the result: 审批通过 moves on to level 2 with status 1, 审批拒绝 gives 3 and 审批驳回 gives
		// 5.
		Qf qf = QfTestsupport.save(QfTestsupport.flow("1047", "动作", false, "{总单.amount}>0", "{总单.amount}>5000"));
		Feedoc ste = new Feedoc();
		int pass = ste.add("7000"), refuse = ste.add("7001"), ret = ste.add("7002");
		assertEquals(0, ste.savetoserver());
		QfEngineer eng = new QfEngineer();
		String[] expect = { "审批通过:1:等待2级审批", "审批拒绝:3:审批拒绝", "审批驳回:5:审批驳回" };
		int[] rows = { pass, refuse, ret };
		for (int i = 0; i < rows.length; i++) {
			String[] e = expect[i].split(":");
			// Each document is started through qfStartagain with the control's flows in mode 1,
			// which gives status 1.
			Qfinstance inst = Qfeditcontrol.create(ste, ste).createInstance(rows[i]);
			QfactionResult start = eng.qfStartagain(Qfeditcontrol.create(ste, ste).qfs, inst, 1, "");
			assertEquals("1", start.getQfusestatus());
			DBTableModel dm = QfEngineer.queryQfinstance("1047", qf.getPid(), inst.getDocid());
			// A one-row model with the screen's columns, holding only the acted-on document.
			DBTableModel one = new DBTableModel(ste.getDBtableModel().getDisplaycolumninfos());
			one.addRecord(ste.getDBtableModel().getRecordThunk(rows[i]));
			// The instance id, step id and next level come from the queried instance.
			QfactionResult r = eng.doAction(ste, one, null, inst.getDocid(), qf, dm.getItemValue(0, "instid"),
					dm.getItemValue(0, "instdtlid"), Integer.parseInt(dm.getItemValue(0, "nextlevel")), e[0], "");
			assertEquals(e[1], r.getQfusestatus(), e[0]);
			assertEquals(e[2], r.getQfmemo(), e[0]);
		}
		// Afterwards the returned document has statusflag 1 and the refused one has 2.
		assertEquals("1", QfEngineer.queryQfinstance("1047", qf.getPid(), docid(ste, ret)).getItemValue(0, "statusflag"));
		assertEquals("2", QfEngineer.queryQfinstance("1047", qf.getPid(), docid(ste, refuse)).getItemValue(0, "statusflag"));
	}

	@Test
	void dataitemCalcerSumRowcountTocn() throws Exception {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("amount", "number", "金额"));
		DBTableModel dm = new DBTableModel(cols);
		// The amounts are 100, 200 and 300.
		for (int i = 0; i < 3; i++) {
			dm.appendRow();
			dm.setItemValue(i, "amount", String.valueOf(100 * (i + 1)));
		}
		QfDataitemcalcer c = new QfDataitemcalcer(dm, dm);
		java.util.HashMap<String, String> items = new java.util.HashMap<String, String>();
		items.put("额度", "250");
		c.setDataitemnamevaluemap(items);
		// compareTo ignores scale, so a sum of 600 matches however many decimals calc returns.
		assertEquals(0, new java.math.BigDecimal(c.calc(0, null, "sum(amount)")).compareTo(new java.math.BigDecimal(600)));
		assertEquals("3", c.calc(0, null, "rowcount()"));
		// 额度 250 plus the amount of row 0, 100, gives 350.
		assertEquals(Tocnmoney.toChinese("350"), c.calc(0, null, "tocn({自定义.额度}+{总单.amount})"));
		// nested expressions keep the row and the detail rows
		assertEquals(Tocnmoney.toChinese("200"), c.calc(1, null, "tocn({总单.amount})"));
		// Detail row 2 has 300, which is over 250, so the comparison yields "1".
		assertEquals("1", c.calc(0, new int[] { 2 }, "({细单.amount}>250)"));
		assertEquals("1", c.calc(0, new int[] { 2 }, "if({细单.amount}>{自定义.额度},1,0)"));
	}
}
