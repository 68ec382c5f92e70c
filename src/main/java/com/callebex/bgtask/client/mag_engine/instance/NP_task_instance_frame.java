/*
 * Window for browsing task-run instances, filled by an instance screen model bound to this frame.
 * main sets DefaultNPParam's debug and develop flags and its debug database fields, then builds,
 * packs and shows the frame.
 */
package com.callebex.bgtask.client.mag_engine.instance;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class NP_task_instance_frame extends Steframe{
	private static final long serialVersionUID = -3421750405970256793L;

	public NP_task_instance_frame() throws HeadlessException {
		super("定时任务运行实例");
	}
	
	protected CSteModel getStemodel() {
		return new NP_task_instance_ste(this);
	}
	
	public static void main(String argv[])
	{
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;
		DefaultNPParam.debugdbip = "203.0.113.10";
		DefaultNPParam.debugdbsid = "orcl";
		DefaultNPParam.debugdbusrname = "dbuser";
		DefaultNPParam.debugdbpasswd = "changeme";
		NP_task_instance_frame npdd = new NP_task_instance_frame();
		npdd.pack();
		npdd.setVisible(true);
	}
}
