/*
 * Swing cell editor that hands a column's own edit component to a JTable. It converts the cell
 * value to text going in and returns text coming out. It picks a text, combo or check-box
 * conversion by the component's runtime type. It also delays text editing until a double click and
 * refuses to stop while a formatted field holds text its formatter cannot parse.
 */
package com.callebex.np.gui.control;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

/**
 * Cell editor over the edit control of a column (DBColumnDisplayInfo.getTableeditcomp): the
 * String value of the cell goes into the control and back. A value the field's formatter refuses
 * keeps the editing on.
 */
public class Tablecelleditor extends AbstractCellEditor implements TableCellEditor {
	protected JComponent editor;
	protected DBColumnDisplayInfo colinfo;

	public Tablecelleditor(JComponent editor, DBColumnDisplayInfo colinfo) {
		this.editor = editor;
		this.colinfo = colinfo;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
			int column) {
		// A null cell edits as an empty string.
		String s = value == null ? "" : value.toString();
		// The JFormattedTextField test must come before the JTextComponent one because it is a
		// subclass and needs setValue rather than setText. A check box is ticked only for the text
		// "1".
		if (editor instanceof CComboBox) {
			((CComboBox) editor).setValue(s);
		} else if (editor instanceof CCheckBox) {
			((CCheckBox) editor).setValue("1".equals(s));
		} else if (editor instanceof JFormattedTextField) {
			((JFormattedTextField) editor).setValue(s);
		} else if (editor instanceof JTextComponent) {
			((JTextComponent) editor).setText(s);
		}
		return editor;
	}

	/**
	 * Mirrors the conversions above: a check box yields "1" or "0", a formatted field's null value
	 * becomes "", and an unknown component type yields "".
	 */
	public Object getCellEditorValue() {
		if (editor instanceof CComboBox)
			return ((CComboBox) editor).getValue();
		if (editor instanceof CCheckBox)
			return ((CCheckBox) editor).isSelected() ? "1" : "0";
		if (editor instanceof JFormattedTextField) {
			Object v = ((JFormattedTextField) editor).getValue();
			return v == null ? "" : v.toString();
		}
		if (editor instanceof JTextComponent)
			return ((JTextComponent) editor).getText();
		return "";
	}

	/**
	 * A double click starts editing a text; one click a combo box or check box.
	 */
	public boolean isCellEditable(EventObject e) {
		// Mouse events on other editors require a click count of 2 or more; keyboard and
		// programmatic starts are always accepted.
		if (e instanceof MouseEvent && !(editor instanceof CComboBox || editor instanceof CCheckBox))
			return ((MouseEvent) e).getClickCount() >= 2;
		return true;
	}

	/**
	 * commitEdit pushes the typed text through the field's formatter. On ParseException the editor
	 * beeps and returns false, so the table keeps the editor open and the cell is not updated.
	 */
	public boolean stopCellEditing() {
		if (editor instanceof JFormattedTextField) {
			try {
				((JFormattedTextField) editor).commitEdit();
			} catch (ParseException e) {
				editor.getToolkit().beep();
				return false;
			}
		}
		return super.stopCellEditing();
	}
}
