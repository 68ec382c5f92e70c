/*
 * Checks that FileTree's tree view, given an absolute path through `location`, selects the
 * FolderNode of that folder. The lib folder under java.home serves as a folder that exists in the
 * running Java installation.
 */
package com.callebex.npclient.explorer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import java.io.File;

/** A typed path selects its folder in the explorer's tree, also on a file system with one root. */
class FileTreeTest {

	@Test
	void locationSelectsTheFolder() {
		FileTree tree = new FileTree((javax.swing.filechooser.FileFilter) null).getTreeview();
		// The assertion compares absolute paths, so the typed path is made absolute the same way.
		String dir = new File(System.getProperty("java.home"), "lib").getAbsolutePath();
		tree.location(dir);
		assertNotNull(tree.getSelectionPath());
		assertEquals(dir, ((FolderNode) tree.getSelectionPath().getLastPathComponent()).file.getAbsolutePath());
	}
}
