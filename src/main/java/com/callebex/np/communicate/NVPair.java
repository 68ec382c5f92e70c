/*
 * Mutable name/value holder. ParamCommand overwrites value in place when the same name is added
 * again.
 */
package com.callebex.np.communicate;

/**
 * One name/value pair of a ParamCommand (also kept in Gson-serialised settings, keys name/value).
 */
public class NVPair {
	public String name;
	public String value;

	public NVPair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
