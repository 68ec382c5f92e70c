/*
 * Keeps a static list of files to delete when the client exits. clearFileonexit deletes them once
 * and then empties the list.
 */
package com.callebex.np.filedb;

import java.io.File;
import java.util.Vector;

/**
 * 退出时要删除的文件. ExitcopyfileProc calls clearFileonexit() when the client exits.
 */
public class DirHelper {
	static Vector<File> filesonexit = new Vector<File>();

	/**
	 * Deletes the queued files; one that cannot be deleted is left as it is.
	 */
	public static void clearFileonexit() {
		for (File f : filesonexit) {
			f.delete();
		}
		// Emptied after the loop, so a second call finds nothing to delete.
		filesonexit.clear();
	}
}
