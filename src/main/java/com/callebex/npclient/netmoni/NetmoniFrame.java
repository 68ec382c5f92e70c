/*
 * Main window for the network-timeout client; getStemodel supplies a Netmoniste model as the
 * window's content. main sets the debug, develop and database connection values in DefaultNPParam
 * before the frame is created, then packs and shows it.
 */
package com.callebex.npclient.netmoni;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

/**
 * 网络超时客户端的主窗口
 */
 public class NetmoniFrame extends Steframe{
	 /**
	  * Leaves the window title unset, unlike the one-argument constructor.
	  */
	 public NetmoniFrame() throws HeadlessException {
	}

	 public NetmoniFrame(String title) throws HeadlessException {
		super(title);
	}

	 protected CSteModel getStemodel() {
		return new Netmoniste(this,"网络超时客户端");
	}
	 
	 public static void main(String[] args){
		 DefaultNPParam.debug=1;
			DefaultNPParam.develop=1;
			DefaultNPParam.debugdbsid="orcl";
			DefaultNPParam.debugdbip="203.0.113.10";
			DefaultNPParam.debugdbusrname="db_user";
			DefaultNPParam.debugdbpasswd="db_password";
			
			
			DefaultNPParam.prodcontext="npserver";
		 
		 NetmoniFrame frm = new NetmoniFrame();
		 frm.pack();
		 frm.setVisible(true);
	 }
 }
