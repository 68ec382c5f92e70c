/*
 * Runs several requests sent as one. The counts in [1] split the remaining commands into
 * sub-requests, which carry the caller's auth string and remote ip. Each sub-request goes through
 * ClusterManager.doPost in order, one after another. The answers are gathered and returned after
 * "+OK" and a counts list of the same form, so the client can split them apart again.
 */
package com.callebex.np.server.process;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.npserver.server.sysproc.ClusterManager;

/**
 * "np:复合命令" (SendHelper.sendMulticommand): [1] ParamCommand cmdcounts "2:0:3", then the
 * commands of each request in turn. Each request is dispatched on its own; reply "+OK",
 * [1] ParamCommand cmdcounts of the answers, then the answers' commands in turn.
 */
public class Multicommandprocessor extends RequestProcessorAdapter {

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		if (!"np:复合命令".equals(req.getCommand())) {
			return super.process(userinfo, req, resp);
		}
		// With "2:0:3", index starts at 2, past the command and the counts. The first sub-request
		// takes commands 2–3, the second none, and the third 4–6.
		String[] counts = ((ParamCommand) req.commandAt(1)).getValue("cmdcounts").split(":");
		int index = 2;
		StringBuffer respcounts = new StringBuffer();
		ServerResponse all = new ServerResponse();
		for (String c : counts) {
			int n = Integer.parseInt(c.trim());
			ClientRequest sub = new ClientRequest();
			sub.setAuthstring(req.getAuthstring());
			sub.setRemoteip(req.getRemoteip());
			for (int i = 0; i < n; i++) {
				sub.addCommand(req.commandAt(index++));
			}
			// An error answer from one sub-request does not stop the loop; its commands are passed
			// on like any other.
			ServerResponse subresp = ClusterManager.getInstance().doPost(sub);
			if (respcounts.length() > 0) respcounts.append(":");
			// Sub-answers of 2, 1 and 3 commands give "2:1:3". A sub-request that was sent no
			// commands still gets an entry.
			respcounts.append(subresp.getCommandcount());
			for (int i = 0; i < subresp.getCommandcount(); i++) {
				all.addCommand(subresp.commandAt(i));
			}
		}
		// The answers were buffered in all so that the counts ParamCommand can come before them.
		resp.addCommand("+OK");
		ParamCommand pc = new ParamCommand();
		pc.addParam("cmdcounts", respcounts.toString());
		resp.addCommand(pc);
		for (int i = 0; i < all.getCommandcount(); i++) {
			resp.addCommand(all.commandAt(i));
		}
		return 0;
	}
}
