/*
 * Carries a single string command, empty by default, which getString returns unchanged.
 */
package com.callebex.npclient.json;

import lombok.Data;

//总是返回值类型为String值的命令
@Data
public class StringCommandJson{
	protected String stringcommand="";
	
	public StringCommandJson(){
	}
	
	public StringCommandJson(String stringcommand){
		this.stringcommand=stringcommand;
	}

	public String getString() {
		return stringcommand;
	}

}
