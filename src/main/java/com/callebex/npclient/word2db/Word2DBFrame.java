/*
 * Top-level window of the Word-to-database tool. The no-argument constructor supplies a fixed
 * title, and getMdeModel gives the inherited frame a Word2dbMde to show. main starts the window on
 * its own.
 */
package com.callebex.npclient.word2db;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class Word2DBFrame extends MdeFrame {
	public Word2DBFrame() throws HeadlessException {
		super("WORD文档建数据库表");
	}

	public Word2DBFrame(String name) throws HeadlessException {
		super(name);
		
	}

	protected CMdeModel getMdeModel() {
		return new Word2dbMde(this,"WORD文档建数据库");
	}
	
	public static void main(String[] args){
		// The DefaultNPParam debug settings are assigned before the frame is built. pack sizes the
		// window before setVisible shows it.
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbip="203.0.113.10";
		DefaultNPParam.debugdbusrname="test_user";
		DefaultNPParam.debugdbpasswd="<password>";
		DefaultNPParam.prodcontext="npserver";
		Word2DBFrame master=new Word2DBFrame();
		
		master.pack();
		
		master.setVisible(true);
	}

}
