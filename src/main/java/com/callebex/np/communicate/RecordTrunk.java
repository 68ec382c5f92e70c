/*
 * Holds one table row as two parallel string vectors: the inherited elements hold the current
 * values and dbvalues holds the values as loaded. isColumnmodified compares the two. writeData and
 * static readData move a row over the wire with CommandFactory's short and string codecs. Only the
 * values, the status flags, the save result, tmppkid and relatevalue travel on the wire. sumflag,
 * groupname, the upload files and filedbmodel stay local.
 */
package com.callebex.np.communicate;

import com.callebex.np.gui.control.DBTableModel;

import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One row of a DBTableModel. The elements are the current (display) values; beside them it keeps
 * the values as read from the database, the row status (0 unchanged, 1 new, 2 modified,
 * 3 deleted), the deleted flag, and the save result the server returns for the row.
 */
public class RecordTrunk extends Vector<String> {
	/**
	 * Parallel to the row's own elements. It has the same length when the row is built by the
	 * constructor, by readData or by copy.
	 */
	protected Vector<String> dbvalues;
	protected int dbstatus = 0;
	protected int dbdeleted = 0;
	protected int saveresult = 0;
	protected String savemessage = "";
	protected String tmppkid = "";
	protected String relatevalue = "";
	/** 9999 marks a sum row (total or group total); such rows are never sent. */
	protected int sumflag = 0;
	protected String groupname = "";
	/**
	 * Not serialised and not carried over by copy(), so a copied row starts with an empty list.
	 */
	protected Vector<File> wantuploadfiles = new Vector<File>();
	protected DBTableModel filedbmodel = null;

	/**
	 * Adds an empty string to both vectors for each column. Capacity alone would not do, because
	 * setElementAt and elementAt need indexes below size(), which is 0 after super(colcount).
	 */
	public RecordTrunk(int colcount) {
		super(colcount);
		dbvalues = new Vector<String>(colcount);
		for (int i = 0; i < colcount; i++) {
			add("");
			dbvalues.add("");
		}
	}

	public String getValueAt(int col) {
		return elementAt(col);
	}

	public void setValueAt(int col, String value) {
		// Only the current value changes, so after this call isColumnmodified reports the column
		// as modified whenever the new value differs from the loaded one.
		setElementAt(value, col);
	}

	public String getdbValueAt(int col) {
		return dbvalues.elementAt(col);
	}

	/**
	 * Sets the database value and the current value alike, so the column reads back unmodified.
	 */
	public void setdbValueAt(int col, String value) {
		setElementAt(value, col);
		dbvalues.setElementAt(value, col);
	}

	public Vector<String> getdbValues() {
		return dbvalues;
	}

	/**
	 * True when the current value differs from the database value.
	 */
	public boolean isColumnmodified(int col) {
		// Null and "" are treated as equal. For example, a column loaded as "" and later set to
		// null is not reported as modified.
		String v = elementAt(col);
		String dbv = dbvalues.elementAt(col);
		if (v == null)
			v = "";
		if (dbv == null)
			dbv = "";
		return !v.equals(dbv);
	}

	public int getDbstatus() {
		return dbstatus;
	}

	public void setDbstatus(int dbstatus) {
		this.dbstatus = dbstatus;
	}

	public int getDbdeleted() {
		return dbdeleted;
	}

	public void setDbdeleted(int dbdeleted) {
		this.dbdeleted = dbdeleted;
	}

	public int getSaveresult() {
		return saveresult;
	}

	public void setSaveresult(int saveresult) {
		this.saveresult = saveresult;
	}

	public void setSaveresult(int saveresult, String savemessage) {
		this.saveresult = saveresult;
		this.savemessage = savemessage;
	}

	public String getSavemessage() {
		return savemessage;
	}

	public void setSavemessage(String savemessage) {
		this.savemessage = savemessage;
	}

	public String getTmppkid() {
		return tmppkid;
	}

	public void setTmppkid(String tmppkid) {
		this.tmppkid = tmppkid;
	}

	public String getRelatevalue() {
		return relatevalue;
	}

	public void setRelatevalue(String relatevalue) {
		this.relatevalue = relatevalue;
	}

	public int getSumflag() {
		return sumflag;
	}

	public void setSumflag(int sumflag) {
		this.sumflag = sumflag;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	/**
	 * Local files picked for this row, uploaded with the next save.
	 */
	public Vector<File> getWantuploadfiles() {
		return wantuploadfiles;
	}

	public DBTableModel getFiledbmodel() {
		return filedbmodel;
	}

	public void setFiledbmodel(DBTableModel filedbmodel) {
		this.filedbmodel = filedbmodel;
	}

	public RecordTrunk copy() {
		// Built with zero columns so that addAll gives exactly this row's values in both vectors.
		// The wantuploadfiles list and filedbmodel are not copied.
		RecordTrunk rt = new RecordTrunk(0);
		rt.addAll(this);
		rt.dbvalues.addAll(dbvalues);
		rt.dbstatus = dbstatus;
		rt.dbdeleted = dbdeleted;
		rt.saveresult = saveresult;
		rt.savemessage = savemessage;
		rt.tmppkid = tmppkid;
		rt.relatevalue = relatevalue;
		rt.sumflag = sumflag;
		rt.groupname = groupname;
		return rt;
	}

	/**
	 * Column count, then each current and database value, then status, deleted flag, save result,
	 * save message, tmppkid and relatevalue.
	 */
	public void writeData(OutputStream out) throws Exception {
		// size() decides the column count that is written. When dbvalues is shorter than the row,
		// null is written for each missing database value.
		CommandFactory.writeShort(size(), out);
		for (int i = 0; i < size(); i++) {
			CommandFactory.writeString(elementAt(i), out);
			CommandFactory.writeString(i < dbvalues.size() ? dbvalues.elementAt(i) : null, out);
		}
		// The three flags go out as shorts, in the order that readData expects.
		CommandFactory.writeShort(dbstatus, out);
		CommandFactory.writeShort(dbdeleted, out);
		CommandFactory.writeShort(saveresult, out);
		CommandFactory.writeString(savemessage, out);
		CommandFactory.writeString(tmppkid, out);
		CommandFactory.writeString(relatevalue, out);
	}

	/**
	 * Reads one record written by writeData; null when the stream ends before it.
	 */
	public static RecordTrunk readData(InputStream in) throws Exception {
		int colcount;
		try {
			// Only an end of stream at the column count counts as "no more records". An exception
			// raised later inside the record propagates to the caller.
			colcount = CommandFactory.readShort(in);
		} catch (EOFException e) {
			return null;
		}
		// Starts with colcount empty columns so that setElementAt can fill each index.
		RecordTrunk rt = new RecordTrunk(colcount);
		for (int i = 0; i < colcount; i++) {
			rt.setElementAt(CommandFactory.readString(in), i);
			rt.dbvalues.setElementAt(CommandFactory.readString(in), i);
		}
		// This order mirrors writeData field for field, so any change must be made on both sides.
		rt.dbstatus = CommandFactory.readShort(in);
		rt.dbdeleted = CommandFactory.readShort(in);
		rt.saveresult = CommandFactory.readShort(in);
		rt.savemessage = CommandFactory.readString(in);
		rt.tmppkid = CommandFactory.readString(in);
		rt.relatevalue = CommandFactory.readString(in);
		return rt;
	}
}
