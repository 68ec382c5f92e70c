/*
 * Supplies role authorization attributes to client screens. The first lookup downloads every
 * role/operation attribute through RemotesqlHelper into a static map, and later lookups are
 * answered from memory. filterApwheres replaces macros in authorization where clauses with the
 * current user's ids.
 */
package com.callebex.npx.ap;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;

import java.util.HashMap;

import org.apache.log4j.Category;

/**
 * 授权属性(Ap)工具
 */
public class Aphelper {
	static Category logger = Category.getInstance(Aphelper.class);
	/**
	 * 角色ID + ":" + 功能ID -> (授权属性名 -> 值)，一次读入所有角色的授权属性
	 */
	static HashMap<String, HashMap<String, String>> roleopapvalues = null;

	/**
	 * 把授权where条件中的宏换成当前用户的值：&lt;当前人员ID&gt; &lt;当前部门ID&gt; &lt;当前角色ID&gt; &lt;当前核算单元ID&gt;，没有值时为NULL
	 */
	public static String filterApwheres(String wheres) {
		if (wheres == null)
			return "";
		Userruninfo user = ClientUserManager.getCurrentUser();
		// Without a current user, the macros are returned unreplaced.
		if (user == null)
			return wheres;
		// Each macro becomes the raw value, without quotes. With userid 1001 and no deptid,
		// "x=<当前人员ID> and d=<当前部门ID>" becomes "x=1001 and d=NULL".
		return wheres.replace("<当前人员ID>", nvl(user.getUserid())).replace("<当前部门ID>", nvl(user.getDeptid()))
				.replace("<当前角色ID>", nvl(user.getRoleid())).replace("<当前核算单元ID>", nvl(user.getEntryid()));
	}

	static String nvl(String s) {
		return s == null || s.length() == 0 ? "NULL" : s;
	}

	/**
	 * 角色roleid在功能opid上的授权属性(np_role_op, np_op_ap)，没有设置时为空表
	 */
	public static synchronized HashMap<String, String> downloadApvalues(String roleid, String opid) {
		if (roleopapvalues == null) {
			HashMap<String, HashMap<String, String>> all = new HashMap<String, HashMap<String, String>>();
			try {
				DBTableModel dm = new RemotesqlHelper().doSelect("select r.roleid,r.opid,a.apname,a.apvalue"
						+ " from np_role_op r,np_op_ap a where a.roleopid=r.roleopid", 0, 1000000);
				for (int i = 0; i < dm.getRowCount(); i++) {
					String key = dm.getItemValue(i, "roleid") + ":" + dm.getItemValue(i, "opid");
					HashMap<String, String> values = all.get(key);
					if (values == null) {
						values = new HashMap<String, String>();
						all.put(key, values);
					}
					values.put(dm.getItemValue(i, "apname"), dm.getItemValue(i, "apvalue"));
				}
			} catch (Exception e) {
				logger.error("下载授权属性错误", e);
			}
			// Assigned even after a failed download, so an error leaves an empty or partial map
			// that is never downloaded again.
			roleopapvalues = all;
		}
		HashMap<String, String> values = roleopapvalues.get(roleid + ":" + opid);
		// A found entry is the cached map itself; otherwise a fresh empty map is returned, so
		// callers need no null check.
		return values == null ? new HashMap<String, String>() : values;
	}

	/**
	 * 当前用户的角色在功能opid上名为apname的授权属性，没有时为""
	 */
	public static String getApvalue(String opid, String apname) {
		// Needs a current user; a missing attribute gives "", which callers comparing with "true"
		// treat as not set.
		String value = downloadApvalues(ClientUserManager.getCurrentUser().getRoleid(), opid).get(apname);
		return value == null ? "" : value;
	}
}
