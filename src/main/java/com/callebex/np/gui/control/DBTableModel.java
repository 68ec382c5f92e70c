/*
 * Keeps a Swing table model whose rows are RecordTrunk records, each holding display values, db
 * values, a status, save results and flags, with the columns described by a shared vector of
 * DBColumnDisplayInfo. Edits go through setItemValue, which writes the display value and moves an
 * unchanged row (status 0) to status 2 when the new text differs from the stored db value.
 * appendRow adds rows with status 1, and undo reverts them. writeData and readData move the
 * columns, rows and hasMore flag through CommandFactory shorts, while createFrombinfile and
 * importDownloadfile load zlib-compressed data. Adding or replacing columns does not refresh the
 * titles; finishBuild or finishTitles does that.
 */
package com.callebex.np.gui.control;

import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.CommandFactory;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.ILargequerycallback;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

import javax.swing.JComponent;
import javax.swing.table.DefaultTableModel;

/**
 * Each row is a RecordTrunk that holds display values, db values and a status. The column count
 * and column types come from displaycolumninfos.
 */
public class DBTableModel extends DefaultTableModel {
	/**
	 * This flag is only stored and returned through isUsequerythread and setUsequerythread, and it
	 * starts as true.
	 */
	boolean useQueryThread = true;

	/**
	 * Position in this vector is the column index for every record. getColumnCount is its size.
	 * The constructor and getModifiedData share the vector by reference.
	 */
	protected Vector<DBColumnDisplayInfo> displaycolumninfos = new Vector<DBColumnDisplayInfo>();

	/**
	 * Holds 1 when more rows are available, as hasmore reads it. writeData writes it as a short
	 * after the records, and readData and importDownloadfile read it back.
	 */
	int hasMore = 0;

	/**
	 * resort sorts through this when it is non-null. freeMemory drops it.
	 */
	private MSort sorter;

	/**
	 * Starts with an empty column vector and no titles. readData can fill both from a stream.
	 */
	public DBTableModel() {
	}

	/**
	 * The given vector is kept, not copied. finishBuild then sets the titles and leaves no rows.
	 */
	public DBTableModel(Vector<DBColumnDisplayInfo> displaycolumninfos) {
		this.displaycolumninfos = displaycolumninfos;
		finishBuild();
	}

	/**
	 * Neither the titles nor the sizes of existing records are updated here.
	 */
	public void addDisplayColuminfo(DBColumnDisplayInfo dci) {
		displaycolumninfos.add(dci);
	}

	public Vector<DBColumnDisplayInfo> getDisplaycolumninfos() {
		return displaycolumninfos;
	}

	public String getDBColumnName(int col) {
		if (col >= 0 && col <= displaycolumninfos.size() - 1) {
			return displaycolumninfos.elementAt(col).getColname();
		}
		// This returns a sentinel text, where getColumnDBName returns null for the same
		// out-of-range index.
		return "unknown column";
	}

	/**
	 * Returns the first column whose name matches, ignoring case. A null name matches nothing,
	 * because equalsIgnoreCase(null) is false, so the result is null.
	 */
	public DBColumnDisplayInfo getColumninfo(String name) {
		Enumeration enumdis = displaycolumninfos.elements();
		while (enumdis.hasMoreElements()) {
			DBColumnDisplayInfo di = (DBColumnDisplayInfo) enumdis.nextElement();
			if (di.getColname().equalsIgnoreCase(name)) {
				return di;
			}
		}
		return null;
	}

	/**
	 * The vector is replaced without rebuilding the titles or touching existing rows.
	 */
	public void setDisplaycolumninfos(Vector<DBColumnDisplayInfo> displaycolumninfos) {
		this.displaycolumninfos = displaycolumninfos;
	}

	/**
	 * The null check covers the state left by freeMemory.
	 */
	public int getColumnCount() {
		if (displaycolumninfos == null)
			return 0;
		return displaycolumninfos.size();
	}

	/**
	 * Titles are rebuilt from the column infos and all rows are cleared.
	 */
	public void finishBuild() {
		Vector vtitle = new Vector();
		Enumeration enumdcis = displaycolumninfos.elements();
		while (enumdcis.hasMoreElements()) {
			DBColumnDisplayInfo dcis = (DBColumnDisplayInfo) enumdcis.nextElement();
			vtitle.add(dcis.getTitle());
		}
		// DefaultTableModel.setDataVector replaces the rows with the empty vector and fires a
		// structure change, so an attached JTable rebuilds its columns from vtitle.
		this.setDataVector(new Vector(), vtitle);
	}

	/**
	 * Matching ignores case and returns the first match, or -1. A null name throws.
	 */
	public int getColumnindex(String colname) {
		Enumeration enumdcis = this.displaycolumninfos.elements();
		int i = 0;
		while (enumdcis.hasMoreElements()) {
			String dbcolname = ((DBColumnDisplayInfo) enumdcis.nextElement()).getColname();
			if (colname.equalsIgnoreCase(dbcolname)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Records lookups of unknown column names and rows that are not RecordTrunk instances.
	 */
	org.apache.log4j.Category logger = org.apache.log4j.Category.getInstance(DBTableModel.class);

	/**
	 * Writes the display value, then compares it with the column's db value to decide whether the
	 * row status moves from 0 to 2. The column type picks the comparison: numbers, dates, or exact
	 * text.
	 */
	public void setItemValue(int row, int col, String value) {
		if (value == null)
			value = "";

		// A row index outside the model throws ArrayIndexOutOfBoundsException from the row Vector.
		RecordTrunk rt = this.getRecordThunk(row);
		int dbstatus = rt.getDbstatus();
		String coltype = displaycolumninfos.elementAt(col).getColtype();

		// The baseline is the db value, so editing a cell back to its loaded text leaves status 0
		// untouched, but it does not turn a status 2 back to 0.
		String oldvalue = rt.getdbValueAt(col);
		if (value == null)
			value = "";

		if (oldvalue == null)
			oldvalue = "";

		// The display value is written before the check. The check compares the new value with the
		// stored db value, not with the previous display value.
		setValueAt(value, row, col);

		// Only rows with status 0 are marked as modified (status 2). Rows in any other status keep
		// it, whatever the edit.
		if (dbstatus == 0) {
			// 字段有修改
			if (coltype.equalsIgnoreCase("number")) {
				boolean ismodified = false;
				// If only one side is empty, that counts as a change without parsing. Otherwise
				// the values are compared with BigDecimal.compareTo, which ignores scale, so
				// values differing only in trailing zeros count as unchanged.
				if (value.length() > 0 && oldvalue.length() == 0
						|| (value.length() == 0 && oldvalue.length() > 0)) {
					ismodified = true;
				} else {
					BigDecimal v = com.callebex.np.util.DecimalHelper.toDec(value);
					BigDecimal oldv = com.callebex.np.util.DecimalHelper.toDec(oldvalue);
					if (v.compareTo(oldv) != 0) {
						ismodified = true;
					}

				}
				if (ismodified == true) {
					DBColumnDisplayInfo dci = displaycolumninfos.elementAt(col);
					// Edits to columns that are not database columns never change the row status.
					if (dci.isDbcolumn()) {
						setdbStatus(row, 2);
					}
				}

			} else if (coltype.equalsIgnoreCase("date")) {

				// A 10-character value equal to the first 10 characters of a 19-character stored
				// value counts as unchanged, so the status stays as it is. The display value has
				// already been replaced by this point.
				if (value.length() == 10 && oldvalue.length() == 19 && value.equals(oldvalue.substring(0, 10))) {
					return;
				}

				if (value.equals(oldvalue) == false) {
					DBColumnDisplayInfo dci = displaycolumninfos.elementAt(col);
					if (dci.isDbcolumn()) {
						setdbStatus(row, 2);
					}
				}
			} else {
				// Other types use exact, case-sensitive equality, so "abc" against a stored "ABC"
				// is a change.
				if (value.equals(oldvalue) == false) {
					DBColumnDisplayInfo dci = displaycolumninfos.elementAt(col);

					if (dci.isDbcolumn()) {
						setdbStatus(row, 2);
					}
				}
			}
		}
	}

	/**
	 * Unlike DefaultTableModel.setValueAt, this override fires no cell-updated event, so views are
	 * not notified from here. The record's setter takes the column before the value.
	 */
	public void setValueAt(Object o, int row, int col) {
		RecordTrunk rt = this.getRecordThunk(row);
		if (o instanceof String) {
			String s = (String) o;

			rt.setValueAt(col, s);
		} else {
			// A non-String other than null here throws ClassCastException.
			rt.setElementAt((String) o, col);
		}
	}

	/**
	 * The by-name variant resolves the column ignoring case. An unknown name is logged and the
	 * call does nothing.
	 */
	public void setItemValue(int row, String colname, String value) {
		if (colname.equalsIgnoreCase("discount")) {
			int ddd = 3;
		}

		if (value == null)
			value = "";

		// Null has already become "", so the int overload always receives a non-null value from
		// here.
		int col = this.getColumnindex(colname);
		if (col < 0) {
			logger.error("DBTableModel setItemValue 找不到列名" + colname);
			return;
		}
		this.setItemValue(row, col, value);

	}
	
	public void setItemValueDbvalue(int row, String colname, String value) {
	
		if (value == null)
			value = "";

		int col = this.getColumnindex(colname);
		if (col < 0) {
			logger.error("DBTableModel setItemValue 找不到列名" + colname);
			return;
		}
		this.setItemValue(row, col, value);
		// setItemValue runs first, so it compares against the old db value and may set status 2
		// before the db value is set to the same text.
		this.getRecordThunk(row).setdbValueAt(col, value);
	}

	/**
	 * getColumnindex returns -1 for an unknown name, and only that case fails the range check. It
	 * is logged and yields null.
	 */
	public JComponent getEditComp(String colname) {
		int col = this.getColumnindex(colname);
		if (col >= 0 && col <= displaycolumninfos.size() - 1) {
			return displaycolumninfos.elementAt(col).getEditComponent();
		}
		logger.error("DBTableModel找不到列" + colname);
		return null;
	}

	public String getColumnDBName(int col) {
		if (col >= 0 && col <= displaycolumninfos.size() - 1) {
			return displaycolumninfos.elementAt(col).getColname();
		}
		return null;
	}


	public String getColumnDBType(int col) {
		if (col >= 0 && col <= displaycolumninfos.size() - 1) {
			return displaycolumninfos.elementAt(col).getColtype();
		}
		return null;
	}

	/**
	 * Returns null for an unknown name. Callers that call equals on the result need the name to
	 * exist.
	 */
	public String getColumnDBType(String colname) {
		int col = this.getColumnindex(colname);
		if (col < 0) {
			return null;
		}
		return getColumnDBType(col);
	}

	/**
	 * The status lives on the record. This code uses 0 for unchanged, 1 for rows from appendRow
	 * and 2 for edited rows.
	 */
	public int getdbStatus(int row) {
		return getRecordThunk(row).getDbstatus();
	}

	public void setdbStatus(int row, int dbstatus) {
		getRecordThunk(row).setDbstatus(dbstatus);
	}

	/**
	 * Appends a copy of every row of memds, matching columns by case-insensitive name. Columns of
	 * this model that are missing from the source keep the initial contents of a fresh
	 * RecordTrunk.
	 */
	public void bindMemds(DBTableModel memds) {
		int mycolumncount = this.getColumnCount();
		int jccolumncount = memds.getColumnCount();
		ArrayList al = new ArrayList();
		// 在源头的列在目标的列索引
		for (int i = 0; i < jccolumncount; i++) {
			String colname = memds.getColumnDBName(i);
			int index = this.getColumnindex(colname);
			Integer iindex = new Integer(index);
			al.add(iindex);
		}
		// shift[c] is this model's index for source column c, or -1 if the name is absent.
		int shift[] = new int[jccolumncount];
		for (int i = 0; i < jccolumncount; i++) {
			shift[i] = ((Integer) al.get(i)).intValue();
		}

		// New rows are added straight to the data vector, so no table event is fired.
		Vector dv = this.getDataVector();
		String initobject[] = null;
		String initObjectjc[] = null;

		for (int j = 0; j < memds.getRowCount(); j++) {
			RecordTrunk rt = memds.getRecordThunk(j);
			// 按目标列来生成
			RecordTrunk rtmy = new RecordTrunk(mycolumncount);
			for (int c = 0; c < jccolumncount; c++) {
				int mi = shift[c];
				// 源中有而目标中没有的列,跳过
				if (mi < 0)
					continue;

				// The display and db values are both taken from the source display value, so a
				// bound row starts with no column differences. Its status is copied.
				rtmy.setElementAt(rt.elementAt(c), mi);
				rtmy.setdbValueAt(mi, rt.elementAt(c));

			}
			rtmy.setDbstatus(rt.getDbstatus());
			dv.add(rtmy);
		}
	}

	/**
	 * All row access in this class goes through here. It expects each element of
	 * DefaultTableModel's dataVector to be a RecordTrunk.
	 */
	public RecordTrunk getRecordThunk(int row) {
		// A row that is not a RecordTrunk is copied into a new record that is not stored, so
		// changes made to it do not reach the model.
		Vector tempVector = dataVector.elementAt(row);
		if (tempVector instanceof RecordTrunk) {
			return (RecordTrunk) tempVector;
		} else {

			logger.error("严重错误DBTableModel的成员应该是RecordTrunk");
			RecordTrunk rt = new RecordTrunk(tempVector.size());
			for (int i = 0; i < tempVector.size(); i++) {
				rt.setValueAt(i, (String) tempVector.elementAt(i));
			}
			return rt;
		}
	}

	/**
	 * Collects every row whose status is not 0. That includes appended rows (1), edited rows (2)
	 * and any other non-zero status.
	 */
	public DBTableModel getModifiedData() {
		// The new model shares this model's column vector and the same record objects, not copies.
		DBTableModel ds = new DBTableModel(displaycolumninfos);
		for (int i = 0; i < getRowCount(); i++) {
			RecordTrunk rtoc = getRecordThunk(i);
			if (rtoc.getDbstatus() != 0) {
				ds.addRecord(rtoc);
			}
		}
		return ds;
	}

	/**
	 * The record is sized to the current column count and marked with status 1. It is added
	 * without a table event and returned so the caller can fill it.
	 */
	public RecordTrunk appendRow() {
		RecordTrunk rt = new RecordTrunk(displaycolumninfos.size());
		rt.setDbstatus(1);
		getDataVector().add(rt);
		return rt;
	}

	/**
	 * keyIndex holds row numbers, so it is cleared along with the rows to keep stale entries from
	 * pointing at new rows.
	 */
	public void clearAll() {
		// The rows are replaced without firing any table events.
		dataVector = null;
		dataVector = new Vector<Vector>();
		if (keyIndex != null)
			keyIndex.clear();
	}

	public void setRowCount(int c) {
		// Row-count resizing from DefaultTableModel is disabled; rows change only through the
		// record methods.
		logger.error("donn't call me:setRowCount");
	}

	public void setLineresult(RecordTrunk rt) {
		// Column 0 of the result must hold the target row index as decimal text. The record then
		// replaces that whole row.
		int row = Integer.parseInt(rt.getValueAt(0));
		for (int i = 0; i < rt.size(); i++) {

		}
		getDataVector().setElementAt(rt, row);
	}

	/**
	 * The results are applied in order, so a later result for the same row index replaces an
	 * earlier one.
	 */
	public void setLineresults(Vector<RecordTrunk> rts) {
		Enumeration enumrts = rts.elements();
		while (enumrts.hasMoreElements()) {
			this.setLineresult((RecordTrunk) enumrts.nextElement());
		}
	}

	public void clearDeleted() {
		// getRowCount is read again on each pass, so the bound shrinks as rows are removed.
		for (int i = 0; i < this.getRowCount(); i++) {
			RecordTrunk rt = getRecordThunk(i);
			if (1 == rt.getDbdeleted()) {
				// Stepping back after a removal makes the row that shifted into index i get
				// checked too.
				getDataVector().removeElementAt(i);
				i--;
			}
		}
	}

	/**
	 * Gives the save result stored on the record, which undo resets to 0.
	 */
	public int getResult(int row) {
		int result = 0;
		RecordTrunk rt = getRecordThunk(row);
		if (rt == null)
			return result;
		result = rt.getSaveresult();
		return result;
	}

	public String getResultMessage(int row) {
		String msg = "";
		RecordTrunk rt = getRecordThunk(row);
		if (rt == null)
			return msg;
		msg = rt.getSavemessage();
		return msg;
	}

	/**
	 * This is the value a JTable shows. Only number columns are formatted, through the int
	 * overload of getItemValueWithformat.
	 */
	@Override
	public Object getValueAt(int row, int col) {
		return getItemValueWithformat(row, col);
	}

	/**
	 * Both getItemValue overloads return the unformatted value, with commas stripped from number
	 * columns.
	 */
	public String getItemValue(int row, String colname) {
		return getItemValueWithoutformat(row, colname);
	}

	/**
	 * An unknown name is logged and gives null. Otherwise the column's getFormatvalue formats the
	 * stored display value.
	 */
	public String getItemValueWithformat(int row, String colname) {

		int col = this.getColumnindex(colname);
		if (col < 0) {
			logger.error("DBTableModel setItemValue 找不到列名" + colname);
			return null;
		}
		RecordTrunk rt = getRecordThunk(row);
		if (rt == null) {
			return null;
		}
		String dspv = rt.getValueAt(col);
		// Unlike getValueAt, this by-name lookup formats every column type.
		return displaycolumninfos.elementAt(col).getFormatvalue(dspv);
	}

	/**
	 * 根据列名取指定行的值,返回时去除金额格式
	 */
	public String getItemValueWithoutformat(int row, String colname) {
		int col = this.getColumnindex(colname);
		if (col < 0) {
			logger.error("DBTableModel setItemValue 找不到列名" + colname);
			return null;
		}
		RecordTrunk rt = getRecordThunk(row);
		if (rt == null) {
			return null;
		}
		String dspv = rt.getValueAt(col);
		// This type check is case-sensitive, unlike the equalsIgnoreCase check in setItemValue.
		if (displaycolumninfos.elementAt(col).getColtype().equals("number")) {
			// Thousands separators are removed, so "1,234.50" becomes "1234.50".
			return dspv.replaceAll(",", "");
		} else {
			return dspv;
		}
	}

	public String getItemValue(int row, int col) {
		return getItemValueWithoutformat( row, col);
	}
	/**
	 * A negative column gives null. A column at or beyond the column count throws from the column
	 * vector.
	 */
	public String getItemValueWithformat(int row, int col) {
		if (col < 0) {
			return null;
		}
		RecordTrunk rt = getRecordThunk(row);
		if (rt == null) {
			return null;
		}
		String dspv = rt.getValueAt(col);
		DBColumnDisplayInfo di = displaycolumninfos.elementAt(col);
		// Only number columns are formatted here. The by-name version formats every type through
		// getFormatvalue.
		if (di.getColtype().equals("number")) {
			dspv = di.getFormatvalue(dspv);
		}
		
		if (dspv.indexOf(",")>=0){
			int dddd =3;
		}
		return dspv;
	}

	/**
	 * 根据列号取指定行的值,返回时去除金额格式
	 */
	public String getItemValueWithoutformat(int row, int col) {
		if (col < 0) {
			return null;
		}
		RecordTrunk rt = getRecordThunk(row);
		if (rt == null) {
			return null;
		}
		String dspv = rt.getValueAt(col);
		if (displaycolumninfos.elementAt(col).getColtype().equals("number")) {
			return dspv.replaceAll(",", "");
		} else {
			return dspv;
		}
	}

	public void writeData(OutputStream out) throws Exception {
		// Layout is: short column count, each column, short row count, each record, short hasMore.
		// readData reads in the same order.
		CommandFactory.writeShort(displaycolumninfos.size(), out);
		Enumeration enumdis = displaycolumninfos.elements();
		while (enumdis.hasMoreElements()) {
			DBColumnDisplayInfo dbinfos = (DBColumnDisplayInfo) enumdis.nextElement();
			dbinfos.writeData(out);
		}
		CommandFactory.writeShort(getRowCount(), out);

		// Each record writes itself through RecordTrunk.writeData, which must stay matched to
		// RecordTrunk.readData.
		for (int i = 0; i < getRowCount(); i++) {
			RecordTrunk rt = getRecordThunk(i);
			rt.writeData(out);
		}
		CommandFactory.writeShort(hasMore, out);
	}

	public void readData(InputStream in) throws Exception {
		int colscount = CommandFactory.readShort(in);
		if (displaycolumninfos == null) {
			displaycolumninfos = new Vector<DBColumnDisplayInfo>();
		}
		// Rows are appended to any already present; the titles follow the columns read.
		displaycolumninfos.clear();
		for (int i = 0; i < colscount; i++) {
			// The empty name and type are placeholders that c.readData overwrites from the stream.
			DBColumnDisplayInfo c = new DBColumnDisplayInfo("", "");
			c.readData(in);
			displaycolumninfos.add(c);

		}
		// finishTitles keeps the existing rows, where finishBuild would clear them.
		finishTitles();
		int rowscount = CommandFactory.readShort(in);
		for (int i = 0; i < rowscount; i++) {
			addRecord(com.callebex.np.communicate.RecordTrunk.readData(in));
		}
		// hasMore is the last field, so the stream is left just after it.
		hasMore = CommandFactory.readShort(in);
	}

	public boolean hasmore() {
		// Only 1 means more rows. Any other value read from a stream counts as false.
		return hasMore == 1;
	}

	/**
	 * Stores the flag as 1 or 0, the only values hasmore treats as true and false.
	 */
	public void setHasmore(boolean more) {
		hasMore = (more) ? 1 : 0;
	}

	/**
	 * The record is added by reference, without a table event. appendRecord does the same.
	 */
	public void addRecord(RecordTrunk rt) {
		getDataVector().add(rt);
	}

	/**
	 * An unknown column name gives false. Otherwise the record decides for the resolved index.
	 */
	public boolean isColumnmodified(int rowIndex, String columnname) {
		int colindex = getColumnindex(columnname);
		if (colindex < 0)
			return false;

		RecordTrunk rt = getRecordThunk(rowIndex);
		return rt.isColumnmodified(colindex);

	}

	/**
	 * This flag is only set through setIsquerying and read through isquerying.
	 */
	boolean querying = false;
	String queryMessage = "";

	public boolean isquerying() {
		return querying;
	}

	int pageSize = 100;

	/**
	 * The listener is only stored and returned here.
	 */
	DBTableModelEvent retrieveListener = null;

	public DBTableModelEvent getRetrievelistener() {
		return retrieveListener;
	}

	public void setRetrievelistener(DBTableModelEvent retrievelistener) {
		this.retrieveListener = retrievelistener;
	}

	public void undo(int row) {
		RecordTrunk rt = getRecordThunk(row);
		// Rows with status 1 are removed outright. Any other row gets its display values restored
		// from the db values, status 0 and an empty save result.
		if (rt.getDbstatus() == 1) {
			// Removing the row moves every later row up by one, so callers walking rows by index
			// must allow for the shift.
			getDataVector().removeElementAt(row);
		} else {
			for (int i = 0; i < rt.size(); i++) {
				rt.setValueAt(i, rt.getdbValueAt(i));
			}
			// Status 0 together with the restored display values makes the row compare as
			// unchanged in setItemValue again.
			rt.setDbstatus(0);
			rt.setSaveresult(0, "");
		}

	}

	private int lastSortRow = -1;

	public void resort() {
		if (sorter != null)
			sorter.sort();

		// Listeners are notified even when no sorter is set.
		notifySorted();

	}

	public void setIsquerying(boolean isquerying) {
		this.querying = isquerying;
	}

	/**
	 * An unknown column name gives 0. For example, rows holding "2", "" and "3.5", plus a status 3
	 * row holding "10", sum to 5.5.
	 */
	public BigDecimal sum(String colname) {
		int col = this.getColumnindex(colname);
		if (col < 0)
			return new BigDecimal(0);
		BigDecimal v = new BigDecimal(0);
		Enumeration rts = this.getDataVector().elements();
		while (rts.hasMoreElements()) {
			// Every row is cast directly, so a row that is not a RecordTrunk throws
			// ClassCastException here instead of being copied as in getRecordThunk.
			RecordTrunk rt = (RecordTrunk) rts.nextElement();
			// Rows with status 3 and sum rows are left out. Empty values are skipped, and values
			// that fail to parse are skipped silently.
			if (rt.getDbstatus() == 3) {
				continue;
			}

			// 合计行不计入
			if (rt.getSumflag() !=  0){
				continue;
			}
			
			// The raw stored display value is parsed, without the comma removal that getItemValue
			// applies.
			String value = rt.elementAt(col);
			if (value == null || value.length() == 0)
				continue;
			try {
				BigDecimal valone = DecimalHelper.toDec(value);
				v = v.add(valone);
			} catch (Exception ee) {
			}
		}
		return v;
	}

	public boolean isCellEditable(int row, int column) {
		
		// 确认汇总行不可编辑
		if (row >= 0 && row < getDataVector().size()){
			// Sum rows are never editable, whatever the column's read-only flag says.
			if (getRecordThunk(row).getSumflag() != 0){
				return false;
			}
		}

		// A column index outside the column vector throws here.
		return !displaycolumninfos.elementAt(column).isReadonly();
	}

	public void fireRowDatachanged(int row) {
	}

	public void fireDatachanged() {
	}

	/**
	 * Source rows must be RecordTrunk instances, or the cast throws. The column layouts of the two
	 * models are not compared.
	 */
	public void appendDbmodel(DBTableModel model) {
		Vector dv = getDataVector();
		Enumeration tempenum = model.getDataVector().elements();
		while (tempenum.hasMoreElements()) {
			// Records are added by reference, so both models hold the same objects.
			dv.add((RecordTrunk) tempenum.nextElement());
		}
	}

	public void appendRecord(RecordTrunk rt) {
		getDataVector().add(rt);
	}

	/**
	 * The record takes index row and later rows move down by one. A row greater than the row count
	 * throws from Vector.insertElementAt.
	 */
	public void insertRecord(RecordTrunk rt, int row) {
		getDataVector().insertElementAt(rt, row);
	}

	public DBTableModel copyStruct() {
		Vector dcis = new Vector();
		Enumeration edcs = displaycolumninfos.elements();
		while (edcs.hasMoreElements()) {
			DBColumnDisplayInfo f = (DBColumnDisplayInfo) edcs.nextElement();
			dcis.add(f.copy());
		}
		// Column infos are copied through copy(). The new model has no rows.
		return new DBTableModel(dcis);
	}

	/**
	 * Seeded from the clock. It is only used to vary the temporary ids made by getTmppkid.
	 */
	Random random = new Random(System.currentTimeMillis());

	public String getTmppkid(int row) {
		RecordTrunk rt = getRecordThunk(row);
		String my = rt.getTmppkid();
		// An empty cached id counts as absent, so a new one is generated and stored.
		if (my != null && my.length() > 0) {
			return my;
		} else {
			// The time and the random number are added as numbers, then the row is appended as
			// text. For example, time 1000, random 5 and row 12 give "100512". The id is cached on
			// the record.
			String tmpid = String.valueOf(System.currentTimeMillis() + random.nextInt(10000))
					+ String.valueOf(row);
			rt.setTmppkid(tmpid);
			return tmpid;
		}
	}

	public void freeMemory() {
		// clearAll runs first so the rows and the key index are dropped before each column info
		// releases its own data.
		clearAll();
		if (displaycolumninfos != null) {
			Enumeration enumc = displaycolumninfos.elements();
			while (enumc.hasMoreElements()) {
				DBColumnDisplayInfo c = (DBColumnDisplayInfo) enumc.nextElement();
				c.freeMemory();
			}
			displaycolumninfos.removeAllElements();
			displaycolumninfos = null;
		}
		// After this only getColumnCount copes with the null column vector. Most other methods
		// assume it is set.
		displaycolumninfos = null;
		sorter = null;

	}

	/**
	 * Attaches a nested model to the record of the given row. getFiledbmodel reads it back.
	 */
	public void setFiledbmodel(int row, DBTableModel memdb) {
		RecordTrunk rto = getRecordThunk(row);
		rto.setFiledbmodel(memdb);
	}

	public DBTableModel getFiledbmodel(int row) {
		return getRecordThunk(row).getFiledbmodel();
	}

	/**
	 * Each record's upload list is emptied in place, and the rows themselves are kept.
	 */
	public void resetWantuploadfiles() {
		for (int i = 0; i < this.getRowCount(); i++) {
			RecordTrunk rt = getRecordThunk(i);
			rt.getWantuploadfiles().removeAllElements();
		}
	}

	/**
	 * This flag is only stored and returned here.
	 */
	private boolean crosstable = false;

	public boolean isCrosstable() {
		return crosstable;
	}

	public void setCrosstable(boolean crosstable) {
		this.crosstable = crosstable;
	}

	/**
	 * resort and sort(String) notify these in the order they were added. A listener added twice is
	 * notified twice.
	 */
	private Vector<DbtablemodelSortListener> sortListeners = new Vector<DbtablemodelSortListener>();

	public void addSortlistener(DbtablemodelSortListener sl) {
		this.sortListeners.add(sl);
	}

	void notifySorted() {
		Enumeration sortListenen = sortListeners.elements();
		while (sortListenen.hasMoreElements()) {
			DbtablemodelSortListener item = (DbtablemodelSortListener) sortListenen.nextElement();
			item.sorted();
		}
	}

	/**
	 * Returns the name of the first column whose primarykey field is set, or null when none is.
	 */
	public String getPkcolname() {
		Enumeration di = this.displaycolumninfos.elements();
		while (di.hasMoreElements()) {
			DBColumnDisplayInfo fd = (DBColumnDisplayInfo) di.nextElement();
			if (fd.primarykey) {
				return fd.getColname();
			}
		}
		return null;
	}

	/**
	 * A linear scan of every row. The name must exist in the model, because an unknown name makes
	 * getItemValue return null and dv.equals then throws NullPointerException.
	 */
	public int searchColumnvalue(String colname, String value) {
		int result = -1;
		for (int i = 0; i < this.getRowCount(); i++) {
			String dv = this.getItemValue(i, colname);

			// This compares the unformatted value by exact equality and returns the first match,
			// or -1.
			if (dv.equals(value)) {
				result = i;
				break;
			}

		}
		return result;
	}

	public boolean isUsequerythread() {
		return useQueryThread;
	}

	public void setUsequerythread(boolean usequerythread) {
		this.useQueryThread = usequerythread;
	}

	public boolean isFixtablecolumnwidth() {

		// An empty column list gives false.
		Enumeration colinfos = displaycolumninfos.elements();
		while (colinfos.hasMoreElements()) {
			DBColumnDisplayInfo di = (DBColumnDisplayInfo) colinfos.nextElement();
			// A single column with a width of 0 or more makes the whole table count as
			// fixed-width.
			if (di.getTablecolumnwidth() >= 0)
				return true;
		}
		return false;
	}

	/**
	 * Starts as "select" and is only stored and returned here.
	 */
	String selectCMD = "select";

	public String getSelectCMD() {
		return selectCMD;
	}

	public void setSelectCMD(String selectCMD) {
		this.selectCMD = selectCMD;
	}

	/**
	 * Maps a key string built by createIndex to the set of row numbers holding that key. It stays
	 * null until createIndex(String[]) runs.
	 */
	HashMap<String, HashMap<Integer, Integer>> keyIndex = null;

	/**
	 * Replaces any earlier index with a fresh map and indexes every current row. Every key column
	 * name must exist in the model, because an index of -1 yields a null value that createKeyvalue
	 * cannot handle.
	 */
	public void createIndex(String[] keycolumns) {
		keyIndex = new HashMap();
		int[] colindexs = new int[keycolumns.length];
		for (int i = 0; i < keycolumns.length; i++) {
			colindexs[i] = getColumnindex(keycolumns[i]);
		}

		for (int i = 0; i < this.getRowCount(); i++) {
			createIndex(colindexs, i);
		}

	}

	/**
	 * Adds one row to the existing index. createIndex(String[]) must have run first, or keyIndex
	 * is still null.
	 */
	public void createIndex(String[] keycolumns, int row) {
		int[] colindexs = new int[keycolumns.length];
		for (int i = 0; i < keycolumns.length; i++) {
			colindexs[i] = getColumnindex(keycolumns[i]);
		}
		createIndex(colindexs, row);
	}

	public void createIndex(int[] colindexes, int row) {

		StringBuffer key = new StringBuffer();
		String[] values = createKeyvalue(row, colindexes);
		for (int i = 0; i < values.length; i++) {
			// Each value is followed by ":", so values "A" and "12" give the key "A:12:". A filter
			// passed to searchByindex must be built the same way.
			key.append(values[i] + ":");
		}
		String keys = key.toString();

		// The index maps each key to a set of row numbers, stored as row to row. Only createIndex
		// writes it, so it goes stale after rows are inserted, removed or sorted.
		HashMap<Integer, Integer> rows = keyIndex.get(keys);
		if (rows == null) {
			rows = new HashMap();
			keyIndex.put(keys, rows);
		} else {

			int d = 3;
		}
		// A row already stored under this key is not added again.
		if (rows.get(row) == null) {
			rows.put(row, row);
		}

	}

	/**
	 * 如果索引不存在就返回null
	 */

	public int[] searchByindex(String[] filter) {
		if (keyIndex == null) {
			return null;
		}

		StringBuffer key = new StringBuffer();

		for (int i = 0; i < filter.length; i++) {
			key.append(filter[i] + ":");
		}

		String keys = key.toString();

		// Null also comes back when the index exists but no row has this key.
		HashMap<Integer, Integer> rows = keyIndex.get(keys);
		if (rows == null) {
			return null;
		}

		int[] result = new int[rows.size()];
		int pos = 0;
		// The order of returned rows follows HashMap iteration, not row order.
		for (int i : rows.keySet()) {

			result[pos++] = i;
		}
		return result;

	}

	public String[] createKeyvalue(int row, String[] keycolumns) {
		String[] result = new String[keycolumns.length];

		for (int i = 0; i < keycolumns.length; i++) {

			if (getColumnindex(keycolumns[i]) < 0) {
				result[i] = "";
			} else {
				// Keys use the unformatted value, so a number shown as "1,234" contributes "1234".
				String dtv = getItemValue(row, keycolumns[i]);
				// An empty number becomes "0", so blank and zero give the same key. A name not
				// found in the model gives "".
				if (dtv.length() == 0) {
					String dtype = getColumnDBType(keycolumns[i]);
					if (dtype.equals("number")) {
						dtv = "0";
					}
				}
				result[i] = dtv;
			}

		}
		return result;
	}

	/**
	 * Unlike the by-name version, this does not check for a negative index, so every entry must be
	 * a valid column.
	 */
	public String[] createKeyvalue(int row, int[] keycolumns) {
		String[] result = new String[keycolumns.length];

		for (int i = 0; i < keycolumns.length; i++) {

			String dtv = getItemValue(row, keycolumns[i]);
			if (dtv.length() == 0) {
				String dtype = getColumnDBType(keycolumns[i]);
				if (dtype.equals("number")) {
					dtv = "0";
				}
			}
			result[i] = dtv;

		}
		return result;
	}

	/**
	 * Same lookup as getColumninfo: first case-insensitive match, or null.
	 */
	public DBColumnDisplayInfo getDBColumnDisplayInfo(String editname) {
		for (DBColumnDisplayInfo di : displaycolumninfos) {
			if (di.getColname().equalsIgnoreCase(editname)) {
				return di;
			}
		}

		return null;
	}

	public void bindDbmodel(int desrow, DBTableModel tm, int srow) {
		for (int i = 0; i < tm.getColumnCount(); i++) {
			String colname = tm.getColumnDBName(i);
			int colindex = this.getColumnindex(colname);
			if (colindex >= 0) {
				// Source values are read unformatted, by source column index. Source columns that
				// have no match by name here are skipped.
				this.setItemValue(desrow, colindex, tm.getItemValue(srow, i));
			}
		}
		// Values go through setItemValue, which may set status 2, but the source row's status then
		// overwrites it.
		this.setdbStatus(desrow, tm.getdbStatus(srow));

	}

	/**
	 * Only the db values of matching columns are written, and the display values of the
	 * destination row stay as they are.
	 */
	public void bindDbmodeldbvalue(int desrow, DBTableModel tm, int srow) {
		for (int i = 0; i < tm.getColumnCount(); i++) {
			String colname = tm.getColumnDBName(i);
			int colindex = this.getColumnindex(colname);
			if (colindex >= 0) {
				// The db values and the display values are set alike. The status is copied from
				// the source.
				this.getRecordThunk(desrow).setdbValueAt(colindex, tm.getItemValue(srow, i));
			}
		}
		this.setdbStatus(desrow, tm.getdbStatus(srow));

	}

	/**
	 * Copies each display value into the db value, so later edits in setItemValue compare against
	 * the current text. The status is not changed.
	 */
	public void synvalue2dbvalue(int desrow) {
		RecordTrunk rt = getRecordThunk(desrow);
		for (int i = 0; i < rt.size(); i++) {
			rt.setdbValueAt(i, rt.elementAt(i));
		}
	}

	public String max(String srccolname) {
		// The type is looked up before the row count is checked. When rows exist, an unknown name
		// gives a null type and tt.equals throws.
		String tt = this.getColumnDBType(srccolname);
		if (this.getRowCount() == 0) {
			return "0";
		}

		// Varchar and date values are compared as strings; all other types are compared as
		// decimals. An empty model returns "0".
		if (tt.equals("varchar") || tt.equals("date")) {
			// Plain string comparison means that for a varchar column "9" beats "10", while the
			// decimal branch picks "10".
			String v1 = this.getItemValue(0, srccolname);
			for (int i = 1; i < this.getRowCount(); i++) {
				String v2 = this.getItemValue(i, srccolname);
				if (v2.compareTo(v1) > 0) {
					v1 = v2;
				}
			}
			return v1;
		} else {
			String v1 = this.getItemValue(0, srccolname);
			for (int i = 1; i < this.getRowCount(); i++) {
				String v2 = this.getItemValue(i, srccolname);
				// The decimal branch compares the comma-free values that getItemValue returns.
				if (DecimalHelper.comparaDecimal(v2, v1) > 0) {
					v1 = v2;
				}
			}
			return v1;
		}
	}

	/**
	 * Mirrors max, keeping the smallest value instead. An empty model also gives "0" here.
	 */
	public String min(String srccolname) {
		String tt = this.getColumnDBType(srccolname);
		if (this.getRowCount() == 0) {
			return "0";
		}
		if (tt.equals("varchar") || tt.equals("date")) {
			String v1 = this.getItemValue(0, srccolname);
			for (int i = 1; i < this.getRowCount(); i++) {
				String v2 = this.getItemValue(i, srccolname);
				if (v2.compareTo(v1) < 0) {
					v1 = v2;
				}
			}
			return v1;
		} else {
			String v1 = this.getItemValue(0, srccolname);
			for (int i = 1; i < this.getRowCount(); i++) {
				String v2 = this.getItemValue(i, srccolname);
				if (DecimalHelper.comparaDecimal(v2, v1) < 0) {
					v1 = v2;
				}
			}
			return v1;
		}
	}

	public String max(String srccolname, Vector<Integer> subnoderows) {
		String tt = this.getColumnDBType(srccolname);
		if (subnoderows.size() == 0) {
			return "";
		}
		// The first row is compared with itself in the loop, which leaves v1 unchanged. An empty
		// row list returns "", unlike the whole-model version.
		String v1 = this.getItemValue(subnoderows.get(0), srccolname);
		if (tt.equals("varchar") || tt.equals("date")) {
			Iterator<Integer> noderows = subnoderows.iterator();
			while (noderows.hasNext()) {
				Integer srcrow = noderows.next();
				String v2 = this.getItemValue(srcrow, srccolname);
				if (v2.compareTo(v1) > 0) {
					v1 = v2;
				}
			}
			return v1;
		} else {
			Iterator<Integer> noderows = subnoderows.iterator();
			while (noderows.hasNext()) {
				Integer srcrow = noderows.next();
				String v2 = this.getItemValue(srcrow, srccolname);
				if (DecimalHelper.comparaDecimal(v2, v1) > 0) {
					v1 = v2;
				}
			}
			return v1;
		}
	}

	/**
	 * Mirrors the subset max, keeping the smallest value. Each entry of subnoderows is a row index
	 * in this model.
	 */
	public String min(String srccolname, Vector<Integer> subnoderows) {
		String tt = this.getColumnDBType(srccolname);
		if (subnoderows.size() == 0) {
			return "";
		}
		String v1 = this.getItemValue(subnoderows.get(0), srccolname);
		if (tt.equals("varchar") || tt.equals("date")) {
			Iterator<Integer> noderows = subnoderows.iterator();
			while (noderows.hasNext()) {
				Integer srcrow = noderows.next();
				String v2 = this.getItemValue(srcrow, srccolname);
				if (v2.compareTo(v1) < 0) {
					v1 = v2;
				}
			}
			return v1;
		} else {
			Iterator<Integer> noderows = subnoderows.iterator();
			while (noderows.hasNext()) {
				Integer srcrow = noderows.next();
				String v2 = this.getItemValue(srcrow, srccolname);
				if (DecimalHelper.comparaDecimal(v2, v1) < 0) {
					v1 = v2;
				}
			}
			return v1;
		}
	}

	public String sum(String srccolname, Vector<Integer> subnoderows) {
		String tt = this.getColumnDBType(srccolname);
		// An empty row list gives "0" for every type, while a non-empty list on a varchar or date
		// column gives "".
		if (subnoderows.size() == 0) {
			return "0";
		}
		// Varchar and date columns give "" rather than a sum.
		String v1 = "";

		if (tt.equals("varchar") || tt.equals("date")) {

		} else {
			Iterator<Integer> noderows = subnoderows.iterator();
			while (noderows.hasNext()) {
				Integer srcrow = noderows.next();
				String v2 = this.getItemValue(srcrow, srccolname);
				// v1 starts as "" and each row's unformatted value is folded in through
				// DecimalHelper.add. The total passes through DecimalHelper.trimZero before it is
				// returned.
				v1 = DecimalHelper.add(v2, v1, 10);
			}
			v1 = DecimalHelper.trimZero(v1);
		}
		return v1;
	}

	/**
	 * 按表达式排序,如"col:asc:col2:desc";非asc的方向按降序
	 */
	public void sort(String expr) {
		String[] sl = expr.split(":");
		// Pairs are read from the split parts, and an unpaired trailing part is ignored. For
		// example, "a:asc:b:desc" gives cols [a, b] and ascs [true, false], while "a:asc:b" gives
		// only [a].
		int n = sl.length / 2;
		String[] cols = new String[n];
		boolean[] ascs = new boolean[n];
		for (int i = 0; i < n; i++) {
			cols[i] = sl[2 * i];
			ascs[i] = sl[2 * i + 1].equalsIgnoreCase("asc");
		}
		// MSort2 reorders the rows of this model. Row numbers held in keyIndex are not rebuilt
		// here.
		new MSort2(this, cols, ascs).sort();
		notifySorted();
	}

	/**
	 * 取给人看的值:下拉框列返回显示文字,其它列同getItemValue
	 */
	public String getItemvalueHuman(int row, String colname) {
		// An unknown name makes getItemValue log and return null, and that null is returned as is.
		String v = getItemValue(row, colname);
		DBColumnDisplayInfo di = getColumninfo(colname);
		if (v != null && di != null && "combobox".equals(di.getEditcomptype())) {
			return di.getComboboxValue(v);
		}
		return v;
	}

	/**
	 * 从大数据量查询结果文件内容(zlib压缩的readData格式,后跟记录)生成dbmodel,失败返回null
	 */
	public static DBTableModel createFrombinfile(BinfileCommand cmd) {
		// readData consumes the column header, the counted rows and hasMore. Any records after
		// that are appended until RecordTrunk.readData returns null. Every exception is logged and
		// turned into a null result, so callers must check for null.
		try {
			InputStream in = new InflaterInputStream(new ByteArrayInputStream(cmd.getBindata()));
			DBTableModel dm = new DBTableModel();
			dm.readData(in);
			RecordTrunk rt;
			while ((rt = RecordTrunk.readData(in)) != null) {
				dm.addRecord(rt);
			}
			return dm;
		} catch (Exception e) {
			org.apache.log4j.Category.getInstance(DBTableModel.class).error("createFrombinfile", e);
			return null;
		}
	}

	/**
	 * 按列信息重设标题,不清除数据
	 */
	void finishTitles() {
		Vector vtitle = new Vector();
		for (DBColumnDisplayInfo dci : displaycolumninfos) {
			vtitle.add(dci.getTitle());
		}
		// setColumnIdentifiers keeps the current rows and fires a structure change, so an attached
		// table picks up the new titles.
		setColumnIdentifiers(vtitle);
	}

	public void importDownloadfile(File fdown, ILargequerycallback callback) throws Exception {

		// 开始导入
		InputStream in = null;
		try {

			in = new BufferedInputStream(new InflaterInputStream(new FileInputStream(fdown)),
					102400);
			// The file is read through a zlib inflater, so it must be deflate-compressed. Rows are
			// read until available() reports 0 or a record comes back null.
			int colcount = CommandFactory.readShort(in);

			// The downloaded columns go into a separate vector, so this model's own columns and
			// titles are left unchanged.
			Vector<DBColumnDisplayInfo> downcols = new Vector();
			for (int i = 0; i < colcount; i++) {
				DBColumnDisplayInfo c = new DBColumnDisplayInfo("", "");
				c.readData(in);
				downcols.add(c);
			}


			// 源文件第i列，和当前文件j列匹配
			HashMap<Integer, Integer> mapdowncol = new HashMap();

			for (int i = 0; i < downcols.size(); i++) {
				// Downloaded columns are matched to this model by case-insensitive name. Columns
				// with no match are dropped.
				Integer scurid = this.getColumnindex(downcols.get(i).getColname());
				if (scurid >= 0) {
					// 源第i列的数据，放入j列中
					mapdowncol.put(i, scurid);
				}

			}

			// Expects the file to hold the column count, the columns, then a row count that is
			// read and ignored, then hasMore, then records. This is not the order writeData
			// produces.
			CommandFactory.readShort(in);
			hasMore = CommandFactory.readShort(in);

			int count = 0;

			// InflaterInputStream.available returns 1 until the end of the compressed data is
			// reached, so this loop runs until that end or a null record.
			while (in.available() > 0) {
				com.callebex.np.communicate.RecordTrunk rt = com.callebex.np.communicate.RecordTrunk.readData(in);
				if (rt == null)
					break;

				// 生成新行
				RecordTrunk rtmain = appendRow();

				// When two downloaded columns share a name ignoring case, both map to the same
				// target column, and whichever comes later in the HashMap iteration wins.
				Iterator<Integer> mapcols = mapdowncol.keySet().iterator();
				while (mapcols.hasNext()) {
					int downcol = mapcols.next();
					Integer scurcol = mapdowncol.get(downcol);
					if (scurcol == null) {
						continue;
					}
					String dbv = rt.getdbValueAt(downcol);

					// 放入dbvalue
					rtmain.setdbValueAt(scurcol, dbv);
					rtmain.setElementAt(rt.elementAt(downcol), scurcol);
				}

				rtmain.setDbstatus(rt.getDbstatus());

				count++;
				// The callback is used only once 10000 rows have been read, so a null callback
				// fails only on larger files.
				if (count % 10000 == 0) {
					callback.message("已导入" + count + "条");
					System.gc();
				}
			}
		} catch (Exception socketex) {

			int dd = 3;
			// The original exception is rethrown unchanged, after the finally block closes the
			// stream.
			throw socketex;
		} finally {
			// The stream is closed on both success and failure, and any exception still
			// propagates.
			if (in != null)
				in.close();
		}
	}

	/**
	 * The rows (RecordTrunk) as a raw Vector, as the callers use it.
	 */
	@SuppressWarnings("rawtypes")
	public Vector getDataVector() {
		return super.getDataVector();
	}
}
