/*
 * Runs once: the next time is always the constructor's string, unchanged, and none of Trigger's
 * calendar fields are set up.
 */
package com.callebex.bgtask.comm.triger;

public class OnceTrigger extends Trigger {
	private String triggerTime = "";
	@Override
	public String getTriggerTime() {
		
		return triggerTime;
	}

	public OnceTrigger(String triggerTime) {
		this.triggerTime = triggerTime;
	}
	@Override
	public TriggerType getTriggerType() {
		return TriggerType.once;
	}
}
