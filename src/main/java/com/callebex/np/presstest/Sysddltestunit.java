/*
 * Queues one client request, "查询系统选项字典", carrying the string command PUB_COMPANY_TYPE in the
 * inherited reqs list.
 */
package com.callebex.np.presstest;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.StringCommand;

public class Sysddltestunit extends Presstestunit{
	public Sysddltestunit(){
		ClientRequest req= new ClientRequest("查询系统选项字典");
		req.addCommand(new StringCommand("PUB_COMPANY_TYPE"));
		reqs.add(req);		
	}
}
