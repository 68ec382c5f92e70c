/*
 * Builds the column layout of the directory authorization table: a sequence-backed seqid key,
 * dirid, an authorization-type combo box, role and employee names, eight checkbox permission
 * flags, and the role and employee ids. The authtype codes and the roleid and employeeid columns
 * are what DirauthImpl.checkAuth compares against.
 */
package com.callebex.efiles.browser;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

public class DirauthDbmodel extends DBTableModel {
	public DirauthDbmodel(Vector<DBColumnDisplayInfo> displaycolumninfos) {
		super(displaycolumninfos);
	}

	public static DirauthDbmodel createDbmodel() {
		DBColumnDisplayInfo  t = null;

		Vector displaycolinfos = new Vector();
		t = new DBColumnDisplayInfo("Seqid", "number", "seqid");
		t.setIspk(true);
		// seqid values come from this sequence as the primary key.
		t.setSeqname("Np_efiles_dir_auth_seq");
		displaycolinfos.add(t);
		t = new DBColumnDisplayInfo("dirid", "number", "dirid");
		displaycolinfos.add(t);

		t = new DBColumnDisplayInfo("Authtype", "number", "授权类型");
		// Stored codes 1 and 2 are shown as role and person; checkAuth treats 1 as a role grant
		// and 2 as a person grant.
		t.setEditcomptype("combobox");
		t.addComboxBoxItem( "1", "角色");
		t.addComboxBoxItem( "2", "人员");
		displaycolinfos.add(t);

		displaycolinfos.add(new DBColumnDisplayInfo("rolename", "varchar", "角色"));
		displaycolinfos.add(new DBColumnDisplayInfo("employeename", "varchar","人员"));

		// Each permission is a checkbox column; checkAuth grants an action only when that column's
		// value is 1.
		t = new DBColumnDisplayInfo("listfiles", "number", "浏览目录");
		t.setEditcomptype("checkbox");
		displaycolinfos.add(t);

		t = new DBColumnDisplayInfo("createdir", "number", "建子目录");
		t.setEditcomptype("checkbox");
		displaycolinfos.add(t);

		t = new DBColumnDisplayInfo("deldir", "number", "删除目录");
		t.setEditcomptype("checkbox");
		displaycolinfos.add(t);

		t = new DBColumnDisplayInfo("createfile", "number", "上传文件");
		t.setEditcomptype("checkbox");
		displaycolinfos.add(t);

		t = new DBColumnDisplayInfo("modifyfile", "number", "修改文件");
		t.setEditcomptype("checkbox");
		displaycolinfos.add(t);
		
		t = new DBColumnDisplayInfo("previewfile", "number", "预览文件");
		t.setEditcomptype("checkbox");
		displaycolinfos.add(t);

		t = new DBColumnDisplayInfo("downloadfile", "number", "下载文件");
		t.setEditcomptype("checkbox");
		displaycolinfos.add(t);

		t = new DBColumnDisplayInfo("printfile", "number", "打印文件");
		t.setEditcomptype("checkbox");
		displaycolinfos.add(t);

		displaycolinfos.add(new DBColumnDisplayInfo("roleid", "number", "角色ID"));
		displaycolinfos.add(new DBColumnDisplayInfo("employeeid", "number", "人员ID"));

		DirauthDbmodel dbmodel = new DirauthDbmodel(displaycolinfos);
		return dbmodel;
	}
}
