/*
 * Callback that a long task reports to: text lines as they come, message boxes, and the task's
 * end.
 */
package com.callebex.np.gui.control;

/**
 * Receives the progress of a long task.
 */
public interface CProgressIF {
	public void appendMessage(String str);

	/**
	 * The task ended.
	 */
	public void close();

	public void messageBox(String title, String msg);
}
