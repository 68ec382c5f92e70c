/*
 * Holds one approval flow as plain fields plus lists of nodes, data items and disable commands. It
 * converts the flow to and from the np_qf table model and builds the setup tree. setPid and
 * setOpid push the ids down to the children, and the add methods stamp the ids as each child
 * arrives. The dbstatus of the flow and of each child drives isModified and the row status in the
 * table models. toDbmodel and toDisablecommandDbmodel read the fields at call time, so the pid
 * must be set before they are built.
 */
package com.callebex.qf.common;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Hovdefine;

import java.util.HashMap;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * <p>Title: 快审批流程定义</p>
 * One flow of an operation (table np_qf) with its nodes, custom data items and the commands
 * disabled until approval passes. Sent between client and server as Gson text.
 */
public class Qf {
	// 流程id
	protected String pid = "";
	// 功能id
	protected String opid = "";
	// 流程名称
	protected String pname = "";
	// 使用状态 1:使用
	protected String usestatus = "1";
	// 是否自动启动
	protected boolean autostart = false;
	// 失败(拒绝)后的处理
	protected String failtreate = "";
	protected String failtreatetype = "";
	// 成功(通过)后的处理
	protected String successtreate = "";
	protected String successtreatetype = "";
	// 审批结果是否发消息 1:发
	protected String sndmsgflag = "0";
	// 消息接收人列名
	protected String sndmsgcolname = "";
	// 部门列名
	protected String deptidcolname = "";
	// 业务主表
	protected String dbtablename = "";
	// 业务细表(运行时由mde模型设置,不存库)
	protected String dbdtltablename = "";
	// 核算单元
	protected String entryid = "";
	// 撤消无需审批条件
	protected String rollbackapprovewheres = "";

	/**
	 * The lists keep children in the order added. The getters return these live vectors, so a
	 * child added through them skips the id stamping done by the add methods.
	 */
	protected Vector<Qfnode> nodes = new Vector<Qfnode>();
	protected Vector<Qfdata> datas = new Vector<Qfdata>();
	protected Vector<Qfdisablecommand> disablecommands = new Vector<Qfdisablecommand>();

	/**
	 * 1 new, 0 unchanged, 2 modified, 3 deleted.
	 */
	protected int dbstatus = 1;

	public Qf() {
	}

	public String getPid() {
		return pid;
	}

	/**
	 * Also given to the nodes, data items and disable commands, so their rows are saved under the
	 * pid the flow row got.
	 */
	public void setPid(String pid) {
		// Children added later get the pid from the add methods instead.
		this.pid = pid;
		for (Qfnode node : nodes)
			node.setPid(pid);
		for (Qfdata data : datas)
			data.setPid(pid);
		for (Qfdisablecommand cmd : disablecommands)
			cmd.setPid(pid);
	}

	public String getOpid() {
		return opid;
	}

	public void setOpid(String opid) {
		// The opid goes to nodes and data items only; addDisablecommand likewise stamps only the
		// pid.
		this.opid = opid;
		for (Qfnode node : nodes)
			node.setOpid(opid);
		for (Qfdata data : datas)
			data.setOpid(opid);
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public String getUsestatus() {
		return usestatus;
	}

	public void setUsestatus(String usestatus) {
		this.usestatus = usestatus;
	}

	public boolean isAutostart() {
		return autostart;
	}

	public void setAutostart(boolean autostart) {
		this.autostart = autostart;
	}

	public void setFailtreate(String failtreate) {
		this.failtreate = failtreate;
	}

	public void setFailtreatetype(String failtreatetype) {
		this.failtreatetype = failtreatetype;
	}

	public void setSuccesstreate(String successtreate) {
		this.successtreate = successtreate;
	}

	public void setSuccesstreatetype(String successtreatetype) {
		this.successtreatetype = successtreatetype;
	}

	public String getSndmsgflag() {
		return sndmsgflag;
	}

	public void setSndmsgflag(String sndmsgflag) {
		this.sndmsgflag = sndmsgflag;
	}

	public String getSndmsgcolname() {
		return sndmsgcolname;
	}

	public void setSndmsgcolname(String sndmsgcolname) {
		this.sndmsgcolname = sndmsgcolname;
	}

	public String getDeptidcolname() {
		return deptidcolname;
	}

	public void setDeptidcolname(String deptidcolname) {
		this.deptidcolname = deptidcolname;
	}

	public String getDbtablename() {
		return dbtablename;
	}

	public void setDbtablename(String dbtablename) {
		this.dbtablename = dbtablename;
	}

	public String getDbdtltablename() {
		return dbdtltablename;
	}

	public void setDbdtltablename(String dbdtltablename) {
		this.dbdtltablename = dbdtltablename;
	}

	public String getEntryid() {
		return entryid;
	}

	public void setEntryid(String entryid) {
		this.entryid = entryid;
	}

	public String getRollbackapprovewheres() {
		return rollbackapprovewheres;
	}

	public void setRollbackapprovewheres(String rollbackapprovewheres) {
		this.rollbackapprovewheres = rollbackapprovewheres;
	}

	public void setDbstatus(int dbstatus) {
		this.dbstatus = dbstatus;
	}

	/**
	 * Nodes in levelid order (as loaded); the engine takes the first one whose level fits.
	 */
	public Vector<Qfnode> getNodes() {
		return nodes;
	}

	/**
	 * 添加结点，给结点设置流程和功能id
	 */
	public void addNode(Qfnode node) {
		// The node takes the flow's ids as they are when it is added. A flow with no pid yet
		// passes "", and setPid fills the real value in later.
		node.setPid(pid);
		node.setOpid(opid);
		nodes.add(node);
	}

	public Vector<Qfdata> getDatas() {
		return datas;
	}

	public void addData(Qfdata data) {
		data.setPid(pid);
		data.setOpid(opid);
		datas.add(data);
	}

	public Vector<Qfdisablecommand> getDisablecommands() {
		return disablecommands;
	}

	public void addDisablecommand(Qfdisablecommand cmd) {
		cmd.setPid(pid);
		disablecommands.add(cmd);
	}

	/**
	 * 自定义数据项名 -> 运行时取值 (after QfEngineer.calcDataitem)
	 */
	public HashMap<String, String> getDataitemnamevaluemap() {
		// The map is built fresh on each call. If two data items share a name, the later one in
		// datas wins.
		HashMap<String, String> map = new HashMap<String, String>();
		for (Qfdata data : datas)
			map.put(data.getDataitemname(), data.getRuntimevalue());
		return map;
	}

	/**
	 * True if the flow row or any node, data item or disable command is not saved.
	 */
	public boolean isModified() {
		// Any status other than 0 counts, so a new flow (default 1) is modified even with no
		// children.
		if (dbstatus != 0)
			return true;
		for (Qfnode node : nodes)
			if (node.isModified())
				return true;
		for (Qfdata data : datas)
			if (data.isModified())
				return true;
		// Disable commands are checked by their status directly, while nodes and data items answer
		// through their own isModified.
		for (Qfdisablecommand cmd : disablecommands)
			if (cmd.getDbstatus() != 0)
				return true;
		return false;
	}

	/**
	 * Columns of np_qf. deptidcolname and sndmsgcolname are chosen by the setup pane from the
	 * operation's columns; entryid through Pub_entry_hov.
	 */
	public static DBTableModel createDbmodel() {
		Vector<DBColumnDisplayInfo> v = new Vector<DBColumnDisplayInfo>();

		DBColumnDisplayInfo col = new DBColumnDisplayInfo("pid", "number", "流程ID");
		// pid is the key, and setSeqname names np_qf_seq for it; the column is read-only on the
		// form.
		col.setIspk(true);
		col.setReadonly(true);
		col.setSeqname("np_qf_seq");
		v.add(col);

		col = new DBColumnDisplayInfo("opid", "number", "功能ID");
		col.setReadonly(true);
		v.add(col);

		v.add(new DBColumnDisplayInfo("pname", "varchar", "流程名称"));

		col = new DBColumnDisplayInfo("usestatus", "varchar", "使用状态");
		col.setEditcomptype("combobox");
		col.addComboxBoxItem("1", "使用");
		col.addComboxBoxItem("0", "停用");
		v.add(col);

		col = new DBColumnDisplayInfo("autostart", "varchar", "自动启动");
		col.setEditcomptype("checkbox");
		v.add(col);

		v.add(new DBColumnDisplayInfo("failtreatetype", "varchar", "拒绝处理类型"));
		v.add(new DBColumnDisplayInfo("failtreate", "varchar", "拒绝处理"));
		v.add(new DBColumnDisplayInfo("successtreatetype", "varchar", "通过处理类型"));
		v.add(new DBColumnDisplayInfo("successtreate", "varchar", "通过处理"));

		col = new DBColumnDisplayInfo("sndmsgflag", "varchar", "审批结果发消息");
		col.setEditcomptype("checkbox");
		v.add(col);

		v.add(new DBColumnDisplayInfo("sndmsgcolname", "varchar", "消息接收人列"));
		v.add(new DBColumnDisplayInfo("deptidcolname", "varchar", "部门列"));
		v.add(new DBColumnDisplayInfo("dbtablename", "varchar", "业务表名"));

		col = new DBColumnDisplayInfo("entryid", "number", "核算单元");
		// The entry picker copies its entryid into this column.
		col.setHovdefine(new Hovdefine("com.callebex.qf.setup.Pub_entry_hov", "entryid"));
		col.getHovdefine().putColpair("entryid", "entryid");
		v.add(col);

		col = new DBColumnDisplayInfo("rollbackapprovewheres", "varchar", "撤消无需审批条件");
		col.setPlaceonform(true);
		v.add(col);

		return new DBTableModel(v);
	}

	/**
	 * One-row model of this flow with its dbstatus; autostart is "1" or "0".
	 */
	public DBTableModel toDbmodel() {
		DBTableModel dm = createDbmodel();
		// The model always has exactly one row, row 0.
		dm.appendRow();
		int row = 0;
		dm.setItemValue(row, "pid", pid);
		dm.setItemValue(row, "opid", opid);
		dm.setItemValue(row, "pname", pname);
		dm.setItemValue(row, "usestatus", usestatus);
		// autostart is stored as "1" or "0". createFromdbmodel treats only "1" as true, so any
		// other stored text reads back as false.
		dm.setItemValue(row, "autostart", autostart ? "1" : "0");
		dm.setItemValue(row, "failtreatetype", failtreatetype);
		dm.setItemValue(row, "failtreate", failtreate);
		dm.setItemValue(row, "successtreatetype", successtreatetype);
		dm.setItemValue(row, "successtreate", successtreate);
		dm.setItemValue(row, "sndmsgflag", sndmsgflag);
		dm.setItemValue(row, "sndmsgcolname", sndmsgcolname);
		dm.setItemValue(row, "deptidcolname", deptidcolname);
		dm.setItemValue(row, "dbtablename", dbtablename);
		dm.setItemValue(row, "entryid", entryid);
		dm.setItemValue(row, "rollbackapprovewheres", rollbackapprovewheres);
		// The flow's own status is copied to the row, so a new flow's row carries 1 and an
		// unchanged one 0.
		dm.setdbStatus(row, dbstatus);
		return dm;
	}

	/**
	 * Rows of np_qf_disable_action, each with this flow's pid and its command's dbstatus. Build it
	 * after the pid is known.
	 */
	public DBTableModel toDisablecommandDbmodel() {
		DBTableModel dm = Qfdisablecommand.createDisablecommanddm();
		for (Qfdisablecommand cmd : disablecommands) {
			// Each row takes the flow's current pid rather than the command's own, so commands
			// added before setPid still get the right id.
			int row = dm.getRowCount();
			dm.appendRow();
			dm.setItemValue(row, "seqid", cmd.getSeqid());
			dm.setItemValue(row, "command", cmd.getCommand());
			dm.setItemValue(row, "pid", pid);
			// A command with status 3 still gets a row, carrying status 3.
			dm.setdbStatus(row, cmd.getDbstatus());
		}
		return dm;
	}

	public static Qf createFromdbmodel(DBTableModel dm, int row) {
		Qf q = new Qf();
		q.pid = dm.getItemValue(row, "pid");
		q.opid = dm.getItemValue(row, "opid");
		q.pname = dm.getItemValue(row, "pname");
		q.usestatus = dm.getItemValue(row, "usestatus");
		// Child lists are not read here. They start empty and are filled through the add methods.
		q.autostart = "1".equals(dm.getItemValue(row, "autostart"));
		q.failtreatetype = dm.getItemValue(row, "failtreatetype");
		q.failtreate = dm.getItemValue(row, "failtreate");
		q.successtreatetype = dm.getItemValue(row, "successtreatetype");
		q.successtreate = dm.getItemValue(row, "successtreate");
		q.sndmsgflag = dm.getItemValue(row, "sndmsgflag");
		q.sndmsgcolname = dm.getItemValue(row, "sndmsgcolname");
		q.deptidcolname = dm.getItemValue(row, "deptidcolname");
		q.dbtablename = dm.getItemValue(row, "dbtablename");
		q.entryid = dm.getItemValue(row, "entryid");
		q.rollbackapprovewheres = dm.getItemValue(row, "rollbackapprovewheres");
		// The status is taken from the row in place of the default 1.
		q.dbstatus = dm.getdbStatus(row);
		return q;
	}

	/**
	 * Tree of the flow: the custom data node, the approval nodes, then the disabled commands node.
	 */
	public DefaultMutableTreeNode createTreenode() {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(this);
		node.add(new DefaultMutableTreeNode(new Qfdata.QfdataNode()));
		for (Qfnode qfnode : nodes) {
			// Nodes with status 3 are left out of the tree but stay in nodes, where isModified
			// still sees them.
			if (qfnode.getDbstatus() != 3)
				node.add(qfnode.createTreenode());
		}
		node.add(new DefaultMutableTreeNode(new Qfdisablecommand.QfDisablecommandNode()));
		return node;
	}

	@Override
	public String toString() {
		// The tree node's user object is this Qf, so the tree shows the flow by its name.
		return pname;
	}
}
