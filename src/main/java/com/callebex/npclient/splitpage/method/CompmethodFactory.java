/*
 * Keeps a registry of method names, descriptions and implementing class names in an in-memory
 * table, filled from freepage/methods.txt when the class initializes. registryMethod adds or
 * updates the row for a method name and rewrites the whole file. createMethod finds the row and
 * builds its class reflectively through the no-argument constructor. The file holds one JSON
 * object per line in the MethodRecord layout. loadMethods, saveMethods, registryMethod and
 * createMethod are synchronized on the class, so they do not interleave.
 */
package com.callebex.npclient.splitpage.method;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import org.apache.log4j.Category;

public class CompmethodFactory {
	static Category logger = Category.getInstance(CompmethodFactory.class);
	static DBTableModel methodTable = null;
	/**
	 * A relative path, resolved against the process working directory.
	 */
	static File methodsFile = new File("freepage/methods.txt");

	static {
		// The table has to exist before loadMethods runs, because loading writes rows into it.
		methodTable = createMethodTable();
		loadMethods();
	}

	public synchronized static void loadMethods() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(methodsFile));
			Gson gson = new Gson();
			// The table is cleared only after the file opens, so a missing file is logged and
			// leaves the current rows in place.
			methodTable.clearAll();

			String oneline;
			while ((oneline = reader.readLine()) != null) {
				try {
					// A line that fails to parse is logged and skipped, and reading continues with
					// the next line.
					MethodRecord one = gson.fromJson(oneline,
							MethodRecord.class);
					int row = methodTable.getRowCount();
					methodTable.appendRow();
					methodTable.setItemValue(row, "methodname", one.methodname);
					methodTable.setItemValue(row, "desc", one.desc);
					methodTable.setItemValue(row, "classname", one.classname);
				} catch (Exception ex) {
					logger.error("err", ex);
				}
			}
		} catch (Exception ex) {
			logger.error("error", ex);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public synchronized static void saveMethods() {
		PrintWriter pw = null;
		try {
			// FileWriter truncates the file, so every save writes the whole table again.
			pw = new PrintWriter(new FileWriter(methodsFile));
			Gson gson = new Gson();
			for (int i = 0; i < methodTable.getRowCount(); i++) {
				MethodRecord one = new MethodRecord();
				one.methodname = methodTable.getItemValue(i, "methodname");
				one.desc = methodTable.getItemValue(i, "desc");
				one.classname = methodTable.getItemValue(i, "classname");
				pw.println(gson.toJson(one));
			}
		} catch (Exception ex) {
			logger.error("error", ex);
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}

	public synchronized static void registryMethod(CompmethodDefine m) {
		String methodname = m.getMethodname();
		int row = methodTable.searchColumnvalue("methodname", methodname);
		// An existing row with the same name is overwritten, so registering through here keeps
		// method names unique.
		if (row < 0) {
			row = methodTable.getRowCount();
			methodTable.appendRow();
		}
		methodTable.setItemValue(row, "methodname", methodname);
		methodTable.setItemValue(row, "desc", m.getDesc());
		// The runtime class is recorded so that createMethod later builds the same subclass.
		methodTable.setItemValue(row, "classname", m.getClass().getName());
		saveMethods();
	}

	public synchronized static CompmethodDefine createMethod(String methodname) {
		int row = methodTable.searchColumnvalue("methodname", methodname);
		if (row < 0) {
			logger.error("找不到方法\"" + methodname + "\"");
			return null;
		}
		String classname = methodTable.getItemValue(row, "classname");
		try {
			// The class needs an accessible no-argument constructor; a missing class, failed
			// construction or wrong type is logged and yields null.
			CompmethodDefine def = (CompmethodDefine) Class
					.forName(classname).newInstance();
			return def;
		} catch (Exception ex) {
			logger.error("error", ex);
		}
		return null;
	}

	/**
	 * methodname 列
	 * 
	 * desc 列,描述
	 * 
	 * classname列,类名
	 */
	public static DBTableModel getallMethods() {
		// Returns the live registry table itself, so changes made through it affect later lookups
		// and saves.
		return methodTable;
	}

	// 每行一条 JSON 记录, 键名沿用文件中的 "a", "b", "c"
	static class MethodRecord {
		@SerializedName("a")
		String methodname;
		@SerializedName("b")
		String desc;
		@SerializedName("c")
		String classname;
	}

	static DBTableModel createMethodTable() {
		Vector<DBColumnDisplayInfo> columns = new Vector<DBColumnDisplayInfo>();
		columns.add(new DBColumnDisplayInfo("methodname", "varchar", "方法名"));
		columns.add(new DBColumnDisplayInfo("desc", "varchar", "说明"));
		columns.add(new DBColumnDisplayInfo("classname", "varchar", "类名"));
		return new DBTableModel(columns);
	}

}
