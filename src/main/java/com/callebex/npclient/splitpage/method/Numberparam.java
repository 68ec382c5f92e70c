/*
 * A parameter fixed to the number type; the two-argument constructor sets the starting value
 * directly, without notifying any listener.
 */
package com.callebex.npclient.splitpage.method;

//数字参数
public class Numberparam extends CompmethodParam {
	public Numberparam(String paramname) {
		super(paramname, CompmethodParam.PARAMTYPE_NUMBER);
	}

	public Numberparam(String paramname, String initValue) {
		super(paramname, CompmethodParam.PARAMTYPE_NUMBER);
		this.value = initValue;
	}
}
