/*
 * Answers a single command with the change point that CachechangepointManager holds for a cache
 * name and primary key value. Any other command falls through to the base process, which returns
 * -1 when nothing was written.
 */
package com.callebex.np.server.process;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.npserver.server.sysproc.CachechangepointManager;

/**
 * "npclient.查询changepoint": [1] ParamCommand cachename, primarykeyvalue. Reply "+OK",
 * [1] ParamCommand changepoint.
 */
public class Changepointprocessor extends RequestProcessorAdapter {

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		if (!"npclient.查询changepoint".equals(req.getCommand())) {
			return super.process(userinfo, req, resp);
		}
		ParamCommand pc = (ParamCommand) req.commandAt(1);
		// Both values are passed as they arrive, including null, and the long result is sent back
		// as decimal text.
		long cp = CachechangepointManager.getInstance().getChangepoint(pc.getValue("cachename"),
				pc.getValue("primarykeyvalue"));
		resp.addCommand("+OK");
		ParamCommand ret = new ParamCommand();
		ret.addParam("changepoint", String.valueOf(cp));
		resp.addCommand(ret);
		return 0;
	}
}
