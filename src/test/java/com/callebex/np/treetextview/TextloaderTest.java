/*
 * Builds a temp folder of three text files, each with a comma-separated class path on the first
 * line and a title on the second, and checks how Textloader.loadDir nests them. a.txt, with path
 * java, becomes the root's single child titled Java. b.txt and c.txt, with java,sql and java,sqlx,
 * become two children under it.
 */
package com.callebex.np.treetextview;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import javax.swing.tree.DefaultMutableTreeNode;

/** The text files of a folder become a tree by the class path of their first lines. */
class TextloaderTest {

	@Test
	void classPathsNestTheDocuments() throws Exception {
		File dir = Files.createTempDirectory("guide").toFile();
		Files.write(new File(dir, "b.txt").toPath(), "java,sql\nSQL\n正文".getBytes());
		Files.write(new File(dir, "a.txt").toPath(), "java\nJava\n正文".getBytes());
		Files.write(new File(dir, "c.txt").toPath(), "java,sqlx\nSQLX\n正文".getBytes());
		DefaultMutableTreeNode root = new Textloader().loadDir(dir, "guide");
		// The single child is a.txt's node, because the other two paths start with java.
		assertEquals(1, root.getChildCount());
		DefaultMutableTreeNode java = (DefaultMutableTreeNode) root.getChildAt(0);
		assertEquals("Java", ((Textnode) java.getUserObject()).getTitle());
		// sql and sqlx are two nodes under java: a class name matches whole
		assertEquals(2, java.getChildCount());
		assertEquals("SQL", ((Textnode) ((DefaultMutableTreeNode) java.getChildAt(0)).getUserObject()).getTitle());
	}
}
