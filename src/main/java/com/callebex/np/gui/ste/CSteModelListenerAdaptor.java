/*
 * No-op base for CSteModelListener, so a listener such as the master listener of MultisteFrame
 * overrides only the events it handles while every gate stays open.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.DBTableModel;

/**
 * CSteModelListener doing nothing and vetoing nothing; subclasses override what they need.
 */
public class CSteModelListenerAdaptor implements CSteModelListener {
	public void on_itemvaluechange(int row, String colname, String value) {
	}

	public void on_doubleclick(int row, int col) {
	}

	public void on_click(int row, int col) {
	}

	public void on_rclick(int row, int col) {
	}

	/**
	 * Returning 0 here and in every other gate lets the action go on, and a subclass vetoes by
	 * returning any non-zero value.
	 */
	public int on_beforesave() {
		return 0;
	}

	public int on_beforedel(int row) {
		return 0;
	}

	public void on_del(int row) {
	}

	public int on_beforemodify(int row) {
		return 0;
	}

	public void on_modify(int row) {
	}

	public int on_beforenew() {
		return 0;
	}

	public void on_new(int row) {
	}

	public void on_undo() {
	}

	public int on_beforeundo() {
		return 0;
	}

	public int on_beforequery() {
		return 0;
	}

	public int on_checkrow(int row, DBTableModel dbmodel) {
		return 0;
	}

	public void on_retrieved() {
	}

	public int on_retrievepart() {
		return 0;
	}

	public void on_retrievestart() {
	}

	/**
	 * Empty by default; MultisteFrame overrides this to reload its detail tables whenever the
	 * master row moves.
	 */
	public void on_tablerowchanged(int newrow, int newcol, int oldrow, int oldcol) {
	}

	public void on_save() {
	}

	public void on_saved(int errorct) {
	}

	public int on_beforeclose() {
		return 0;
	}

	public void on_close() {
	}
}
