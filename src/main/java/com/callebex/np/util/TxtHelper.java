/*
 * Exports a CTable's rows as comma-separated text, with every header and value wrapped in double
 * quotes. Columns follow the view's order through the column model, and row-number columns are
 * left out. bindData fills columnSettings while writing the header, and formatCell reads it for
 * each cell; write clears it afterwards.
 */
package com.callebex.np.util;

import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * 文本导出程序
 * 
 */
public class TxtHelper {

	public void write(File outf, String sheetname, CTable table)
			throws Exception {
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(outf);
			bindData(pw, table, 0, table.getRowCount());
		} finally {
			// Cleared even on failure so stale column settings do not carry into the next export.
			this.columnSettings.clear();
			if (pw != null) {
				pw.close();
			}
		}
	}

	/**
	 * Writes the header and then rows start to end-1. At least one exported column is required
	 * when rows exist, because each row starts with cis[0].
	 */
	public void bindData(PrintWriter pw, CTable table, int start, int end) {
		// 将查询结果集写入cell
		DBTableModel dbmd = (DBTableModel) table.getModel();
		int index = 0;
		ArrayList list = new ArrayList();
		int columnindex = 0;
		TableColumnModel tcm = table.getColumnModel();
		Vector dcis = dbmd.getDisplaycolumninfos();
		// Iterates view columns and maps each one back to its model's display info via
		// getModelIndex.
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			TableColumn tc = tcm.getColumn(i);
			int idx = tc.getModelIndex();
			DBColumnDisplayInfo info = (DBColumnDisplayInfo) dcis
					.elementAt(idx);
			if (info.getColtype().equals("行号")) {
				continue;
			}
			if (list.size() > 0) {
				pw.print(",");
			}
			pw.print(quote(info.getTitle()));
			list.add(info);

			ColumnSetting setting = new ColumnSetting();
			setting.info = info;
			setting.dataType = info.getColtype().toLowerCase();
			setting.editorType = info.getEditcomptype();

			// Cell values are fetched by the model column found by name, not by the view position.
			int col = dbmd.getColumnindex(info.getColname());
			setting.columnIndex = col;
			columnSettings.put(info, setting);
		}

		pw.println();
		DBColumnDisplayInfo[] cis = new DBColumnDisplayInfo[list.size()];
		list.toArray(cis);

		String strval;
		int irow = start, icol;
		for (; irow < end; irow++) {
			// 写入数据
			pw.print(quote(formatCell(cis[0], irow, dbmd)));
			for (icol = 1; icol < cis.length; icol++) {
				pw.print(",");
				strval = formatCell(cis[icol], irow, dbmd);
				// Header titles and cell values are all wrapped in double quotes, with inner quotes
				// doubled.
				pw.print(quote(strval));
			}
			pw.println();
		}
	}

	/**
	 * Combobox columns print their display text for the stored value; date columns print the raw
	 * value even when they use a combobox editor.
	 */
	private String formatCell(DBColumnDisplayInfo info, int irow, DBTableModel dbmd) {
		ColumnSetting setting = columnSettings.get(info);
		String value = dbmd.getItemValue(irow, setting.columnIndex);
		if (setting.dataType.equals("varchar")) {
			if (setting.editorType.equals("combobox")) {
				return info.getComboboxValue(value);
			}
			return value;
		} else if (setting.dataType.equals("date")) {
			return value;
		} else {
			if (setting.editorType.equals("combobox")) {
				return info.getComboboxValue(value);
			}
			return value;
		}
	}

	private static String quote(String s) {
		// Null becomes the text null; ab"c becomes "ab""c".
		return "\"" + String.valueOf(s).replace("\"", "\"\"") + "\"";
	}

	Map<DBColumnDisplayInfo, ColumnSetting> columnSettings = new HashMap<DBColumnDisplayInfo, ColumnSetting>();

	class ColumnSetting {
		DBColumnDisplayInfo info;

		int columnIndex;

		String dataType;

		String editorType;
	}

}
