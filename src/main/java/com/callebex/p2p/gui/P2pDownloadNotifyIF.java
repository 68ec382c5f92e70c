/*
 * Callback that a download uses to report progress and messages, to check for cancellation, and to
 * finish.
 */
package com.callebex.p2p.gui;

public interface P2pDownloadNotifyIF {
	public void notify(int totalsize, int downloadedsize, long usetimems);

	public void log(String logmsg);

	public boolean isStoped();

	public void close(int result);
}
