/*
 * Builds a file-list table model with a fixed set of columns. createDbmodel defines each column's
 * name, SQL type, header label and, for some columns, width and read-only flag. Columns are added
 * in a fixed order, and that order is their index in tableinfos.
 */
package com.callebex.efiles.browser;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

public class Filedbmodel extends DBTableModel {

	public Filedbmodel(Vector<DBColumnDisplayInfo> displaycolumninfos) {
		super(displaycolumninfos);
	}

	public static Filedbmodel createDbmodel() {
		Vector<DBColumnDisplayInfo> tableinfos = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo dbcdi;

		 dbcdi = new DBColumnDisplayInfo("filename",
		 "varchar", "文件名");
		 dbcdi.setTablecolumnwidth(240);
		 dbcdi.setReadonly(true);
		 tableinfos.add(dbcdi);

		// classname, explain and fileuri are the only columns not marked read-only here.
		dbcdi = new DBColumnDisplayInfo("classname",
				"varchar", "自定义分类");
		dbcdi.setTablecolumnwidth(200);
		tableinfos.add(dbcdi);

		dbcdi = new DBColumnDisplayInfo("explain", "varchar",
				"摘要");
		dbcdi.setTablecolumnwidth(240);
		tableinfos.add(dbcdi);

		dbcdi = new DBColumnDisplayInfo("fileuri", "varchar",
				"文件统一名");
		dbcdi.setTablecolumnwidth(160);
		tableinfos.add(dbcdi);
		
		dbcdi = new DBColumnDisplayInfo("uploadstatus", "varchar",
				"上传状态");
		dbcdi.setTablecolumnwidth(60);
		dbcdi.setReadonly(true);
		tableinfos.add(dbcdi);
		
		// filesize and several later columns set no width and keep whatever default
		// DBColumnDisplayInfo uses.
		dbcdi = new DBColumnDisplayInfo("filesize", "number",
				"大小");
		dbcdi.setReadonly(true);
		tableinfos.add(dbcdi);
		

		 dbcdi = new DBColumnDisplayInfo("creemployeename",
		 "varchar", "上传人");
		 dbcdi.setReadonly(true);
		 tableinfos.add(dbcdi);

		
		 dbcdi = new DBColumnDisplayInfo("credate",
		 "date", "创建日期");
		 dbcdi.setReadonly(true);
		 // Date columns set withtime so the time part is kept along with the date.
		 dbcdi.setWithtime(true);
		 dbcdi.setTablecolumnwidth(120);
		 tableinfos.add(dbcdi);

		// Several names start with a capital letter (Modifyemployeename, Modifydate, Filetype,
		// Modifyemployeeid). They are used exactly as they stand.
		dbcdi = new DBColumnDisplayInfo("Modifyemployeename",
				"varchar", "修改人");
		dbcdi.setReadonly(true);
		tableinfos.add(dbcdi);

		
		 dbcdi = new DBColumnDisplayInfo("Modifydate",
		 "date", "修改日期");
		 dbcdi.setReadonly(true);
		 dbcdi.setTablecolumnwidth(120);
		 dbcdi.setWithtime(true);
		 tableinfos.add(dbcdi);

		dbcdi = new DBColumnDisplayInfo("Filetype",
				"varchar", "文件类型");
		dbcdi.setReadonly(true);
		tableinfos.add(dbcdi);
		
		// The fileid and dirid key columns are read-only, so each row keeps its identifiers while
		// only the descriptive columns are open.
		dbcdi = new DBColumnDisplayInfo("fileid",
				"varchar", "fileid");
		dbcdi.setReadonly(true);
		tableinfos.add(dbcdi);
		
		dbcdi = new DBColumnDisplayInfo("dirid",
				"varchar", "dirid");
		dbcdi.setReadonly(true);
		tableinfos.add(dbcdi);
		
		// The two employee-id columns are typed "number", while Fileinfo holds these ids as
		// Strings.
		dbcdi = new DBColumnDisplayInfo("creemployeeid",
				"number", "上传人ID");
		dbcdi.setReadonly(true);
		tableinfos.add(dbcdi);

		dbcdi = new DBColumnDisplayInfo("Modifyemployeeid",
				"number", "修改人ID");
		dbcdi.setReadonly(true);
		tableinfos.add(dbcdi);
		

		dbcdi = new DBColumnDisplayInfo("steclassname",
				"varchar", "功能中位置");
		dbcdi.setReadonly(true);
		tableinfos.add(dbcdi);

		
		Filedbmodel dbmodel = new Filedbmodel(tableinfos);
		return dbmodel;
	}
}
