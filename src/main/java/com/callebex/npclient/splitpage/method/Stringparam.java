/*
 * A parameter fixed to the string type; the two-argument constructor sets the starting value
 * directly, without notifying any listener.
 */
package com.callebex.npclient.splitpage.method;

//字串参数
public class Stringparam extends CompmethodParam {
	public Stringparam(String paramname) {
		super(paramname, CompmethodParam.PARAMTYPE_STRING);
	}

	public Stringparam(String paramname, String initValue) {
		super(paramname, CompmethodParam.PARAMTYPE_STRING);
		this.value = initValue;
	}

}
