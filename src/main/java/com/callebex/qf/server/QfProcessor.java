/*
 * Dispatches the qf: approval commands. These download and save flow definitions, check a rollback
 * condition, and move a document's approval instance from node to node. Every branch shares the
 * one connection taken in process, and branches that write commit only after their helpers return.
 * Any exception rolls back and is turned into an "-ERROR:" reply instead of being thrown. The
 * instance helpers are used in a fixed order: openInstance finds or inserts the instance row,
 * closeWaitingstep stamps the step still open, updateInstance rewrites the instance state, and
 * addWaitingstep opens the next step. Each path here closes any open step before it adds a new
 * one.
 */
package com.callebex.qf.server;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.qf.common.Opqfs;
import com.callebex.qf.common.Qf;
import com.callebex.sql.postgres.ToPostgres;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

/**
 * Server side of the quick approval commands "qf:*" (QfEngineer, QfsetupFrm). Flows are kept with
 * QfdbFactory; running flows in np_qf_instance (one per document and flow) and their steps in
 * np_qf_instance_dtl (the step without actionname is the node the document waits at).
 * Reply [0] "+OK" or the error text.
 */
public class QfProcessor extends RequestProcessorAdapter {

	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		String command = req.getCommand();
		// A null command or one without the "qf:" prefix is passed on before any connection is
		// taken.
		if (command == null || !command.startsWith("qf:"))
			return super.process(userinfo, req, resp);
		Connection con = getConnection();
		try {
			if (command.equals("qf:下载功能所有的流程")) {
				ParamCommand pcmd = (ParamCommand) req.commandAt(1);
				// Design mode is on only for the exact string "1"; anything else, null included,
				// gets the filtered list.
				Opqfs opqfs = downloadOpqfs(con, pcmd.getValue("opid"), "1".equals(pcmd.getValue("designmode")),
						userinfo.getEntryid());
				resp.addCommand("+OK");
				resp.addCommand(new StringCommand(new Gson().toJson(opqfs)));
			} else if (command.equals("qf:保存流程")) {
				Qf qf = new Gson().fromJson(((StringCommand) req.commandAt(1)).getString(), Qf.class);
				QfdbFactory.store(con, qf);
				// Reloading after the store, on the same uncommitted connection, makes the reply
				// carry the flow as the database now holds it.
				qf = QfdbFactory.load(con, qf.getPid());
				con.commit();
				resp.addCommand("+OK");
				resp.addCommand(new StringCommand(new Gson().toJson(qf)));
			} else if (command.equals("qf:删除流程")) {
				QfdbFactory.deleteQf(con, ((ParamCommand) req.commandAt(1)).getValue("pid"));
				con.commit();
				resp.addCommand("+OK");
			} else if (command.equals("qf:testrollbackapprovewheres")) {
				Qf qf = new Gson().fromJson(((StringCommand) req.commandAt(1)).getString(), Qf.class);
				// Nothing is written here; the condition is only prepared against the table.
				testRollbackwheres(con, ((ParamCommand) req.commandAt(2)).getValue("optablename"),
						qf.getRollbackapprovewheres());
				resp.addCommand("+OK");
			} else if (command.equals("qf:查询流程实例")) {
				ParamCommand pcmd = (ParamCommand) req.commandAt(1);
				DataCommand dcmd = new DataCommand();
				dcmd.setDbmodel(queryInstance(con, pcmd.getValue("opid"), pcmd.getValue("pid"), pcmd.getValue("docid")));
				resp.addCommand("+OK");
				resp.addCommand(dcmd);
			} else if (command.equals("qf:设置下个结点")) {
				ParamCommand result = setNextnode(con, userinfo, (ParamCommand) req.commandAt(1));
				con.commit();
				resp.addCommand("+OK");
				resp.addCommand(result);
			} else if (command.equals("qf:无需审批")) {
				ParamCommand result = endWithoutApproval(con, userinfo, (ParamCommand) req.commandAt(1));
				con.commit();
				resp.addCommand("+OK");
				resp.addCommand(result);
			} else if (command.equals("qf:审批")) {
				ParamCommand result = doAction(con, userinfo, (ParamCommand) req.commandAt(1));
				con.commit();
				resp.addCommand("+OK");
				resp.addCommand(result);
			} else {
				// An unknown qf: command rolls back and falls through to the adapter; the finally
				// block still closes this connection afterwards.
				con.rollback();
				return super.process(userinfo, req, resp);
			}
		} catch (Exception e) {
			// The error is logged and sent as the reply. process then returns 0, so the caller
			// sees no exception.
			logger.error("qf error", e);
			con.rollback();
			resp.addCommand("-ERROR:" + e.getMessage());
		} finally {
			close(con);
		}
		return 0;
	}

	/**
	 * Whole flows of the op. Not in design mode: only the flows in use, and when one flow names an
	 * accounting unit (entryid) only the flows of the user's unit.
	 */
	static Opqfs downloadOpqfs(Connection con, String opid, boolean designmode, String userentryid)
			throws Exception {
		Opqfs opqfs = new Opqfs();
		opqfs.setOpid(opid);
		SelectHelper sh = new SelectHelper("select opname from np_op where opid=?");
		sh.bindParam(opid);
		DBTableModel dm = sh.executeSelect(con, 0, 1);
		// An unknown opid gives an empty opname instead of an error.
		opqfs.setOpname(dm.getRowCount() > 0 ? dm.getItemValue(0, "opname") : "");
		sh = new SelectHelper("select pid from np_qf where opid=? order by pid");
		sh.bindParam(opid);
		dm = sh.executeSelect(con, 0, 10000);
		Vector<Qf> qfs = new Vector<Qf>();
		boolean useentry = false;
		for (int i = 0; i < dm.getRowCount(); i++) {
			Qf qf = QfdbFactory.load(con, dm.getItemValue(i, "pid"));
			// useentry becomes true as soon as any one flow has a non-empty entryid; this switches
			// on the unit filter below.
			useentry |= qf.getEntryid().length() > 0;
			qfs.add(qf);
		}
		opqfs.setQfs(qfs);
		if (designmode)
			return opqfs;
		opqfs.clearNouse();
		// Removing with i-- re-checks the slot the next flow shifted into. For example, entryids
		// "", "A" and "B" with user unit "A" keep only "A". Flows without a unit are dropped too
		// once any flow has one.
		for (int i = 0; useentry && i < qfs.size(); i++) {
			String entryid = qfs.elementAt(i).getEntryid();
			if (entryid.length() == 0 || !entryid.equals(userentryid))
				qfs.remove(i--);
		}
		return opqfs;
	}

	/**
	 * The condition is checked against the table by preparing the select only (parse and describe);
	 * the client's text is never run.
	 */
	static void testRollbackwheres(Connection con, String tablename, String wheres) throws Exception {
		// An empty condition passes without touching the database.
		if (wheres == null || wheres.trim().length() == 0)
			return;
		// The name must start with a letter or underscore, followed by letters, digits, '_', '$'
		// or '.'. So "np.doc" passes and "doc x" is rejected.
		if (tablename == null || !tablename.matches("[A-Za-z_][A-Za-z0-9_$.]*"))
			throw new Exception("表名错误:" + tablename);
		// The parentheses keep an OR inside the condition under "and 1=0", so the select can match
		// no row.
		String sql = "select 1 from " + tablename + " where (" + wheres + ") and 1=0";
		// The SQL is converted with ToPostgres when the connection is PostgreSQL; the statement is
		// closed by try-with-resources.
		try (PreparedStatement ps = con.prepareStatement(ToPostgres.isPostgres(con) ? ToPostgres.toPGSql(sql) : sql)) {
			ps.getMetaData();
		}
	}

	static DBTableModel queryInstance(Connection con, String opid, String pid, String docid) throws Exception {
		// The left join keeps an instance that has no open step, and instdtlid is then null; only
		// the step whose actionname is null is joined.
		SelectHelper sh = new SelectHelper("select i.instid,d.instdtlid,i.qfusestatus,i.statusflag,i.nextlevel"
				+ " from np_qf_instance i left join np_qf_instance_dtl d on d.instid=i.instid and d.actionname is null"
				+ " where i.opid=? and i.pid=? and i.docid=?");
		sh.bindParam(opid);
		sh.bindParam(pid);
		sh.bindParam(docid);
		return sh.executeSelect(con, 0, 1);
	}

	/**
	 * The instance of the document waits at nodeid; the instance of another flow (invalidpid) is
	 * voided.
	 */
	static ParamCommand setNextnode(Connection con, Userruninfo userinfo, ParamCommand p) throws Exception {
		String opid = p.getValue("opid"), pid = p.getValue("pid"), docid = p.getValue("docid");
		String invalidpid = p.getValue("invalidpid");
		// The other flow's instance is voided only when invalidpid is given and differs from pid.
		// Re-sending under the same flow never voids it.
		if (invalidpid != null && invalidpid.length() > 0 && !invalidpid.equals(pid)) {
			DBTableModel old = queryInstance(con, opid, invalidpid, docid);
			if (old.getRowCount() > 0) {
				closeWaitingstep(con, old.getItemValue(0, "instid"), "作废", "", userinfo);
				// A voided instance ends with statusflag 2 and qfusestatus 0, with no node and
				// level 0.
				updateInstance(con, old.getItemValue(0, "instid"), "", "0", "2", "0", "作废", "");
			}
		}
		String levelid = p.getValue("nextlevelid");
		String instid = openInstance(con, userinfo, p);
		// A step still open from an earlier send is closed as 重新送审, so only the new step below
		// stays open.
		closeWaitingstep(con, instid, "重新送审", "", userinfo);
		// Waiting uses statusflag 1 and qfusestatus 1; a levelid of "2" gives the memo "等待2级审批".
		updateInstance(con, instid, p.getValue("nodeid"), levelid, "1", "1", "等待" + levelid + "级审批",
				p.getValue("entrydesc"));
		addWaitingstep(con, instid, p.getValue("nodeid"), levelid, p.getValue("entrydesc"));
		return result("1", "等待" + levelid + "级审批", levelid);
	}

	static ParamCommand endWithoutApproval(Connection con, Userruninfo userinfo, ParamCommand p) throws Exception {
		String instid = openInstance(con, userinfo, p);
		closeWaitingstep(con, instid, "无需审批", "", userinfo);
		// Ends with the same flags as a pass (statusflag 2, qfusestatus 2) but opens no step.
		updateInstance(con, instid, "", "0", "2", "2", "无需审批", "");
		return result("2", "无需审批", "0");
	}

	/**
	 * One step of the waiting node: 审批通过 moves to nodeid (none: ended passed), 审批拒绝 ends it,
	 * 审批驳回 returns it (may be sent again).
	 */
	static ParamCommand doAction(Connection con, Userruninfo userinfo, ParamCommand p) throws Exception {
		String instid = p.getValue("instid"), actionname = p.getValue("actionname");
		SelectHelper sh = new SelectHelper("select instdtlid from np_qf_instance_dtl where instid=? and instdtlid=?"
				+ " and actionname is null");
		sh.bindParam(instid);
		sh.bindParam(p.getValue("instdtlid"));
		// The step the client acted on must still be this instance's open step; if it was already
		// acted on, the request is rejected.
		if (sh.executeSelect(con, 0, 1).getRowCount() == 0)
			throw new Exception("单据" + p.getValue("docid") + "不在审批中");
		// The step is closed before the action is checked, so an unknown action throws below and
		// process rolls the close back.
		closeWaitingstep(con, instid, actionname, p.getValue("actionmemo"), userinfo);
		String nodeid = p.getValue("nodeid"), levelid = p.getValue("nextlevelid");
		// Reading the branches: qfusestatus 1 means waiting, 2 passed, 3 refused and 5 returned;
		// statusflag 1 means open and 2 means ended.
		if (actionname.equals("审批通过") && nodeid != null && nodeid.length() > 0) {
			updateInstance(con, instid, nodeid, levelid, "1", "1", "等待" + levelid + "级审批", p.getValue("entrydesc"));
			addWaitingstep(con, instid, nodeid, levelid, p.getValue("entrydesc"));
			return result("1", "等待" + levelid + "级审批", levelid);
		} else if (actionname.equals("审批通过")) {
			updateInstance(con, instid, "", "0", "2", "2", "审批通过", "");
			return result("2", "审批通过", "0");
		} else if (actionname.equals("审批拒绝")) {
			updateInstance(con, instid, "", "0", "2", "3", "审批拒绝", "");
			return result("3", "审批拒绝", "0");
		} else if (actionname.equals("审批驳回")) {
			// A returned instance keeps statusflag 1 but gets no open step. setNextnode can send
			// it again because openInstance finds the same row.
			updateInstance(con, instid, "", "0", "1", "5", "审批驳回", "");
			return result("5", "审批驳回", "0");
		}
		throw new Exception("不能处理的审批动作" + actionname);
	}

	/**
	 * "" as null, for number columns.
	 */
	static String nv(String value) {
		// For example, "" and null both become null, and "12" stays "12".
		return value == null || value.length() == 0 ? null : value;
	}

	/**
	 * These are the three values the client reads back after an approval command.
	 */
	static ParamCommand result(String qfusestatus, String qfmemo, String qflevelid) {
		ParamCommand r = new ParamCommand();
		r.addParam("qfusestatus", qfusestatus);
		r.addParam("qfmemo", qfmemo);
		r.addParam("qflevelid", qflevelid);
		return r;
	}

	/**
	 * instid of the document's instance of the flow; a new one when there is none.
	 */
	static String openInstance(Connection con, Userruninfo userinfo, ParamCommand p) throws Exception {
		DBTableModel dm = queryInstance(con, p.getValue("opid"), p.getValue("pid"), p.getValue("docid"));
		// Reusing the existing row keeps one instance for each document and flow.
		if (dm.getRowCount() > 0)
			return dm.getItemValue(0, "instid");
		String instid = new SelectHelper("select np_qf_instance_seq.nextval from dual").executeSelect(con, 0, 1)
				.getItemValue(0, 0);
		// A new instance starts with statusflag and qfusestatus '0', and employeeid records the
		// user who sent it.
		UpdateHelper uh = new UpdateHelper("insert into np_qf_instance(instid,pid,opid,docid,deptid,dbtablename,"
				+ "statusflag,qfusestatus,employeeid) values(?,?,?,?,?,?,'0','0',?)");
		uh.bindParam(instid);
		uh.bindParam(p.getValue("pid"));
		uh.bindParam(p.getValue("opid"));
		uh.bindParam(p.getValue("docid"));
		uh.bindParam(nv(p.getValue("deptid")));
		uh.bindParam(p.getValue("dbtablename"));
		uh.bindParam(userinfo.getUserid());
		uh.executeUpdate(con);
		return instid;
	}

	static void updateInstance(Connection con, String instid, String nodeid, String nextlevel, String statusflag,
			String qfusestatus, String qfmemo, String entrydesc) throws Exception {
		UpdateHelper uh = new UpdateHelper("update np_qf_instance set nodeid=?,nextlevel=?,statusflag=?,"
				+ "qfusestatus=?,qfmemo=?,entrydesc=? where instid=?");
		// An empty nodeid is stored as null, which is how the ending branches clear the node;
		// nextlevel is bound as given.
		uh.bindParam(nv(nodeid));
		uh.bindParam(nextlevel);
		uh.bindParam(statusflag);
		uh.bindParam(qfusestatus);
		uh.bindParam(qfmemo);
		uh.bindParam(entrydesc);
		uh.bindParam(instid);
		uh.executeUpdate(con);
	}

	static void addWaitingstep(Connection con, String instid, String nodeid, String levelid, String entrydesc)
			throws Exception {
		// The new step has no actionname, which makes it the open step that queryInstance and
		// doAction look for.
		UpdateHelper uh = new UpdateHelper("insert into np_qf_instance_dtl(instdtlid,instid,nodeid,levelid,entrydesc)"
				+ " values(np_qf_instance_dtl_seq.nextval,?,?,?,?)");
		uh.bindParam(instid);
		uh.bindParam(nv(nodeid));
		uh.bindParam(levelid);
		uh.bindParam(entrydesc);
		uh.executeUpdate(con);
	}

	/**
	 * The step the instance waits at gets the action, memo, user and time.
	 */
	static void closeWaitingstep(Connection con, String instid, String actionname, String memo, Userruninfo userinfo)
			throws Exception {
		// Stamps every step of the instance whose actionname is null. When none is open, no row
		// changes and no error follows.
		UpdateHelper uh = new UpdateHelper("update np_qf_instance_dtl set actionname=?,actionmemo=?,employeeid=?,"
				+ "actiontime=sysdate where instid=? and actionname is null");
		uh.bindParam(actionname);
		uh.bindParam(memo);
		uh.bindParam(userinfo.getUserid());
		uh.bindParam(instid);
		uh.executeUpdate(con);
	}
}
