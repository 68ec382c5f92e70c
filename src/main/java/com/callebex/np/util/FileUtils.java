/*
 * Copies files and deletes directory trees.
 */
package com.callebex.np.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

	/** Copies src over dest. */
	public static void copyFile(File src, File dest) throws IOException {
		// Replaces an existing dest; a missing src throws IOException.
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes dir with everything in it. Returns true when dir is gone.
	 */
	public static boolean deleteDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// A symbolic link to a directory is deleted as a link and not followed, so
				// deletion stays inside dir. Single failures are ignored, and only the final
				// dir.delete() decides the result.
				if (f.isDirectory() && !Files.isSymbolicLink(f.toPath()))
					deleteDir(f);
				else
					f.delete();
			}
		}
		return dir.delete();
	}
}
