/*
 * Processor for the task instance log. It pairs the log model, built without a parent frame, with
 * the NP_TASK_INSTANCE_DTL table.
 */
package com.callebex.bgtask.client.inst_log;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;

public class NP_task_instance_log_dbprocess extends SteProcessor {

	protected CSteModel getSteModel() {
		return new NP_task_instance_log_ste(null);
	}

	protected String getTablename() {
		return "NP_TASK_INSTANCE_DTL";
	}

}
