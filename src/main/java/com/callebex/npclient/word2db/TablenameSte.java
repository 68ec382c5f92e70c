/*
 * Master grid model for the Word-to-database screen. Its toolbar extends the inherited one with
 * three extra command buttons.
 */
package com.callebex.npclient.word2db;

import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

public class TablenameSte extends CMasterModel {
	
	public TablenameSte() {
	}

	public TablenameSte(CFrame frame, String name, CMdeModel parent) throws HeadlessException {
		super(frame, name, parent);
		
	}

	public String getTablename() {
		return "table";
	}

	public String getSaveCommandString() {
		
		return null;
	}

	protected CStetoolbar createToolbar() {
		// Each added button uses the same text for its label and its command string. They are
		// added after super.createToolbar has built the inherited toolbar.
		CStetoolbar tb = super.createToolbar();
		tb.addCommandbutton("从系统剪裁板粘贴", "从系统剪裁板粘贴");
		tb.addCommandbutton("生成选中", "生成选中");
		tb.addCommandbutton("说明", "说明");
		return tb;
	}
}
