/*
 * Makes a single-table model read-only. The query toolbar replaces the full one, the save command
 * is empty, and no column of any row counts as editable. As a result bindDataSetEnable disables
 * every form field and getEditablecolumns returns "".
 */
package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CStequeryToolbar;
import com.callebex.np.gui.control.CStetoolbar;

/**
 * Query-only ste: its toolbar has no new, modify, delete, undo, save or export buttons, and its
 * rows cannot be edited.
 */
public abstract class CQueryStemodel extends CSteModel {
	public CQueryStemodel() {
	}

	public CQueryStemodel(CFrame frame, String title) {
		super(frame, title);
	}

	public String getSaveCommandString() {
		return "";
	}

	protected CStetoolbar createToolbar() {
		return new CStequeryToolbar(this);
	}

	protected boolean isColumneditable(int row, String colname) {
		return false;
	}
}
