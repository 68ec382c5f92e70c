/*
 * Callback contract through which a CSteModel reports user input, row moves, retrieval, saving,
 * deleting, inserting, undo and closing to its listeners. Each int-returning hook acts as a gate,
 * and a non-zero answer from it stops the action.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.DBTableModel;

/**
 * Events of a CSteModel. A non-zero return of an on_before* method (and of on_checkrow,
 * on_retrievepart) vetoes the action.
 */
public interface CSteModelListener {
	public void on_itemvaluechange(int row, String colname, String value);

	public void on_doubleclick(int row, int col);

	public void on_click(int row, int col);

	public void on_rclick(int row, int col);

	public int on_beforesave();

	public int on_beforedel(int row);

	public void on_del(int row);

	public int on_beforemodify(int row);

	public void on_modify(int row);

	public int on_beforenew();

	public void on_new(int row);

	public void on_undo();

	public int on_beforeundo();

	public int on_beforequery();

	public int on_checkrow(int row, DBTableModel dbmodel);

	public void on_retrieved();

	public int on_retrievepart();

	public void on_retrievestart();

	public void on_tablerowchanged(int newrow, int newcol, int oldrow, int oldcol);

	public void on_save();

	/**
	 * errorct counts the rows that failed to save, and MultisteFrame's master listener saves its
	 * details only when it is 0.
	 */
	public void on_saved(int errorct);

	public int on_beforeclose();

	public void on_close();
}
