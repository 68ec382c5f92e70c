/*
 * Window for managing a task service's real entry parameters, filled by a parameter screen model
 * bound to this frame. main sets DefaultNPParam's debug and develop flags and its debug database
 * fields, then builds, packs and shows the frame.
 */
package com.callebex.bgtask.client.mag_engine.param;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class NP_task_service_realparam_frame extends Steframe {

	public NP_task_service_realparam_frame() throws HeadlessException {
		super("定时任务实际入口参数管理");
	}
	
	protected CSteModel getStemodel() {
		return new NP_task_service_realparam_ste(this);
	}
		
	public static void main(String argv[])
	{
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;
		DefaultNPParam.debugdbip = "203.0.113.10";
		DefaultNPParam.debugdbsid = "orcl";
		DefaultNPParam.debugdbusrname = "dbuser";
		DefaultNPParam.debugdbpasswd = "changeme";
		NP_task_service_realparam_frame npdd = new NP_task_service_realparam_frame();
		npdd.pack();
		npdd.setVisible(true);
	}

}
