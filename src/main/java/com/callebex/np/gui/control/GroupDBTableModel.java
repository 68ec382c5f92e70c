/*
 * Builds a subtotalled copy of a source table model whose rows are already ordered by every
 * grouping column. The constructor walks the source rows once, comparing each row's cumulative
 * group key per level with the previous one. When a key changes, the groups at that level and all
 * deeper levels are closed, innermost first, by appending a total row after the data rows they
 * cover. Each total row holds its group's key columns and the summed columns for that level.
 */
package com.callebex.np.gui.control;

import com.callebex.np.communicate.RecordTrunk;

import java.util.Vector;

/**
 * 分组小计:按SplitGroupInfo逐级分组(源数据需已按分组列排序),每组后插入组合计行
 * (sumflag 9999,groupname为组值).数据行和源dbmodel共用.
 */
public class GroupDBTableModel extends DBTableModel {
	DBTableModel srcmodel;

	Vector<SplitGroupInfo> groupinfos;

	public GroupDBTableModel(DBTableModel srcmodel, Vector<SplitGroupInfo> groupinfos) {
		super(srcmodel.getDisplaycolumninfos());
		this.srcmodel = srcmodel;
		this.groupinfos = groupinfos;
		build();
	}

	public DBTableModel getDbmodel() {
		return srcmodel;
	}

	/**
	 * 第level级的组值:0..level级分组列的值以":"连接
	 */
	String groupKey(int row, int level) {
		StringBuffer sb = new StringBuffer();
		for (int l = 0; l <= level; l++) {
			for (String c : groupinfos.get(l).groupcolumns) {
				if (sb.length() > 0)
					sb.append(":");
				sb.append(srcmodel.getItemValue(row, c));
			}
		}
		return sb.toString();
	}

	void build() {
		int nlevel = groupinfos.size();
		// All entries start as null, so equals fails on the first row and changed becomes 0; every
		// level then opens without emitting a total, because its row list is still empty.
		String[] lastkeys = new String[nlevel];
		Vector<Vector<Integer>> grouprows = new Vector<Vector<Integer>>();
		for (int l = 0; l < nlevel; l++) {
			grouprows.add(new Vector<Integer>());
		}
		for (int r = 0; r < srcmodel.getRowCount(); r++) {
			// 第一个组值变化的级别,它和更深的级别都要结束
			int changed = nlevel;
			for (int l = 0; l < nlevel; l++) {
				if (!groupKey(r, l).equals(lastkeys[l])) {
					changed = l;
					break;
				}
			}
			// Closing from the deepest level upward puts an inner subtotal before the enclosing
			// one. Example: rows (D1,T1),(D1,T2). Row 1 changes only level 1, which emits "D1:T1"
			// over row [0]. The final loop then emits "D1:T2" over [1], followed by "D1" over
			// [0,1].
			for (int l = nlevel - 1; l >= changed; l--) {
				if (grouprows.get(l).size() > 0)
					addGrouprow(l, lastkeys[l], grouprows.get(l));
				grouprows.get(l).clear();
				lastkeys[l] = groupKey(r, l);
			}
			// Every data row belongs to the open group at every level, so an outer group's list
			// covers all rows of its inner groups.
			for (int l = 0; l < nlevel; l++) {
				grouprows.get(l).add(r);
			}
			addRecord(srcmodel.getRecordThunk(r));
		}
		for (int l = nlevel - 1; l >= 0; l--) {
			if (grouprows.get(l).size() > 0)
				addGrouprow(l, lastkeys[l], grouprows.get(l));
		}
	}

	/**
	 * The indices in rows are source-model rows, so the key columns are read from the group's
	 * first source row and sums run on srcmodel. Key columns of levels below this one stay empty.
	 * Only data columns whose method is DATACOLUMN_SUM get a value; other methods and columns not
	 * displayed in this model are left blank.
	 */
	void addGrouprow(int level, String groupname, Vector<Integer> rows) {
		RecordTrunk rt = new RecordTrunk(getColumnCount());
		rt.setSumflag(9999);
		rt.setGroupname(groupname);
		int first = rows.get(0);
		for (int l = 0; l <= level; l++) {
			for (String c : groupinfos.get(l).groupcolumns) {
				int col = getColumnindex(c);
				if (col >= 0)
					rt.setValueAt(col, srcmodel.getItemValue(first, c));
			}
		}
		SplitGroupInfo gi = groupinfos.get(level);
		for (int i = 0; i < gi.datacolumns.size(); i++) {
			String c = gi.datacolumns.get(i);
			int col = getColumnindex(c);
			if (col >= 0 && SplitGroupInfo.DATACOLUMN_SUM.equals(gi.datamethods.get(i)))
				rt.setValueAt(col, srcmodel.sum(c, rows));
		}
		addRecord(rt);
	}
}
