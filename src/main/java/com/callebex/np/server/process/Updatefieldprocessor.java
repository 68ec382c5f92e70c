/*
 * Applies one stored "send selected rows" rule to the client's selected rows. It parses the rule
 * JSON, checks the table, key and column names against NAME, and builds a single parameterized
 * update statement. It then confirms the exact JSON text is saved as a rule and runs the statement
 * once per row on one connection. A row that matches no record gets result 1 with the rule's
 * message, and the other rows get the new values copied back and result 0. All rows commit
 * together after the loop, and any exception rolls back every row and replies with an error.
 */
package com.callebex.np.server.process;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.NVPair;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.rule.define.SendrowInfo;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.google.gson.Gson;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * "通用服务器表字段修改" (rule SendrowRule): [1] ParamCommand gstring = SendrowInfo JSON, taken
 * only when it is the expr of a stored 发送选中记录到服务器 rule (np_op_rule),
 * [2] DataCommand the selected rows. Each row of SendrowInfo.tablename, found by the rows' key
 * column, gets the columns of columnvaluetable set to their values, where &lt;人员ID&gt;
 * &lt;部门ID&gt; &lt;核算单元ID&gt; &lt;当前时间&gt; &lt;保管帐ID&gt; &lt;门店ID&gt; stand for the
 * session's values and the server time, and only when condwheres holds (else the row's result is
 * condmessage). Reply "+OK", [1] ParamCommand, [2] DataCommand the rows with their results.
 */
public class Updatefieldprocessor extends RequestProcessorAdapter {
	/**
	 * Accepts a letter or underscore followed by letters, digits, underscores, dollar signs or
	 * dots, so a name such as "np.orders" passes. Table, key and column names are spliced into the
	 * SQL text, so any other name is rejected before the statement is built.
	 */
	static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_$.]*");

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		// Only the fixed send-row command is handled here; every other command goes to the
		// adapter.
		if (!SendrowInfo.FIXCOMMAND.equals(req.getCommand())) {
			return super.process(userinfo, req, resp);
		}
		SendrowInfo info = new Gson().fromJson(((ParamCommand) req.commandAt(1)).getValue("gstring"),
				SendrowInfo.class);
		DBTableModel rows = ((DataCommand) req.commandAt(2)).getDbmodel();
		String table = info.getTablename();
		String pkcol = rows.getPkcolname();
		if (table == null || !NAME.matcher(table).matches() || pkcol == null || !NAME.matcher(pkcol).matches()) {
			resp.addCommand("-ERROR:表名或主键列不对:" + table + "," + pkcol);
			return 0;
		}
		// The time is captured once, so every returned row shows the same text. The database
		// column itself gets the database's own time through sysdate.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		StringBuffer sql = new StringBuffer("update " + table + " set ");
		Vector<String> values = new Vector<String>();
		Vector<String> cols = new Vector<String>();
		for (NVPair nv : info.getColumnvaluetable()) {
			if (!NAME.matcher(nv.getName()).matches()) {
				resp.addCommand("-ERROR:列名不对:" + nv.getName());
				return 0;
			}
			if (cols.size() > 0) sql.append(",");
			// A null value is treated as an empty string, and the session tokens are substituted
			// into it.
			String v = nv.getValue() == null ? "" : nv.getValue();
			// The time token becomes literal sysdate with no bind, so values can hold fewer
			// entries than cols. Its order still matches the ? placeholders one to one.
			if ("<当前时间>".equals(v)) {
				sql.append(nv.getName()).append("=sysdate");
				v = now;
			} else {
				sql.append(nv.getName()).append("=?");
				v = replaceTokens(v, userinfo);
				values.add(v);
			}
			cols.add(nv.getName());
			// The pair's value is overwritten with the resolved text, so the copy back into the
			// rows shows values rather than tokens.
			nv.value = v;
		}
		// An empty column list would leave "set " with nothing after it, so it is rejected here.
		if (cols.size() == 0) {
			resp.addCommand("-ERROR:没有设置要修改的列");
			return 0;
		}
		// The key is bound after all set values. For example, a=<人员ID> and b=<当前时间> give "update T
		// set a=?,b=sysdate where ID=? and (cond)", which binds the user id and then the row key.
		sql.append(" where ").append(pkcol).append("=?");
		String cond = info.getCondwheres();
		if (cond != null && cond.trim().length() > 0) {
			sql.append(" and (").append(cond).append(")");
		}
		Connection con = getConnection();
		try {
			// The gstring text must equal a stored expr exactly. No match throws, and the catch
			// turns that into an error reply.
			SelectHelper sh = new SelectHelper("select ruleid from np_op_rule where ruletype=? and expr=?");
			sh.bindParam("发送选中记录到服务器");
			sh.bindParam(((ParamCommand) req.commandAt(1)).getValue("gstring"));
			if (sh.executeSelect(con, 0, 1).getRowCount() == 0)
				throw new Exception("服务器没有保存这条发送选中记录规则");
			for (int row = 0; row < rows.getRowCount(); row++) {
				// A fresh helper is made for each row, so bound parameters from one row never
				// carry into the next.
				UpdateHelper uh = new UpdateHelper(sql.toString());
				for (String v : values) uh.bindParam(v);
				uh.bindParam(rows.getItemValue(row, pkcol));
				uh.executeUpdate(con);
				// Zero updated rows means either no record has that key or condwheres is false.
				// Only that row is marked as failed, and the loop goes on.
				if (uh.getUpdatedrowcount() == 0) {
					String msg = info.getCondmessage();
					rows.getRecordThunk(row).setSaveresult(1, msg == null || msg.length() == 0 ? "记录不符合修改条件" : msg);
					continue;
				}
				for (NVPair nv : info.getColumnvaluetable()) {
					// Values are copied only into columns the client model has; other assigned
					// columns are updated in the database but not echoed.
					if (rows.getColumnindex(nv.getName()) >= 0) rows.setItemValue(row, nv.getName(), nv.getValue());
				}
				rows.getRecordThunk(row).setSaveresult(0, "修改成功");
			}
			// The commit runs once, after every row has run without an exception.
			con.commit();
		} catch (Exception e) {
			// The rollback also undoes rows that were already updated earlier in the loop.
			con.rollback();
			logger.error(sql, e);
			resp.addCommand("-ERROR:" + e.getMessage());
			return 0;
		} finally {
			close(con);
		}
		resp.addCommand("+OK");
		resp.addCommand(new ParamCommand());
		DataCommand dc = new DataCommand();
		dc.setDbmodel(rows);
		resp.addCommand(dc);
		return 0;
	}

	/**
	 * String.replace is literal and replaces every occurrence. For example, "<部门ID>-x" with
	 * department id D1 becomes "D1-x".
	 */
	static String replaceTokens(String v, Userruninfo u) {
		return v.replace("<人员ID>", u.getUserid()).replace("<部门ID>", u.getDeptid())
				.replace("<核算单元ID>", u.getEntryid()).replace("<保管帐ID>", u.getStorageid())
				.replace("<门店ID>", u.getPlacepointid());
	}
}
