/*
 * Cache of single directory rows keyed by directory id. On a miss, queryDm selects the
 * np_efiles_dir row for that id; an empty model means no such directory, which checkAuth treats as
 * a refusal.
 */
package com.callebex.efiles.browser;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.ForeignkeyCachedm;

public class Dircachedm extends ForeignkeyCachedm {
	public Dircachedm() {
		super("电子档案目录缓存");
	}

	/**
	 * 当从本类取不到对应的对象后，由本方法将对象创建出来.
	 * */
	protected DBTableModel queryDm(String fkid) throws Exception {		
		String sql = "select * from np_efiles_dir where dirid=" + numericId(fkid);
		return execSelect(sql, 0, 1);
	}

	private static String numericId(String id) {
		return String.valueOf(Long.parseLong(id.trim()));
	}
}
