/*
 * Callback contract for handing text messages to an implementer to append.
 */
package com.callebex.np.util;

public interface IAsyncmsg {

	//追加消息
	public void appendMessage(String msg);
}
