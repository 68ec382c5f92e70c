/*
 * Waits for the requested number of milliseconds, then replies "+OK". Missing, mistyped or
 * unparsable input waits 0 ms, and the wait is clamped to between 0 and 600000 ms.
 */
package com.callebex.np.server.process;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.server.RequestProcessorAdapter;

/**
 * "nptest:sleep": [1] ParamCommand sleeptime (ms, at most 600000) - answers "+OK" after that long;
 * tests long requests and the "+OK:PROCESSING" resends.
 */
public class Testsleepprocessor extends RequestProcessorAdapter {

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		if (!"nptest:sleep".equals(req.getCommand())) {
			return super.process(userinfo, req, resp);
		}
		long ms = 0;
		// When command 1 is absent or is not a ParamCommand, ms stays 0 and the reply comes at
		// once.
		if (req.getCommandcount() > 1 && req.commandAt(1) instanceof ParamCommand) {
			try {
				ms = Long.parseLong(((ParamCommand) req.commandAt(1)).getValue("sleeptime"));
			} catch (Exception e) {
				// A missing or non-numeric sleeptime also falls back to 0.
				ms = 0;
			}
		}
		// The clamp gives -5 → 0 and 900000 → 600000.
		Thread.sleep(Math.max(0, Math.min(ms, 600000L)));
		resp.addCommand("+OK");
		return 0;
	}
}
