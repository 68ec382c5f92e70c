/*
 * Ties a single-table editing model to the login-log table and adds a "test" command. That command
 * sends a request to "nptest:sleep" with a sleeptime parameter. A success or error dialog then
 * reports the outcome, showing the exception message on failure.
 */
package com.callebex.npclient.system;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

public class Passwordlog_ste extends CSteModelAp {
	public Passwordlog_ste(CFrame frame) throws HeadlessException {
		super(frame, "登录日志");
	}

	public String getTablename() {
		return "np_login_log";
	}

	public String getSaveCommandString() {
		return "xxxx";
	}

	protected int on_actionPerformed(String command) {
		if (command.equals("test")) {
			ClientRequest request = new ClientRequest("nptest:sleep");
			ParamCommand paramCommand = new ParamCommand();
			paramCommand.addParam("sleeptime", "600000");
			request.addCommand(paramCommand);
			try {
				SendHelper.sendRequest(request);
				infoMessage("成功", "成功");
			} catch (Exception ex) {
				errorMessage("错误", ex.getMessage());
			}
		}
		// Every command, including "test", is still passed to the parent handler, and the parent's
		// result is what gets returned.
		return super.on_actionPerformed(command);
	}	
}
