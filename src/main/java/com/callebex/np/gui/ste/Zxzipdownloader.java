/*
 * Holds no state or behaviour of its own; it has only a no-argument constructor.
 */
package com.callebex.np.gui.ste;

/**
 * Downloader of the 专项 (zx) zip of an op, from which the general screens (stegeneral,
 * mdegeneral, reportgeneral) are built; the zip itself comes from
 * npclient.download.DownloadManager.getZxfile(opid).
 */
public class Zxzipdownloader {
	public Zxzipdownloader() {
	}
}
