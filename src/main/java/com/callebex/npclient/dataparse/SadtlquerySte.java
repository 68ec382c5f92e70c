/*
 * A CSteModelAp over BMS_SA_DTLQRY_V whose toolbar gets one extra button for pivot analysis of the
 * queried rows.
 */
package com.callebex.npclient.dataparse;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

public class SadtlquerySte extends CSteModelAp {

	
	public SadtlquerySte(CFrame frame, String title)
		throws HeadlessException {
		super(frame, title);
	}
	
	public String getTablename() {
		return "BMS_SA_DTLQRY_V";
	}
	
	 public String getSaveCommandString(){
		 return "xx";
	 }

	/**
	 * The detail rows are analysed in the pivot (数据分析).
	 */
	protected CStetoolbar createToolbar() {
		// The inherited toolbar is kept, and the 数据分析 button is added to it rather than replacing
		// it.
		CStetoolbar tb = super.createToolbar();
		tb.addCommandbutton("数据分析", "数据透视分析查询出的明细");
		return tb;
	}

}
