/*
 * Base for runnable tasks, holding the task ID and whether a run is manual.
 */
package com.callebex.bgtask.server.engine;

public abstract class Tasker implements Runnable {

	public String taskID;
	public boolean isManual = false;
}
