/*
 * Resume record for one download, stored as JSON by MirrorDownload.
 */
package com.callebex.npclient.mirror;

public class DownloadprogInfo {
	public int filelength = 0;
	public String filename = "";
	public int dlsize = 0;
	public long lastdate = 0 ;
}
