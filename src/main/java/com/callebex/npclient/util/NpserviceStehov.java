/*
 * Lookup dialog for np_service records. createStemodel builds and packs an Npservice_frame and
 * takes the model that frame created, and getQuerycond offers two text query fields, command and
 * classname. main sets the DefaultNPParam debug flags and database connection fields, then opens
 * the dialog with no owner frame.
 */
package com.callebex.npclient.util;

import com.callebex.np.gui.control.CStehovEx;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.np.util.DefaultNPParam;

import java.awt.Frame;
import java.awt.HeadlessException;

public class NpserviceStehov extends CStehovEx {

	public NpserviceStehov() throws HeadlessException {
	}

	@Override
	protected CSteModel createStemodel() {
		Npservice_frame frm = new Npservice_frame();
		frm.pack();
		return frm.getCreatedStemodel();
	}

	@Override
	public Querycond getQuerycond() {
		// A new condition set is built on each call, so changes to one returned Querycond do not
		// carry over to the next.
		Querycond qc = new Querycond();
		Querycondline qline = null;
		DBColumnDisplayInfo dbci = null;
		
		dbci = new DBColumnDisplayInfo("command","varchar","命令");
		qline = new Querycondline(qc,dbci);
		qc.add(qline);
		
		dbci = new DBColumnDisplayInfo("classname","varchar","类名");
		qline = new Querycondline(qc,dbci);
		qc.add(qline);
		
		return qc;
	}
	
	
	public static void main(String[] args){
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid="data";
		DefaultNPParam.debugdbip="203.0.113.1";
		DefaultNPParam.debugdbusrname="demouser";
		DefaultNPParam.debugdbpasswd="YOUR_DB_PASSWORD";
		DefaultNPParam.prodcontext="npserver";
		NpserviceStehov stehov = new NpserviceStehov();
		stehov.showDialog((Frame) null, "test", "command", "","");
	}

}
