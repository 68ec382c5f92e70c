/*
 * Builds a two-column directory table model: a numeric dirid and a varchar directory name labelled
 * for display. The constructor accepts any column list, so create is what fixes this layout.
 */
package com.callebex.efiles.browser;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

public class Dirdbmodel extends DBTableModel {
	public Dirdbmodel(Vector<DBColumnDisplayInfo> displaycolumninfos) {
		super(displaycolumninfos);
	}

	public static Dirdbmodel create() {
		Vector displaycolinfos = new Vector();
		displaycolinfos.add(new DBColumnDisplayInfo("dirid", "number","dirid"));
		displaycolinfos.add(new DBColumnDisplayInfo("dirname","varchar", "目录名"));		
		Dirdbmodel dbmodel = new Dirdbmodel(displaycolinfos);
		return dbmodel;
	}	
}
