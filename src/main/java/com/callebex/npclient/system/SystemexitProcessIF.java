/*
 * Defines a single no-argument callback that carries an implementation's exit-time work.
 */
package com.callebex.npclient.system;

/**
 * 系统退出时执行的处理, 由SystemexitThread.addExitproc登记
 */
public interface SystemexitProcessIF {
	void process();
}
