/*
 * Verifies an employee's password against pub_employee through a pooled connection; a failure is
 * reported only by throwing.
 */
package com.callebex.npserver.server.sysproc;

import com.callebex.np.util.MD5Helper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Checks an employee's password. The client sends MD5(password) (MD5Helper, lower-case hex);
 * pub_employee.webpass holds the password hashed md5count times (1 when empty), so the sent hash is
 * hashed md5count-1 more times and compared.
 */
public class PasswordManager {
	private static PasswordManager instance = null;

	public static synchronized PasswordManager getInstance() {
		if (instance == null) {
			instance = new PasswordManager();
		}
		return instance;
	}

	/** Throws when employeeid does not exist or md5password is not its password. */
	public void checkPassword(String employeeid, String md5password) throws Exception {
		Connection con = DBConnectPoolFactory.getInstance().getConnection();
		try {
			PreparedStatement ps = con.prepareStatement("select webpass,md5count from pub_employee where employeeid=?");
			ps.setString(1, employeeid);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				rs.close();
				ps.close();
				throw new Exception("人员" + employeeid + "不存在");
			}
			String webpass = rs.getString(1);
			int md5count = rs.getInt(2);
			rs.close();
			ps.close();
			// A null password is hashed starting from "". Lower-casing makes the further MD5
			// rounds start from the same text whatever case the client sent.
			String h = md5password == null ? "" : md5password.toLowerCase();
			// Applies md5count-1 more rounds. With md5count 3, the client's hash is hashed twice
			// more; with 0 or 1 no rounds run, and an SQL NULL reads as 0.
			for (int i = 1; i < md5count; i++) {
				h = MD5Helper.MD5(h);
			}
			// The comparison ignores case, and a NULL webpass always fails.
			if (webpass == null || !webpass.equalsIgnoreCase(h)) {
				throw new Exception("密码错误");
			}
		} finally {
			// The connection is closed on every path, including both thrown errors.
			con.close();
		}
	}
}
