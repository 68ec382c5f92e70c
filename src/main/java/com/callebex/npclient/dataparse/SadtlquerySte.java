package com.callebex.npclient.dataparse;

import com.callebex.np.gui.control.CFrame;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

public class SadtlquerySte extends CSteModelAp {

	
	public SadtlquerySte(CFrame frame, String title)
		throws HeadlessException {
		super(frame, title);
	}
	
	/**
	 * Fixed table name this editing model works against.
	 */
	public String getTablename() {
		return "BMS_SA_DTLQRY_V";
	}
	
	 public String getSaveCommandString(){
		 return "xx";
	 }

}
