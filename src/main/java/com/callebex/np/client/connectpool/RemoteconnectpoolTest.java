/*
 * A manual check that sets a global auth string, builds a RemoteConnectpool for a fixed server
 * URL, sends one request and logs the returned command, the client-side elapsed time and the
 * server-reported serverperiod. main exits with 0 only on success; on failure it prints the stack
 * trace and returns.
 */
package com.callebex.np.client.connectpool;

import com.callebex.np.client.RemoteConnector;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;

import org.apache.log4j.Category;

public class RemoteconnectpoolTest {
	static Category logger =Category.getInstance("RemoteconnectpoolTest");
	static void runTest() throws Exception{
		RemoteConnector.setAuthstring("1.0.1657167375566.6_203.0.113.6_18082");
		String npurl="http://203.0.113.6:18082/npserver/clientrequest.do";
		ClientRequest request = new ClientRequest("string600");
		RemoteConnectpool pool = new RemoteConnectpool(npurl,request);
		long startt = System.currentTimeMillis();
		ServerResponse resp=pool.doSend();
		String svrstime=resp.getContextvalue("serverperiod");
		long ut = System.currentTimeMillis()-startt;
		logger.info(resp.getCommand()+",usetime="+ut+",serverperiod="+svrstime);
		
		
	}
	public static void main(String[] args){
		try{
			runTest();
			System.exit(0);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
}
