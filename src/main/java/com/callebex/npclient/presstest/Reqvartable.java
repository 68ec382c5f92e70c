/*
 * Groups the ReqvarSetting entries of one request under its index; toString lists their response
 * variable names, separated by commas.
 */
package com.callebex.npclient.presstest;

import java.util.Vector;

/**
 * 请求中所有变量汇总
 *
 *
 */
public class Reqvartable {
	public String reqindex;
	public Vector<ReqvarSetting> reqvars = new Vector<ReqvarSetting>();
	
	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("Reqvartable[");
		for(int i=0;i<reqvars.size();i++){
			if(i>0)
				sbuf.append(",");
			ReqvarSetting var = reqvars.get(i);
			sbuf.append(var.respvarname);
		}
		sbuf.append("]");
		return sbuf.toString();
	}

	
}
