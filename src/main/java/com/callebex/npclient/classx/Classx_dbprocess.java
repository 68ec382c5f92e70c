/*
 * Serves class maintenance with one connection per request. process dispatches on the exact
 * command text and commits when no error text is returned, or rolls back when there is error text
 * or any exception. Table and column names are checked by name() and then joined into the SQL,
 * while values are bound as parameters through SelectHelper and UpdateHelper.
 */
package com.callebex.npclient.classx;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DBModel2Jdbc;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The classification commands of ClasssetupFrame, ClassmemberPane and AssignclassDlg
 * ("npserver:保存分类类型", "npserver:保存分类", "npserver:删除分类", "npserver:由自动条件加入分类",
 * "npserver:根据条件加入分类", "npserver:删除分类成员", "npserver:移动所属分类", "npserver:设置实体所属分类").
 * Table and column names come as parameters; a member row of a classification detail table is
 * (classid, classtypeid, entity key). Reply "+OK" or "-ERROR:..".
 */
public class Classx_dbprocess extends RequestProcessorAdapter {

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		String command = req.getCommand();
		// Requests not shaped like these commands go to the base processor before any connection
		// is taken: no npserver: prefix, fewer than two parts, or a second part that is not a
		// ParamCommand.
		if (command == null || !command.startsWith("npserver:") || req.getCommandcount() < 2
				|| !(req.commandAt(1) instanceof ParamCommand)) {
			return super.process(userinfo, req, resp);
		}
		ParamCommand pc = (ParamCommand) req.commandAt(1);
		Connection con = getConnection();
		try {
			// Only the two save commands set err, and the other handlers report failure by
			// throwing.
			String err = null;
			if (command.equals("npserver:保存分类类型")) {
				err = saveModel(con, userinfo, name(pc, "tablename"), data(req, 2));
			} else if (command.equals("npserver:保存分类")) {
				err = saveModel(con, userinfo, name(pc, "classtablename"), data(req, 2));
				// Condition rows are saved only when a fourth part is a DataCommand and the class
				// rows were saved without error.
				if (err == null && data(req, 3) != null) {
					err = saveModel(con, userinfo, name(pc, "condtablename"), data(req, 3));
				}
			} else if (command.equals("npserver:删除分类")) {
				delClass(con, pc);
			} else if (command.equals("npserver:由自动条件加入分类")) {
				addByautocond(con, pc);
			} else if (command.equals("npserver:根据条件加入分类")) {
				addMembers(con, pc, data(req, 2));
			} else if (command.equals("npserver:删除分类成员")) {
				delMembers(con, pc, data(req, 2));
			} else if (command.equals("npserver:移动所属分类")) {
				moveMembers(con, pc, data(req, 2));
			} else if (command.equals("npserver:设置实体所属分类")) {
				assignClass(con, pc, data(req, 2));
			} else {
				// The connection is given up before delegating, and con is nulled so the finally
				// block and the catch block do not get it again.
				close(con);
				con = null;
				return super.process(userinfo, req, resp);
			}
			if (err != null) {
				con.rollback();
				resp.addCommand("-ERROR:" + err);
			} else {
				con.commit();
				resp.addCommand("+OK");
			}
		} catch (Exception e) {
			logger.error(command, e);
			if (con != null) con.rollback();
			resp.addCommand("-ERROR:" + e.getMessage());
		} finally {
			close(con);
		}
		return 0;
	}

	/**
	 * Returns null when part i is absent or is not a DataCommand. For example, data(req, 3) on a
	 * three-part request is null, which is how 保存分类 skips the condition rows.
	 */
	static DBTableModel data(ClientRequest req, int i) {
		return req.getCommandcount() > i && req.commandAt(i) instanceof DataCommand
				? ((DataCommand) req.commandAt(i)).getDbmodel() : null;
	}

	/** A table or column name of the request: letters, digits and _ only. */
	static String name(ParamCommand pc, String param) throws Exception {
		// The name must start with a letter or _, followed by letters, digits, _ or dots. So
		// "dbo.t_class" passes, while "t; x" or a null value throws with the parameter name in the
		// message.
		String v = pc.getValue(param);
		if (v == null || !v.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
			throw new Exception("参数" + param + "不是表名或列名:" + v);
		}
		return v;
	}

	/** Saves the changed rows; new rows get the user as inputmanid and the time as credate. */
	String saveModel(Connection con, Userruninfo userinfo, String tablename, DBTableModel dm) throws Exception {
		if (dm == null) return null;
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		for (int r = 0; r < dm.getRowCount(); r++) {
			// Rows with dbStatus 1 are stamped, each stamp only when the model has that column,
			// and all stamps use one timestamp per call. Rows with any other status are left as
			// they were sent.
			if (dm.getdbStatus(r) != 1) continue;
			if (dm.getColumnindex("inputmanid") >= 0) dm.setItemValue(r, "inputmanid", userinfo.getUserid());
			if (dm.getColumnindex("credate") >= 0) dm.setItemValue(r, "credate", now);
		}
		ResultCommand rc = DBModel2Jdbc.save2DB(con, userinfo, tablename, null, dm.getDisplaycolumninfos(), dm,
				null, false);
		// A result of 0 means success, and any other result turns the save's message into the
		// error text that makes process roll back.
		return rc.getResult() == 0 ? null : rc.getMessage();
	}

	void delClass(Connection con, ParamCommand pc) throws Exception {
		String classtable = name(pc, "classtablename");
		String classid = pc.getValue("classid");
		SelectHelper sh = new SelectHelper("select classid, parentclassid from " + classtable + " where classtypeid=?");
		sh.bindParam(pc.getValue("classtypeid"));
		DBTableModel all = sh.executeSelect(con, 0, Integer.MAX_VALUE);
		List<String> ids = new ArrayList<String>();
		ids.add(classid);
		// ids grows while it is scanned, which gives a breadth-first walk over the type's classes
		// read once above. Deleting A, whose child B has a child C, gives ids [A, B, C].
		for (int i = 0; i < ids.size(); i++) {
			for (int r = 0; r < all.getRowCount(); r++) {
				if (ids.get(i).equals(all.getItemValue(r, "parentclassid"))) ids.add(all.getItemValue(r, "classid"));
			}
		}
		for (String id : ids) {
			execute(con, "delete from " + name(pc, "classdtltablename") + " where classid=?", id);
			execute(con, "delete from " + name(pc, "condtablename") + " where classid=?", id);
			execute(con, "delete from " + classtable + " where classid=?", id);
		}
	}

	/** Entities matching one of the class's auto conditions, in no class of its type, join it. */
	void addByautocond(Connection con, ParamCommand pc) throws Exception {
		String pk = name(pc, "entitytablepkcolname");
		String dtl = name(pc, "classdtltablename");
		SelectHelper sh = new SelectHelper("select autowheres from " + name(pc, "condtablename") + " where classid=?");
		sh.bindParam(pc.getValue("classid"));
		DBTableModel conds = sh.executeSelect(con, 0, Integer.MAX_VALUE);
		// For each non-blank autowheres row, the text becomes a bracketed condition on the entity
		// table aliased a. The not exists clause skips entities that already have a member row of
		// this class type, so an entity matched by two conditions is added once.
		for (int r = 0; r < conds.getRowCount(); r++) {
			String wheres = conds.getItemValue(r, "autowheres");
			if (wheres.trim().length() == 0) continue;
			execute(con, "insert into " + dtl + "(classid,classtypeid," + pk + ") select ?,?,a." + pk + " from "
					+ name(pc, "entitytablename") + " a where (" + wheres + ") and not exists(select 1 from " + dtl
					+ " b where b.classtypeid=? and b." + pk + "=a." + pk + ")", pc.getValue("classid"),
					pc.getValue("classtypeid"), pc.getValue("classtypeid"));
		}
	}

	void addMembers(Connection con, ParamCommand pc, DBTableModel rows) throws Exception {
		String pk = name(pc, "entitytablepkcolname");
		// Each sent row must carry the entity key column named by entitytablepkcolname, and that
		// value is bound after classid and classtypeid.
		for (int r = 0; r < rows.getRowCount(); r++) {
			execute(con, "insert into " + name(pc, "classdtltablename") + "(classid,classtypeid," + pk + ") values(?,?,?)",
					pc.getValue("classid"), pc.getValue("classtypeid"), rows.getItemValue(r, pk));
		}
	}

	void delMembers(Connection con, ParamCommand pc, DBTableModel rows) throws Exception {
		String pk = name(pc, "entitytablepkcolname");
		for (int r = 0; r < rows.getRowCount(); r++) {
			execute(con, "delete from " + name(pc, "classdtltablename") + " where classid=? and " + pk + "=?",
					pc.getValue("classid"), rows.getItemValue(r, pk));
		}
	}

	void moveMembers(Connection con, ParamCommand pc, DBTableModel rows) throws Exception {
		String pk = name(pc, "entitytablepkcolname");
		for (int r = 0; r < rows.getRowCount(); r++) {
			// Only member rows currently in fromclassid move, and a row not found there simply
			// updates nothing.
			execute(con, "update " + name(pc, "classdtltablename") + " set classid=? where classid=? and " + pk + "=?",
					pc.getValue("toclassid"), pc.getValue("fromclassid"), rows.getItemValue(r, pk));
		}
	}

	/** Rows (classtypeid, classid) of one entity: its class of each type is replaced, or cleared when classid is empty. */
	void assignClass(Connection con, ParamCommand pc, DBTableModel rows) throws Exception {
		String pk = name(pc, "entitytablepkcolname");
		String dtl = name(pc, "classdtltablename");
		String entityid = pc.getValue("entityid");
		// For each listed type, all of the entity's member rows of that type are deleted first, so
		// it ends with at most one class per type. For example, (T1, C5) moves it to C5, (T2, "")
		// removes it from T2, and unlisted types stay untouched.
		for (int r = 0; r < rows.getRowCount(); r++) {
			String classtypeid = rows.getItemValue(r, "classtypeid");
			String classid = rows.getItemValue(r, "classid");
			execute(con, "delete from " + dtl + " where classtypeid=? and " + pk + "=?", classtypeid, entityid);
			if (classid.length() > 0) {
				execute(con, "insert into " + dtl + "(classid,classtypeid," + pk + ") values(?,?,?)", classid,
						classtypeid, entityid);
			}
		}
	}

	/**
	 * Binds the values in order, leaves sysmodifydate alone and returns the affected row count.
	 */
	static int execute(Connection con, String sql, String... vars) throws Exception {
		UpdateHelper uh = new UpdateHelper(sql);
		uh.setUpdateSysmodifydate(false);
		for (String v : vars) uh.bindParam(v);
		uh.executeUpdate(con);
		return uh.getUpdatedrowcount();
	}
}
