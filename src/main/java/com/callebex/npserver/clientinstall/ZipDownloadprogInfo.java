/*
 * Mutable counters for one transfer, mainly total length and bytes written.
 */
package com.callebex.npserver.clientinstall;

public class ZipDownloadprogInfo {
	public int filelength = 0;
	public String filename = "";
	public int dlsize = 0;
	public long lastdate = 0;
}
