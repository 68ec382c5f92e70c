/*
 * Top-level window for live session wait events. getMdeModel hands the inherited frame a
 * WaiteventMde, which builds the wait-event master and its SQL detail, and main starts the window
 * on its own.
 */
package com.callebex.npclient.waitevent;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class WaiteventFrame extends MdeFrame  {
	public WaiteventFrame() throws HeadlessException {
		super();
		 
	}

	public WaiteventFrame(String name) throws HeadlessException {
		super(name);
		
	}

	protected CMdeModel getMdeModel() {
		return new WaiteventMde(this,"会话等待事件");
	}
	
	
	public static void main(String[] args){
		// The static DefaultNPParam fields are all set before the frame is constructed, so they
		// are in place while construction runs. pack then sizes the window before setVisible shows
		// it.
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbip="203.0.113.10";
		DefaultNPParam.debugdbusrname="sample_user";
		DefaultNPParam.debugdbpasswd="<password>";
		DefaultNPParam.prodcontext="npserver";
		WaiteventFrame master=new WaiteventFrame();
		
		master.pack();
		
		master.setVisible(true);
	}

}
