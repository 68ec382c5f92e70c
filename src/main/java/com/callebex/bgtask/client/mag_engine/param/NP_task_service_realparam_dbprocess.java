/*
 * Server-side save processor for real entry parameters, pairing the parameter screen model with
 * the NP_TASK_Service_realparam table for the base SteProcessor.
 */
package com.callebex.bgtask.client.mag_engine.param;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;

public class NP_task_service_realparam_dbprocess extends SteProcessor{
	
	protected CSteModel getSteModel() {
		return new NP_task_service_realparam_ste(null);
	}

	protected String getTablename() {
		return "NP_TASK_Service_realparam";
	}

}
