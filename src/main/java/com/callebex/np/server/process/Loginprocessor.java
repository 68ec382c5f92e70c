/*
 * Handles logging in, logging out, switching the active role and the screen-unlock password check.
 * Login finds the employee, checks the password, the use status and the granted roles in that
 * order. Each rejection rolls back, logs the try and commits before replying with the error. On
 * success it registers the session with UserManager and logs the try. It commits before building
 * the reply, then adds the first role's operations and all roles. Role changes re-check the grant
 * in the database and save the session.
 */
package com.callebex.np.server.process;

import com.callebex.np.auth.UserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.server.sysproc.PasswordManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log in and out of the client.
 * <ul>
 * <li>npclient:login: [1] ParamCommand userid (or the employee's opcode when useopcode=true),
 * password = MD5Helper.MD5(password), mac. Reply [0] "+OK..", [1] ParamCommand authstring, userid,
 * username, deptid, deptname, deptopcode, entryid, entryidpure, entryname (the unit of the department, pub_entry_v),
 * employeeopcode, roleid, rolename, areaid, areaname, mac,
 * authunit, extern, 存在门店授权模式, serverdate, npversion; [2] DataCommand ops of the role (opid, opcode,
 * opname, prodname, modulename, classname); [3] DataCommand roles of the user (roleid, rolename).
 * A wrong password gives "-ERROR:..". Every try is written to np_login_log.</li>
 * <li>npclient:logout: ends the session.</li>
 * <li>npclient:setroleid: [1] roleid (one of the user's roles; the department stays); reply "+OK", [1] DataCommand ops
 * of the new role.</li>
 * <li>npclient:unlockscreencheckpassword: [1] userid, password (MD5); "+OK" when right.</li>
 * </ul>
 */
public class Loginprocessor extends RequestProcessorAdapter {

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		String command = req.getCommand();
		if ("npclient:login".equals(command)) {
			login(req, resp);
		} else if ("npclient:logout".equals(command)) {
			UserManager.logout(userinfo.getAuthstring());
			resp.addCommand("+OK");
		} else if ("npclient:setroleid".equals(command)) {
			setRole(userinfo, req, resp);
		} else if ("npclient:unlockscreencheckpassword".equals(command)) {
			ParamCommand pc = (ParamCommand) req.commandAt(1);
			try {
				// A userid other than the session's user, a wrong password, or any other exception
				// all give the same password error, so the reply never says which check failed.
				if (!userinfo.getUserid().equals(pc.getValue("userid"))) throw new Exception("不是当前用户");
				PasswordManager.getInstance().checkPassword(userinfo.getUserid(), pc.getValue("password"));
				resp.addCommand("+OK");
			} catch (Exception e) {
				resp.addCommand("-ERROR:密码错误");
			}
		}
		// Each handled command writes at least one command, so the base returns 0 for them and -1
		// for anything else.
		return super.process(userinfo, req, resp);
	}

	void login(ClientRequest req, ServerResponse resp) throws Exception {
		ParamCommand pc = (ParamCommand) req.commandAt(1);
		// The userid is trimmed and null becomes empty. The mac stays untrimmed, with null made
		// empty, because it is echoed back and logged.
		String userid = pc.getValue("userid") == null ? "" : pc.getValue("userid").trim();
		String mac = pc.getValue("mac") == null ? "" : pc.getValue("mac");
		boolean useopcode = "true".equals(pc.getValue("useopcode"));
		Connection con = getConnection();
		try {
			DBTableModel emp = null;
			// A failing lookup is rolled back and leaves emp null, which ends in the same failure
			// as an unknown user.
			try {
				SelectHelper sh = new SelectHelper("select e.employeeid,e.employeename,e.opcode,e.deptid,e.usestatus,"
						+ "c.companyname deptname,c.companyopcode deptopcode,v.entryid,v.entryname from pub_employee e "
						+ "left join pub_company c on c.companyid=e.deptid left join pub_entry_v v on v.entryid=e.deptid where "
						+ (useopcode ? "e.opcode=?" : "e.employeeid=?"));
				sh.bindParam(userid);
				emp = sh.executeSelect(con);
			} catch (Exception e) {
				con.rollback();
			}
			// Exactly one row is required, so a login code shared by two employees is rejected
			// like an unknown user.
			if (emp == null || emp.getRowCount() != 1) {
				fail(con, req, resp, userid, mac, "用户不存在或密码错误");
				return;
			}
			String employeeid = emp.getItemValue(0, "employeeid");
			try {
				PasswordManager.getInstance().checkPassword(employeeid, pc.getValue("password"));
			} catch (Exception e) {
				// A wrong password gets the same message as an unknown user, but the log records
				// the resolved employeeid.
				fail(con, req, resp, employeeid, mac, "用户不存在或密码错误");
				return;
			}
			// Only usestatus "1" may log in, and this is checked after the password.
			if (!"1".equals(emp.getItemValue(0, "usestatus"))) {
				fail(con, req, resp, employeeid, mac, "人员已停用");
				return;
			}
			SelectHelper rh = new SelectHelper("select r.roleid,r.rolename from np_employee_role er,np_role r "
					+ "where er.roleid=r.roleid and er.employeeid=? order by r.roleid");
			rh.bindParam(employeeid);
			DBTableModel roles = rh.executeSelect(con);
			if (roles.getRowCount() == 0) {
				fail(con, req, resp, employeeid, mac, "没有给人员授予角色");
				return;
			}
			Userruninfo u = new Userruninfo();
			u.setUserid(employeeid);
			u.setUsername(emp.getItemValue(0, "employeename"));
			u.setDeptid(emp.getItemValue(0, "deptid"));
			u.setDeptname(emp.getItemValue(0, "deptname"));
			u.setEntryid(emp.getItemValue(0, "entryid"));
			u.setEntryname(emp.getItemValue(0, "entryname"));
			u.synEntryid();
			// Roles are sorted by roleid, so the lowest granted roleid becomes the active role at
			// login.
			u.setRoleid(roles.getItemValue(0, "roleid"));
			u.setRolename(roles.getItemValue(0, "rolename"));
			String authstring = UserManager.login(u);
			// The log row and commit come before the reply is built. A later failure while adding
			// the ops still leaves the session and its log entry in place.
			writeLoginlog(con, employeeid, req.getRemoteip(), mac, "1", "登录成功");
			con.commit();

			resp.addCommand("+OK 登录成功");
			ParamCommand ret = new ParamCommand();
			ret.addParam("authstring", authstring);
			ret.addParam("userid", u.getUserid());
			ret.addParam("username", u.getUsername());
			ret.addParam("deptid", u.getDeptid());
			ret.addParam("deptname", u.getDeptname());
			ret.addParam("deptopcode", emp.getItemValue(0, "deptopcode"));
			ret.addParam("entryid", u.getEntryid());
			ret.addParam("entryidpure", u.getEntryidpure());
			ret.addParam("entryname", u.getEntryname());
			ret.addParam("employeeopcode", emp.getItemValue(0, "opcode"));
			ret.addParam("roleid", u.getRoleid());
			ret.addParam("rolename", u.getRolename());
			// areaid comes from the user's auth area, while areaname, authunit, extern and
			// 存在门店授权模式 are always sent as fixed values.
			ret.addParam("areaid", u.getAuthareaid());
			ret.addParam("areaname", "");
			ret.addParam("mac", mac);
			ret.addParam("authunit", "");
			ret.addParam("extern", "false");
			ret.addParam("存在门店授权模式", "false");
			// The server's current date is sent as yyyy-MM-dd, e.g. 2024-03-05.
			ret.addParam("serverdate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			ret.addParam("npversion", DefaultNPParam.npversion);
			resp.addCommand(ret);
			addData(resp, queryOps(con, u.getRoleid()));
			addData(resp, roles);
		} finally {
			close(con);
		}
	}

	/**
	 * Rolls back any uncommitted work first, so the commit that follows saves only the failure log
	 * row.
	 */
	void fail(Connection con, ClientRequest req, ServerResponse resp, String userid, String mac, String msg)
			throws Exception {
		con.rollback();
		writeLoginlog(con, userid, req.getRemoteip(), mac, "0", msg);
		con.commit();
		resp.addCommand("-ERROR:" + msg);
	}

	/**
	 * Any error while logging is only written to the logger, so a failing log insert never changes
	 * a login result.
	 */
	void writeLoginlog(Connection con, String userid, String ip, String mac, String result, String msg) {
		try {
			PreparedStatement ps = con.prepareStatement("insert into np_login_log(employeeid,ip,mac,loginresult,message)"
					+ " values(?,?,?,?,?)");
			ps.setString(1, userid);
			ps.setString(2, ip);
			ps.setString(3, mac);
			ps.setString(4, result);
			ps.setString(5, msg);
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			logger.error("np_login_log", e);
		}
	}

	/**
	 * The role's operations are sorted by opid. An empty result still yields a DataCommand with no
	 * rows.
	 */
	DBTableModel queryOps(Connection con, String roleid) throws Exception {
		SelectHelper sh = new SelectHelper("select o.opid,o.opcode,o.opname,o.prodname,o.modulename,o.classname "
				+ "from np_role_op ro,np_op o where ro.opid=o.opid and ro.roleid=? order by o.opid");
		sh.bindParam(roleid);
		return sh.executeSelect(con);
	}

	void addData(ServerResponse resp, DBTableModel model) {
		DataCommand dc = new DataCommand();
		dc.setDbmodel(model);
		resp.addCommand(dc);
	}

	/**
	 * The select only finds the role if it is granted to the session's user, so an ungranted or
	 * unknown roleid leaves the session unchanged. Only reads run, so the connection is closed
	 * without a commit.
	 */
	void setRole(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		ParamCommand pc = (ParamCommand) req.commandAt(1);
		String roleid = pc.getValue("roleid");
		Connection con = getConnection();
		try {
			SelectHelper sh = new SelectHelper("select r.roleid,r.rolename from np_employee_role er,np_role r "
					+ "where er.roleid=r.roleid and er.employeeid=? and r.roleid=?");
			sh.bindParam(userinfo.getUserid());
			sh.bindParam(roleid);
			DBTableModel role = sh.executeSelect(con);
			if (role.getRowCount() == 0) {
				resp.addCommand("-ERROR:没有授予角色" + roleid);
				return;
			}
			userinfo.setRoleid(role.getItemValue(0, "roleid"));
			userinfo.setRolename(role.getItemValue(0, "rolename"));
			// The role change is stored through UserManager, so later requests with the same
			// session see the new role.
			UserManager.saveUser(userinfo);
			resp.addCommand("+OK");
			addData(resp, queryOps(con, userinfo.getRoleid()));
		} finally {
			close(con);
		}
	}
}
