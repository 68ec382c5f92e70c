/*
 * Wraps another table model and, when sum columns are given, adds one read-only total row after
 * its rows. Row count, data vector, record lookup, row removal and clearing are all forwarded to
 * the wrapped model. The extra row is served at the index equal to the wrapped row count. The
 * totals are recomputed on each fetch of that row and on fireDatachanged.
 */
package com.callebex.np.gui.control;

import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.util.DecimalHelper;

import java.util.Vector;

/**
 * 包装一个DBTableModel,有合计列时在最后加一行合计(sumflag 9999).数据行和列信息都是被包装的dbmodel的.
 */
public class Sumdbmodel extends DBTableModel {
	DBTableModel dbmodel;

	Vector<String> sumcolumns;

	RecordTrunk sumrow = null;

	public Sumdbmodel(DBTableModel dbmodel) {
		this(dbmodel, new Vector<String>());
	}

	public Sumdbmodel(DBTableModel dbmodel, Vector<String> sumcolumns) {
		super(dbmodel.getDisplaycolumninfos());
		this.dbmodel = dbmodel;
		this.sumcolumns = sumcolumns;
	}

	public DBTableModel getDbmodel() {
		return dbmodel;
	}

	/**
	 * The one-argument constructor passes an empty list, so no total row appears.
	 */
	boolean hasSumrow() {
		return sumcolumns != null && sumcolumns.size() > 0;
	}

	@Override
	public int getRowCount() {
		// 父类构造时dbmodel还没有设置
		if (dbmodel == null)
			return super.getRowCount();
		// Example: a wrapped model with 5 rows and sum columns reports 6, and index 5 is the total
		// row.
		return dbmodel.getRowCount() + (hasSumrow() ? 1 : 0);
	}

	@Override
	public Vector getDataVector() {
		return dbmodel.getDataVector();
	}

	@Override
	public RecordTrunk getRecordThunk(int row) {
		// The index equal to the wrapped row count is the total row; totals are recomputed every
		// time it is fetched, so they track edits to the wrapped rows.
		if (hasSumrow() && row == dbmodel.getRowCount()) {
			calcSum();
			return sumrow;
		}
		return dbmodel.getRecordThunk(row);
	}

	/**
	 * 重算合计列;合计行其它列的值(如规则写入的)保留
	 */
	void calcSum() {
		// A new record is made only on first use or when the column count has changed; otherwise
		// the existing record is reused, keeping values others wrote into it.
		if (sumrow == null || sumrow.size() != getColumnCount()) {
			sumrow = new RecordTrunk(getColumnCount());
			sumrow.setSumflag(9999);
		}
		for (String colname : sumcolumns) {
			int col = getColumnindex(colname);
			if (col < 0)
				continue;
			// Columns not present in this model's display columns are skipped. The total is stored
			// as plain decimal text with trailing zeros trimmed by DecimalHelper.
			sumrow.setValueAt(col, DecimalHelper.trimZero(dbmodel.sum(colname).toPlainString()));
		}
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		if (hasSumrow() && row == dbmodel.getRowCount())
			return false;
		return super.isCellEditable(row, column);
	}

	@Override
	public void removeRow(int row) {
		dbmodel.removeRow(row);
	}

	@Override
	public void clearAll() {
		dbmodel.clearAll();
	}

	@Override
	public void fireDatachanged() {
		if (hasSumrow())
			calcSum();
		fireTableDataChanged();
	}
}
