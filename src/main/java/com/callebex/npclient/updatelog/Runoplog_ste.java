/*
 * Sets up a CSteModelAp over the np_runop_log_v view. The constructor attaches a lookup definition
 * to the employeeid column when the model has one, and getSaveCommandString returns a fixed text
 * instead of a dotted command path like Npservice_ste's.
 */
package com.callebex.npclient.updatelog;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.ste.Hovdefine;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

public class Runoplog_ste extends CSteModelAp{

	public Runoplog_ste(CFrame parentfrm, String modeltitle)
			throws HeadlessException {
		super(parentfrm, modeltitle);
		DBColumnDisplayInfo dbci_employeeid = getDBColumnDisplayInfo("employeeid");
		// The column lookup can return null, so the lookup is wired only when employeeid exists.
		if(dbci_employeeid != null){
			Hovdefine employeeidhov = new Hovdefine("com.callebex.npclient.updatelog.Emphov", "employeeid");
			employeeidhov.getColpairmap().put("employeeid", "employeeid");
			employeeidhov.getColpairmap().put("employeename", "employeename");
			dbci_employeeid.setHovdefine(employeeidhov);
		}
	}

	@Override
	public String getTablename() {
		return "np_runop_log_v";
	}

	public String getSaveCommandString() {
		return "不能保存";
	}
	
}
