/*
 * Opens a Steframe window whose table model is a Runoplog_ste built with the same title, supplied
 * through getStemodel. main sets the DefaultNPParam debug and development flags and the debug
 * database connection fields, then builds, packs and shows the frame.
 */
package com.callebex.npclient.updatelog;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class Runoplog_frm extends Steframe{

	public Runoplog_frm() throws HeadlessException {
		super("查询运行功能日志");
	}

	@Override
	protected CSteModel getStemodel() {
		return new Runoplog_ste(this,"查询运行功能日志");
	}

	public static void main(String[] args) {
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;
		DefaultNPParam.debugdbip = "203.0.113.1";
		DefaultNPParam.debugdbpasswd="YOUR_DB_PASSWORD";
		DefaultNPParam.debugdbsid="data";
		DefaultNPParam.debugdbusrname="demouser";
		DefaultNPParam.prodcontext = "npserver";
		Runoplog_frm frm = new Runoplog_frm();
		frm.pack();
		frm.setVisible(true);
	}

}
