/*
 * Sends one request to a fixed application server URL, asking the nptest:sleep command to run with
 * a sleeptime of 120000, and treats any reply other than +OK as an error.
 */
package com.callebex.np.demo.ste;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;

public class Testsendlong 
{
	public static void main(String[] args) 
	{
		DefaultNPParam.debug = 0;
		DefaultNPParam.develop = 0;
		DefaultNPParam.defaultappsvrurl = "http://203.0.113.6:8080/npserver/clientrequest.do";

		ClientRequest request = new ClientRequest("nptest:sleep");
		ParamCommand command = new ParamCommand();
		command.addParam("sleeptime", "120000");
		request.addCommand(command);
		try {
			ServerResponse response = SendHelper.sendRequest(request);
			// A reply not starting with +OK becomes an exception, so it is reported by the same
			// printStackTrace as send failures.
			if (!response.getCommand().startsWith("+OK")) {
				throw new Exception(response.getCommand());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
