/*
 * Resolves the server's folders from system properties, falling back to the working directory.
 * Each lookup also creates WEB-INF/conf, and getClassesdir also creates WEB-INF/classes, under the
 * resolved folder.
 */
package com.callebex.npserver.server.sysproc;

import java.io.File;

/**
 * Folders of the running server. The home folder is the system property nphome, else the working
 * directory; the WEB-INF folders the code names are created under it on demand.
 */
public class CurrentappHelper {

	/** The server's home folder (the web application folder holding WEB-INF). */
	public static File guessAppdir() {
		String home = System.getProperty("nphome");
		// An empty nphome counts as unset. The result is made absolute, so it does not change if
		// the working directory is read differently later.
		File dir = new File(home == null || home.length() == 0 ? System.getProperty("user.dir") : home)
				.getAbsoluteFile();
		// mkdirs does nothing when the folder already exists, and its result is not checked.
		new File(dir, "WEB-INF/conf").mkdirs();
		return dir;
	}

	/**
	 * Home of the servlet container: the system property catalina.home when the server runs in a
	 * Tomcat, else the server's home folder (embedded server).
	 */
	public static File getTomcatHomeDir() {
		String home = System.getProperty("catalina.home");
		if (home != null && home.length() > 0) {
			return new File(home).getAbsoluteFile();
		}
		return guessAppdir();
	}

	/** WEB-INF/classes under the server's home folder. */
	public static File getClassesdir() {
		File dir = new File(guessAppdir(), "WEB-INF/classes");
		dir.mkdirs();
		return dir;
	}
}
