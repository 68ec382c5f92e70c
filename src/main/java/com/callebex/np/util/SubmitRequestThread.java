/*
 * Runs SendHelper.sendRequest on its own thread and keeps either the response or the thrown
 * exception for the caller to read through isOk, getSvrresp and getError.
 */
package com.callebex.np.util;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CDefaultProgress;

/**
 * Sends one request in the background (SendHelper.sendRequestWithThread) and closes the progress
 * box when done.
 */
public class SubmitRequestThread extends Thread {
	ClientRequest req;
	CDefaultProgress prog;
	ServerResponse svrresp = null;
	Exception error = null;
	boolean ok = false;

	public SubmitRequestThread(ClientRequest req, CDefaultProgress prog) {
		this.req = req;
		this.prog = prog;
	}

	public void run() {
		try {
			svrresp = SendHelper.sendRequest(req);
			ok = true;
		} catch (Exception e) {
			error = e;
		} finally {
			// This is in finally so the progress box closes whether the send succeeds or throws.
			prog.close();
		}
	}

	public boolean isOk() {
		return ok;
	}

	public ServerResponse getSvrresp() {
		return svrresp;
	}

	public Exception getError() {
		return error;
	}
}
