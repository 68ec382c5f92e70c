/*
 * Confirm and cancel callbacks passed to CompmethodDefine.setupParamUI for a parameter editor.
 */
package com.callebex.npclient.splitpage.method;

public interface IParamsetupListener {
	public void onOk();

	public void onCancel();
}
