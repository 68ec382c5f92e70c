/*
 * Answers directory permission checks by passing each action's column name to checkAuth. checkAuth
 * reads the directory through a Dircachedm and its authorization rows through a Dirauthcachedm.
 * Both caches are created once per instance and shared by every check.
 */
package com.callebex.efiles.browser;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;

import org.apache.log4j.Category;

public class DirauthImpl implements DirauthIF {
	Category log = Category.getInstance(DirauthImpl.class);
	Dirauthcachedm authCache = null;
	Dircachedm dirCache = null;

	public DirauthImpl() {
		dirCache = new Dircachedm();
		authCache = new Dirauthcachedm();
	}

	// 创建子目录
	public boolean canCreatedir(Userruninfo userinfo, String dirid) {
		return checkAuth(userinfo, dirid, "createdir");
	}

	// 删除
	public boolean canDeldir(Userruninfo userinfo, String dirid) {
		return checkAuth(userinfo, dirid, "deldir");
	}

	// 浏览文件
	public boolean canListfiles(Userruninfo userinfo, String dirid) {
		return checkAuth(userinfo, dirid, "Listfiles");
	}

	// 上传文件
	public boolean canCreatefile(Userruninfo userinfo, String dirid) {
		return checkAuth(userinfo, dirid, "Createfile");
	}

	// 修改文件
	public boolean canModifyfile(Userruninfo userinfo, String dirid) {
		return checkAuth(userinfo, dirid, "Modifyfile");
	}

	// 预览文件
	public boolean canPrivewfile(Userruninfo userinfo, String dirid) {
		return checkAuth(userinfo, dirid, "Previewfile");
	}

	// 下载文件
	public boolean canDownloadfile(Userruninfo userinfo, String dirid) {
		return checkAuth(userinfo, dirid, "Downloadfile");
	}

	// 打印文件
	public boolean canPrintfile(Userruninfo userinfo, String dirid) {
		return checkAuth(userinfo, dirid, "Printfile");
	}

	// 授权编辑
	public boolean canModifyauth(Userruninfo userinfo, String dirid) {
		return checkAuth(userinfo, dirid, "modifyauth");
	}

	/**
	 * Synchronized, so one instance runs one check at a time over its two caches. Decisions come
	 * in order: user id 0 passes, an unknown directory fails, the directory's creator passes, and
	 * then the authorization rows decide.
	 */
	private synchronized boolean checkAuth(Userruninfo userinfo, String dirid, String authact) {
		// 省略系统管理员不控制
		if (userinfo.getUserid().equals("0"))
			return true;
		String sql = "select creemployeeid from np_efiles_dir where dirid=" + dirid;
		DBTableModel dm = dirCache.getDbmodel(dirid);
		// An empty model means no such directory; the check is refused and logged.
		if (dm.getRowCount() == 0) {
			log.error("找不到目录" + dirid);
			return false;
		}
		// 省略本目录创建人
		if (dm.getItemValue(0, "Creemployeeid").equals(userinfo.getUserid()))
			return true;
		DBTableModel authdm = null;
		try {
			// The rows are those of the nearest directory up the parent chain that has any; a
			// lookup error or a null result denies.
			authdm = authCache.getDbmodel(dirid);
		} catch (Exception e1) {
			log.error("error", e1);
			return false;
		}

		// 人员，角色授权
		if (authdm == null)
			return false;
		// A row grants when it is a role grant (1) for the user's role or a person grant (2) for
		// the user's id, and its authact column is 1. For example, a row with authtype 1, roleid 3
		// and createdir 1 lets a user in role 3 create subdirectories. If no row matches, the
		// result is false.
		for (int i = 0; i < authdm.getRowCount(); i++) {
			String authtype = authdm.getItemValue(i, "authtype");
			String employeeid = authdm.getItemValue(i, "employeeid");
			String roleid = authdm.getItemValue(i, "roleid");
			//角色授权及判断:当前用户需属于指定角色，并授权类型指定用
			if (authtype.equals("1") && userinfo.getRoleid().equals(roleid)
					&& authdm.getItemValue(i, authact).equals("1"))
				return true;
			//人员授权及判断:当前用户为指定人员，并授权类型指定用户
			if (authtype.equals("2") && userinfo.getUserid().equals(employeeid)
					&& authdm.getItemValue(i, authact).equals("1"))
				return true;
		}

		return false;
	}
}
