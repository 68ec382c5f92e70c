/*
 * Extends the single-table generator with a six-field form. generate reads the fields by position
 * and returns five source texts keyed by file name. The mde class ties the master and detail
 * models together and holds the save command. The master and detail classes come from part and
 * return null as their save command. The frame and dbprocess reuse the base's frame and
 * savecommand helpers.
 */
package com.callebex.np.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 开发工具: 生成总单细单功能的源代码 (名称_mde, 名称_master, 名称_detail, 名称_frame,
 * 名称_dbprocess), the way SteGeneralTool does for single-table screens.
 */
public class MdeGeneralTool extends SteGeneralTool {

	public MdeGeneralTool() {
		// The label order fixes the indices generate reads: 0 package, 1 prefix, 2 title, 3 master
		// table, 4 detail table, 5 relate column.
		super("生成总单细单功能代码", new String[] { "包名", "类名前缀", "功能标题", "总单表名", "细单表名", "关联列名" });
	}

	protected Map<String, String> generate() {
		String pkg = value(0), name = value(1), title = value(2), mtable = value(3), dtable = value(4),
				relcol = value(5);
		// LinkedHashMap keeps insertion order, so the tabs appear as mde, master, detail, frame,
		// dbprocess.
		Map<String, String> m = new LinkedHashMap<String, String>();
		// The same relcol is returned for master and detail, so both tables need a column of that
		// name. Package "a.b", prefix "x" and title "T" give the save command "a.b.x_mde.保存T".
		m.put(name + "_mde.java", "package " + pkg + ";\n\n"
				+ "import com.callebex.np.gui.control.CFrame;\n"
				+ "import com.callebex.np.gui.mde.CDetailModel;\n"
				+ "import com.callebex.np.gui.mde.CMasterModel;\n"
				+ "import com.callebex.npx.mde.CMdeModelAp;\n\n"
				+ "public class " + name + "_mde extends CMdeModelAp {\n\n"
				+ "\tpublic " + name + "_mde(CFrame frame, String title) {\n\t\tsuper(frame, title);\n\t}\n\n"
				+ "\tprotected CMasterModel createMastermodel() {\n\t\treturn new " + name
				+ "_master(frame, this);\n\t}\n\n"
				+ "\tprotected CDetailModel createDetailmodel() {\n\t\treturn new " + name
				+ "_detail(frame, this);\n\t}\n\n"
				+ "\tpublic String getMasterRelatecolname() {\n\t\treturn \"" + relcol + "\";\n\t}\n\n"
				+ "\tpublic String getDetailRelatecolname() {\n\t\treturn \"" + relcol + "\";\n\t}\n\n"
				+ "\tpublic String getSaveCommandString() {\n\t\treturn \"" + savecommand(pkg, name + "_mde", title)
				+ "\";\n\t}\n}\n");
		// The titles get the 总单 and 细单 suffixes.
		m.put(name + "_master.java", part(pkg, name + "_master", "CMasterModel", title + "总单", mtable));
		m.put(name + "_detail.java", part(pkg, name + "_detail", "CDetailModel", title + "细单", dtable));
		// The frame's model getter builds the mde with the frame itself and the title.
		m.put(name + "_frame.java", frame(pkg, name + "_frame", "MdeFrame", "com.callebex.np.gui.mde.MdeFrame",
				"CMdeModel getMdeModel", "com.callebex.np.gui.mde.CMdeModel",
				"new " + name + "_mde(this, \"" + title + "\")", title));
		// The javadoc pairs the save command with this processor class for entry in np_service,
		// and getMdeModel builds the mde with a null frame.
		m.put(name + "_dbprocess.java", "package " + pkg + ";\n\n"
				+ "import com.callebex.np.gui.mde.CMdeModel;\n"
				+ "import com.callebex.np.server.process.MdeProcessor;\n\n"
				+ "/**\n * np_service: " + savecommand(pkg, name + "_mde", title) + " -> " + pkg + "." + name
				+ "_dbprocess\n */\n"
				+ "public class " + name + "_dbprocess extends MdeProcessor {\n\n"
				+ "\tprotected CMdeModel getMdeModel() {\n\t\treturn new " + name + "_mde(null, \"\");\n\t}\n\n"
				+ "\tprotected String getMastertablename() {\n\t\treturn \"" + mtable + "\";\n\t}\n\n"
				+ "\tprotected String getDetailtablename() {\n\t\treturn \"" + dtable + "\";\n\t}\n}\n");
		return m;
	}

	/**
	 * Master or detail model; the save command is the mde model's.
	 */
	String part(String pkg, String cls, String base, String title, String table) {
		// One template serves both master and detail; only the base class, title and table differ.
		return "package " + pkg + ";\n\n"
				+ "import com.callebex.np.gui.control.CFrame;\n"
				+ "import com.callebex.np.gui.mde." + base + ";\n"
				+ "import com.callebex.np.gui.mde.CMdeModel;\n\n"
				+ "import java.awt.HeadlessException;\n\n"
				+ "public class " + cls + " extends " + base + " {\n\n"
				+ "\tpublic " + cls + "(CFrame frame, CMdeModel mdemodel) throws HeadlessException {\n"
				+ "\t\tsuper(frame, \"" + title + "\", mdemodel);\n\t}\n\n"
				+ "\tpublic String getTablename() {\n\t\treturn \"" + table + "\";\n\t}\n\n"
				+ "\tpublic String getSaveCommandString() {\n\t\treturn null;\n\t}\n}\n";
	}
}
