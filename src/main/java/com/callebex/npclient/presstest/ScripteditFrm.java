/*
 * A standalone window for editing recorded press-test scripts. It uses Scripteditste as its model
 * and binds that model's F8 and F9 hotkeys to the content pane after the base controls are built.
 * editScript hands a .script file to the model. main switches on debug and development parameters
 * and then shows the window.
 */
package com.callebex.npclient.presstest;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JComponent;

public class ScripteditFrm extends Steframe {

	public ScripteditFrm() throws HeadlessException {
		this("压力测试脚本编辑");
	}

	public ScripteditFrm(String title) throws HeadlessException {
		super(title);
	}

	@Override
	protected CSteModel getStemodel() {
		return new Scripteditste(this, "压力测试脚本");
	}
	
	protected void initControl(){
		super.initControl();
		((Scripteditste)stemodel).installHotkey((JComponent)getContentPane());
	}
	
	public static void main(String[] args) {
		DefaultNPParam.debug = 1;

		DefaultNPParam.develop = 1;

		DefaultNPParam.debugdbsid = "orcl";
		DefaultNPParam.debugdbip = "203.0.113.245";
		DefaultNPParam.debugdbusrname = "dbuser";
		DefaultNPParam.debugdbpasswd = "<password>";
		
		DefaultNPParam.prodcontext = "npserver";
		
		ScripteditFrm f = new ScripteditFrm();
		// Sets the operator id to 110 before the window is packed and shown.
		f.setOpid("110");
		f.pack();
		f.setVisible(true);
	}
	
	public void editScript(File file) {
		((Scripteditste)stemodel).openDir(file);
	}

}
