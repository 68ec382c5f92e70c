/*
 * Table model for np_op whose save is sent as the command "np_op.保存", the command
 * Webuiop_dbprocess handles; the frame passed in may be null.
 */
package com.callebex.uisvr;

import com.callebex.np.gui.control.CFrame;

import java.awt.HeadlessException;

/**
 * The functions (np_op) edited from the web page of op 200 (npwebui/200/index.html) through the
 * web UI server; its query is the web UI's "opid>0".
 */
public class Webuiop_ste extends CStemodelWebui {
	public Webuiop_ste(CFrame frame) throws HeadlessException {
		super(frame, "功能清单");
	}

	public String getTablename() {
		return "np_op";
	}

	public String getSaveCommandString() {
		return "np_op.保存";
	}
}
