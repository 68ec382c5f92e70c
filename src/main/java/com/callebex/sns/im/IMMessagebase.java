/*
 * Holds the common parts of an instant message (classes, sender, receiver, type and named string
 * parameters) for subclasses, through protected fields and plain setters.
 */
package com.callebex.sns.im;

import java.util.HashMap;

/**
 * 即时消息的公共部分：类别、发送者、接收者、类型和参数
 */
public class IMMessagebase {
	protected String imclasses;
	protected String from;
	protected String to;
	protected String type;
	protected HashMap<String, String> params = new HashMap<String, String>();

	public void setImclasses(String imclasses) {
		this.imclasses = imclasses;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setParam(String name, String value) {
		// Setting a name again replaces its earlier value.
		params.put(name, value);
	}
}
