/*
 * Drives the quick approval Swing screens in the same process as the server, after one login as
 * user 0. Setupfrm subclasses the designer so its dialogs go into a list the tests assert on. The
 * designer test builds a Qfinstance from a fee document model so the designer has an op, a table
 * and a row to check conditions against. The inbox and approval tests insert instance rows by SQL
 * and commit them before opening a screen, because the screens read through their own connections.
 * Queries run with the query thread off so results are ready when doQuery or doRetrieve returns.
 */
package com.callebex.qf.setup;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.npworkflow.client.Wf_instance_qry_ste;
import com.callebex.qf.approve.Instwait_ste;
import com.callebex.qf.common.Qf;
import com.callebex.qf.common.Qfinstance;
import com.callebex.qf.common.QfTestsupport;
import com.callebex.qf.testsa.Feedoc_ste;

/**
 * The screens of quick approval on the in-process server: the designer (opened for op 1047 as
 * 快速审批流程设置 opens it), the inbox (1045), the workflow instance viewer and the simple query line.
 */
@Timeout(120)
class QfscreensTest {

	@BeforeAll
	static void login() throws Exception {
		QfTestsupport.login();
	}

	@AfterAll
	static void clean() throws Exception {
		QfTestsupport.clean();
	}

	/** The designer with its messages kept instead of shown. */
	static class Setupfrm extends QfsetupFrm {
		/**
		 * Each title and message is appended as title:msg in call order, so tests check the last
		 * element or print the whole list on failure.
		 */
		Vector<String> messages = new Vector<String>();

		public void errorMessage(String title, String msg) {
			messages.add(title + ":" + msg);
		}

		public void warnMessage(String title, String msg) {
			messages.add(title + ":" + msg);
		}

		public void infoMessage(String title, String msg) {
			messages.add(title + ":" + msg);
		}
	}

	@Test
	void designerSavesChecksAndDeletesAFlowOfTheOp() throws Exception {
		QfTestsupport.clean();
		// The fee document model gives the designer one row, with amount 2000, for evaluating node
		// conditions.
		Feedoc_ste fee = new Feedoc_ste(null);
		fee.setOpid("1047");
		DBTableModel dm = fee.getDBtableModel();
		dm.appendRow();
		dm.setItemValue(0, "amount", "2000");
		Qfinstance inst = new Qfinstance();
		inst.setOpid("1047");
		inst.setOpdm(dm);
		inst.setOptablename("test_fee_doc");
		Setupfrm frm = new Setupfrm();
		// The instance is set before newQf, giving the designer its op, table and document row.
		frm.setQfinstance(inst);
		frm.newQf();
		// 核算单元 picked in the flow's form (总部) reaches the saved row
		((Qfsetuppane) frm.currentPane).formPanel.onHov("entryid", QfTestsupport.select("select entryid from pub_entry_v where entryname='总部'"));
		frm.newNode(frm.currentQf);
		Qf qf = frm.currentQf;
		qf.getNodes().get(0).setEntrycond("{总单.amount}>1000");
		// Borrows the role 1 right from a throwaway flow() node, so node 1 has a right when the
		// flow is saved and checked.
		qf.getNodes().get(0).getAuths().add(QfTestsupport.flow("1047", "", false, "", null).getNodes().get(0).getAuths().get(0));
		// doSave returns false on failure; the collected messages become the assertion text.
		assertTrue(frm.doSave(), frm.messages.toString());
		assertTrue(frm.currentQf.getPid().length() > 0);
		// The pick of 总部 is stored as entryid 1.
		assertEquals("1", QfTestsupport.select("select entryid from np_qf where pid=?", frm.currentQf.getPid()).getItemValue(0, "entryid"));
		assertEquals(1, QfTestsupport.select("select nodeid from np_qf_node where pid=? and levelid=1", frm.currentQf.getPid())
				.getRowCount());
		// Amount 2000 passes the condition above 1000 and node 1 has a right, so the check ends
		// with 检查完毕.
		frm.testFlow();
		assertEquals("检查完毕:检查完毕", frm.messages.lastElement());
		// after a level change a new node follows the last one; a node without rights fails the check
		frm.nodeUpdated(frm.currentQf, frm.currentQf.getNodes().get(0), true);
		frm.newNode(frm.currentQf);
		javax.swing.tree.TreeNode tn = frm.findNode(frm.currentQf);
		assertSame(frm.currentQf.getNodes().get(0), ((DefaultMutableTreeNode) tn.getChildAt(1)).getUserObject());
		// Nodes sit from child index 1 on, and the new node is placed after node 1.
		assertSame(frm.currentQf.getNodes().get(1), ((DefaultMutableTreeNode) tn.getChildAt(2)).getUserObject());
		frm.currentQf.getNodes().get(1).setEntrycond("{总单.amount}>5000");
		// Node 2 has a condition but no rights, so this check ends with a message starting 没有定义授权.
		frm.testFlow();
		assertTrue(frm.messages.lastElement().startsWith("没有定义授权"), frm.messages.toString());
		String pid = frm.currentQf.getPid();
		// deleteQf removes the saved flow and its nodes from the database, as the two counts below
		// confirm.
		assertTrue(frm.deleteQf(frm.currentQf));
		assertEquals(0, QfTestsupport.select("select pid from np_qf where pid=?", pid).getRowCount());
		assertEquals(0, QfTestsupport.select("select pid from np_qf_node where pid=?", pid).getRowCount());
		frm.dispose();
	}

	@Test
	void inboxListsTheWaitingDocumentsOfTheUser() throws Exception {
		QfTestsupport.clean();
		Qf qf = QfTestsupport.save(QfTestsupport.flow("1047", "收件", true, "", null));
		try (java.sql.Connection con = com.callebex.npserver.dbcp.DBConnectPoolFactory.getInstance().getConnection()) {
			// Builds by hand what a started flow leaves: an instance on D9 waiting at level 1 and
			// its detail row, which currval ties to the instance just inserted in the same
			// session.
			QfTestsupport.exec(con, "insert into np_qf_instance(instid,pid,opid,docid,statusflag,qfusestatus,nodeid,nextlevel)"
					+ " values(nextval('np_qf_instance_seq')," + qf.getPid() + ",1047,'D9','1','1'," + qf.getNodes().get(0).getNodeid() + ",1)");
			QfTestsupport.exec(con, "insert into np_qf_instance_dtl(instdtlid,instid,nodeid,levelid)"
					+ " values(nextval('np_qf_instance_dtl_seq'),currval('np_qf_instance_seq')," + qf.getNodes().get(0).getNodeid() + ",1)");
			// Committed so the inbox, reading on its own connection, sees the rows.
			con.commit();
		}
		CFrame frame = new CFrame("inbox");
		Instwait_ste ste = new Instwait_ste(frame);
		// With the query thread off, doQuery finishes before the row count is read.
		ste.setUsequerythread(false);
		ste.doQuery("");
		assertEquals(1, ste.getRowCount());
		assertEquals("D9", ste.getItemValue(0, "docid"));
		// The op name comes with the waiting row, here the name of op 1047.
		assertEquals("测试qf费用申请", ste.getItemValue(0, "opname"));
		// Alt+R returns like Alt+T
		assertNotNull(((JComponent) frame.getContentPane()).getActionMap().get("qfrefuse"));
		frame.dispose();
	}

	@Test
	void approverPassesADocumentInAFlowOfAnotherUnit() throws Exception {
		// user 0 is of 总部 (1); the flow is bound to 公司 (0), as the inbox names it by its pid
		QfTestsupport.clean();
		Qf qf = QfTestsupport.flow("1047", "公司", false, "", null);
		qf.setEntryid("0");
		qf = QfTestsupport.save(qf);
		try (java.sql.Connection con = com.callebex.npserver.dbcp.DBConnectPoolFactory.getInstance().getConnection()) {
			// Document 7 of department 0 with amount 2000, and an instance of this flow waiting at
			// node 1.
			QfTestsupport.exec(con, "insert into test_fee_doc(docid,deptid,amount) values(7,0,2000)");
			QfTestsupport.exec(con, "insert into np_qf_instance(instid,pid,opid,docid,statusflag,qfusestatus,nodeid,nextlevel)"
					+ " values(nextval('np_qf_instance_seq')," + qf.getPid() + ",1047,'7','1','1'," + qf.getNodes().get(0).getNodeid() + ",1)");
			QfTestsupport.exec(con, "insert into np_qf_instance_dtl(instdtlid,instid,nodeid,levelid)"
					+ " values(nextval('np_qf_instance_dtl_seq'),currval('np_qf_instance_seq')," + qf.getNodes().get(0).getNodeid() + ",1)");
			con.commit();
		}
		Vector<String> messages = new Vector<String>();
		// Only errorMessage is overridden, so error dialogs go to the list while other messages
		// keep their default handling.
		Feedoc_ste fee = new Feedoc_ste(null) {
			public void errorMessage(String title, String msg) {
				messages.add(title + ":" + msg);
			}
		};
		fee.setOpid("1047");
		fee.setUsequerythread(false);
		fee.doRetrieve("docid='7'");
		fee.setRow(0);
		// Approves row 0 in flow qf with memo 好; an empty message list afterwards means no error
		// was shown.
		fee.doQfaction(qf.getPid(), "审批通过", "好");
		assertEquals("[]", messages.toString());
		// np_qf_instance_v then shows the approval memo for document 7.
		assertEquals("审批通过", QfTestsupport.select("select qfmemo from np_qf_instance_v where docid='7'").getItemValue(0, "qfmemo"));
	}

	@Test
	void workflowViewerListsTheInstancesOfADocument() throws Exception {
		// Relies on the clean() run by login() having removed earlier rows for test_fee_doc, since
		// the count below is exact.
		try (java.sql.Connection con = com.callebex.npserver.dbcp.DBConnectPoolFactory.getInstance().getConnection()) {
			QfTestsupport.exec(con, "insert into np_wf_node_instance(tablename,docid,nodename) values('test_fee_doc','8','乙'),"
					+ "('test_fee_doc','8','甲'),('test_fee_doc','9','丙')");
			con.commit();
		}
		Wf_instance_qry_ste ste = new Wf_instance_qry_ste(null) {
			protected String getOtherWheres() {
				// Limits the viewer to document 8, so the row of document 9 is left out.
				return "tablename='test_fee_doc' and docid='8'";
			}
		};
		ste.setUsequerythread(false);
		ste.doQuery("");
		assertEquals(2, ste.getRowCount());
		assertEquals("乙", ste.getItemValue(0, "nodename"));
	}

	@Test
	void simpleQueryLineKeepsItsTitledUseCheckbox() {
		Querycondline line = new Querycondline(new Querycond(), new DBColumnDisplayInfo("name", "varchar", "名称"));
		JPanel panel = new JPanel();
		// placeComponent puts the use checkbox first on the panel and titles it with the column's
		// display name.
		line.placeComponent(panel, new CFormlayout(2, 2), true);
		assertSame(line.getCbUse(), panel.getComponent(0));
		assertEquals("名称", line.getCbUse().getText());
	}
}
