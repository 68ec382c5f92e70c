/*
 * A table over a DB model whose cells are edited with per-column editors and written back by
 * column name. setupColumns installs a Tablecelleditor on each column that has display info.
 * isCellEditable narrows CTable's answer with the row's editable-column list. setValueAt writes
 * through setItemValue and then calls the onitemchanged hook. stopEdit and confirm end an edit in
 * progress.
 */
package com.callebex.np.gui.control;

import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Editable grid: cells are edited with the columns' edit controls, an edit goes into the model
 * through setItemValue (so the row becomes modified) and calls onitemchanged. Editing follows
 * the model's read-only flags, setReadonly and getEditablecolumns.
 */
public class CEditableTable extends CTable {

	public CEditableTable(TableModel dm) {
		super(dm);
	}

	protected void setupColumns() {
		super.setupColumns();
		for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
			TableColumn tc = getColumnModel().getColumn(i);
			DBColumnDisplayInfo info = getColumninfo(tc.getModelIndex());
			// Columns whose coltype is "行号" keep the default editor. Every other described column
			// edits through its own table edit component.
			if (info != null && !"行号".equals(info.getColtype()))
				tc.setCellEditor(new Tablecelleditor(info.getTableeditcomp(), info));
		}
	}

	/**
	 * Three steps. A cell CTable refuses stays refused. A column without display info is editable.
	 * Otherwise the column name must appear in the row's list. Example: the list "a, B" makes
	 * column b editable (trimmed, case-insensitive) and column c not.
	 */
	public boolean isCellEditable(int row, int column) {
		if (!super.isCellEditable(row, column))
			return false;
		DBColumnDisplayInfo info = getColumninfo(convertColumnIndexToModel(column));
		if (info == null)
			return true;
		String cols = getEditablecolumns(row);
		if (cols == null)
			return true;
		for (String c : cols.split(","))
			if (c.trim().equalsIgnoreCase(info.getColname()))
				return true;
		return false;
	}

	/**
	 * Names of the columns editable on the row ("a,b"), null for no limit.
	 */
	protected String getEditablecolumns(int row) {
		return null;
	}

	/**
	 * A cell of row was changed by the user.
	 */
	protected void onitemchanged(int row, String colname) {
	}

	public void setValueAt(Object value, int row, int column) {
		int mcol = convertColumnIndexToModel(column);
		DBTableModel dm = getDbmodel();
		DBColumnDisplayInfo info = getColumninfo(mcol);
		// Without a DB model or column info, the plain JTable path stores the value.
		if (dm == null || info == null) {
			super.setValueAt(value, row, column);
			return;
		}
		// The value is stored as text. null becomes "", and an old null also counts as "". So
		// clearing an empty cell, or re-committing the same text, writes nothing and calls no
		// onitemchanged.
		String s = value == null ? "" : value.toString();
		String old = dm.getItemValue(row, info.getColname());
		if (s.equals(old == null ? "" : old))
			return;
		dm.setItemValue(row, info.getColname(), s);
		onitemchanged(row, info.getColname());
		repaint();
	}

	/**
	 * Ends the cell editing, taking the value; a refused value cancels it.
	 */
	public void stopEdit() {
		// If the editor refuses its value, the edit is cancelled. The typed value is lost, but the
		// table always leaves editing mode.
		if (isEditing() && !getCellEditor().stopCellEditing())
			getCellEditor().cancelCellEditing();
	}

	public int getEditingrow() {
		return getEditingRow();
	}

	/**
	 * Ends the cell editing; false when the value is refused (the editing stays on).
	 */
	public boolean confirm() {
		// Unlike stopEdit, a refused value is not cancelled, so the caller can keep the user in
		// the cell.
		if (isEditing())
			return getCellEditor().stopCellEditing();
		return true;
	}

	/**
	 * Hides a column from the view.
	 */
	public void removeColumn(String colname) {
		// Only the first visible column with that name (ignoring case) leaves the view; the model
		// keeps the column. An unknown name does nothing.
		for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
			TableColumn tc = getColumnModel().getColumn(i);
			DBColumnDisplayInfo info = getColumninfo(tc.getModelIndex());
			if (info != null && info.getColname().equalsIgnoreCase(colname)) {
				removeColumn(tc);
				return;
			}
		}
	}

	/**
	 * The listener hears every sort of the rows.
	 */
	public void addSortlistener(DbtablemodelSortListener l) {
		if (getDbmodel() != null)
			getDbmodel().addSortlistener(l);
	}

	public void freeMemory() {
		// A pending edit is settled before the parent releases its resources.
		stopEdit();
		super.freeMemory();
	}
}
