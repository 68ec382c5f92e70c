/*
 * Top-level window for historical wait events. getMdeModel gives the inherited frame a
 * HiswaiteventMde, which pairs the history master with its SQL detail, and main starts the window
 * on its own.
 */
package com.callebex.npclient.waiteventhis;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class HiswaiteventFrame extends MdeFrame  {
	public HiswaiteventFrame() throws HeadlessException {
		super();
		 
	}

	public HiswaiteventFrame(String name) throws HeadlessException {
		super(name);
		
	}

	protected CMdeModel getMdeModel() {
		return new HiswaiteventMde(this,"会话等待事件");
	}
	
	
	public static void main(String[] args){
		// Every DefaultNPParam field is assigned before the frame is constructed. pack then lays
		// out and sizes the window before setVisible displays it.
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbip="203.0.113.10";
		DefaultNPParam.debugdbusrname="sample_user";
		DefaultNPParam.debugdbpasswd="<password>";
		DefaultNPParam.prodcontext="npserver";
		HiswaiteventFrame master=new HiswaiteventFrame();
		
		master.pack();
		
		master.setVisible(true);
	}

}
