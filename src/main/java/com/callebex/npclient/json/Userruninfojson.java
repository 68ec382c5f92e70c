/*
 * Data holder whose accessors Lombok's @Data generates; params is a string map filled through
 * putParam, where a repeated name overwrites the earlier value.
 */
package com.callebex.npclient.json;

import java.util.HashMap;

import lombok.Data;

//登录后的用户信息
@Data
public class Userruninfojson {
	protected String userid;
	protected String username;
	protected String deptid;
	protected String deptname;
	protected String authstring;
	protected String authareaid;
	protected String authareaname;
	protected String mac;
	protected boolean external = false;//外部用户
	protected HashMap<String, String> params = new HashMap<String, String>();

	public void putParam(String name, String value) {
		params.put(name, value);
	}
}
