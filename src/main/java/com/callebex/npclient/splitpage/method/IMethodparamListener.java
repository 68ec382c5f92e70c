/*
 * Callback that CompmethodParam.setValue calls after it has stored a new value.
 */
package com.callebex.npclient.splitpage.method;

public interface IMethodparamListener {

	public void paramChanged(CompmethodParam mparam);
}
