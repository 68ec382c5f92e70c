/*
 * Cache of directory authorization rows keyed by directory id. On a miss, queryDm walks from the
 * directory up through its parents and returns the rows of the first level that has any, falling
 * back to directory 0. A directory without its own rules therefore inherits those of its nearest
 * ancestor.
 */
package com.callebex.efiles.browser;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.ForeignkeyCachedm;
import com.callebex.npserver.server.sysproc.CachechangepointManager;

import java.util.Vector;

import org.apache.log4j.Category;

public class Dirauthcachedm extends ForeignkeyCachedm {
	Category  log = Category.getInstance(Dirauthcachedm.class);
	public Dirauthcachedm() {
		super("电子档案目录授权缓存");
	}

	/**
	 * 当从本类取不到对应的对象后，由本方法将对象创建出来.
	 * */
	protected DBTableModel queryDm(String fkid) throws Exception {
		//得到自己的所有父目录,最后可以加0目录;
		Vector<String> sortdirids =new Vector<String>();
		// CONNECT BY from the start directory along parentdirid lists the directory first, then
		// its parent and so on, stopping short of directory 0, which is added afterwards.
		String sql = "select dirid from np_efiles_dir start with dirid="
				+ numericId(fkid)
				+ " connect by dirid=prior parentdirid and dirid<>0";
		DBTableModel parentdirs = null;
		try {
			parentdirs = execSelect(sql, 0, 1000000);
			for (int i = 0; i < parentdirs.getRowCount(); i++) {
				sortdirids.add(parentdirs.getItemValue(i, "dirid"));
			}
		} catch (Exception e) {
			log.error("error",e);
			// If the ancestor query fails, the error is logged and null is returned, which
			// checkAuth treats as a denial.
			return null;
		}
		//最后要查找的是0目录;
		sortdirids.add("0");
		// Only the first level with rows counts; rows from higher levels are not merged in. The
		// result is null when no level, including 0, has rows.
		for (String dirid:sortdirids){
			sql = "select * from np_efiles_dir_auth where dirid=" + numericId(dirid);
			DBTableModel dm = execSelect(sql, 0, 10000);
			if (dm.getRowCount()>0)
				return dm;
		}
		return null;
	}

	private static String numericId(String id) {
		// Parsing as a long rejects non-numeric ids with NumberFormatException and normalises the
		// text, so " 007 " becomes 7 before it goes into the SQL.
		return String.valueOf(Long.parseLong(id.trim()));
	}

	public static void main(String[] args){
		com.callebex.np.util.DefaultNPParam.debug=1;
		com.callebex.np.util.DefaultNPParam.develop=1;
		com.callebex.np.util.DefaultNPParam.debugdbsid="data";
		com.callebex.np.util.DefaultNPParam.debugdbip="203.0.113.1";
		com.callebex.np.util.DefaultNPParam.debugdbusrname="dbuser";
		com.callebex.np.util.DefaultNPParam.debugdbpasswd="PASSWORD_PLACEHOLDER";
		com.callebex.np.util.DefaultNPParam.prodcontext="npserver";

		// Manual run: load directory 0, mark this cache's change point for id 0, then load it
		// twice more.
		Dirauthcachedm c = new Dirauthcachedm();
		c.getDbmodel("0");
		CachechangepointManager.getInstance().update("电子档案目录授权缓存","0");
		c.getDbmodel("0");
		c.getDbmodel("0");
	}
}
