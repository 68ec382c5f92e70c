/*
 * Lazy tree node over the platform file system view. Each node wraps one File and, on the first
 * child query, lists its children once, filters them through the shared static filefilter and
 * splits them into a directory vector and a file vector. Every child query takes a type char:
 * DIRECTORY, FILE, or anything else for both, with directories first. All queries are served from
 * those cached vectors, so changing filefilter affects only nodes not yet listed. FolderRenderer
 * and DisplayNameResolver supply the system icon and name shown for a node.
 */
package com.callebex.npclient.explorer;

import java.awt.Component;
import java.io.File;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * 文件系统树的一个节点(目录或文件). 无参构造的是根(系统的第一个根, 如Windows的桌面).
 * 子节点在第一次访问时读出, 经filefilter过滤, 目录在前.
 */
public class FolderNode implements I_fileSystem {
	public static FileFilter filefilter = null;
	public static FileSystemView fileSystemView = FileSystemView.getFileSystemView();

	public File file;
	private Vector<FolderNode> dirs = null;
	private Vector<FolderNode> files = null;

	public FolderNode() {
		this(fileSystemView.getRoots()[0]);
	}

	public FolderNode(File file) {
		this.file = file;
	}

	/**
	 * Synchronized and guarded by dirs != null so the listing runs at most once per node even with
	 * concurrent queries. A file that is neither a directory nor traversable ends with two empty
	 * vectors and so is a leaf.
	 */
	private synchronized void loadChildren() {
		if (dirs != null) return;
		dirs = new Vector<FolderNode>();
		files = new Vector<FolderNode>();
		if (!file.isDirectory() && !fileSystemView.isTraversable(file)) return;
		File[] children = fileSystemView.getFiles(file, true);
		for (File f : children) {
			if (filefilter != null && !filefilter.accept(f)) continue;
			if (f.isDirectory()) {
				dirs.add(new FolderNode(f));
			} else {
				files.add(new FolderNode(f));
			}
		}
	}

	private Vector<FolderNode> children(char type) {
		loadChildren();
		if (type == DIRECTORY) return dirs;
		if (type == FILE) return files;
		// Builds a fresh combined vector on every call, directories first, so index i here differs
		// from index i under DIRECTORY or FILE.
		Vector<FolderNode> all = new Vector<FolderNode>(dirs);
		all.addAll(files);
		return all;
	}

	public Icon getIcon() {
		return fileSystemView.getSystemIcon(file);
	}

	public I_fileSystem getChild(char type, int index) {
		return children(type).get(index);
	}

	public int getChildCount(char type) {
		return children(type).size();
	}

	public boolean isLeaf(char type) {
		return getChildCount(type) == 0;
	}

	public int getIndexOfChild(char type, Object child) {
		Vector<FolderNode> v = children(type);
		for (int i = 0; i < v.size(); i++) {
			// Matches by File equality, not identity, so a node built separately for the same file
			// is still found.
			if (child instanceof FolderNode && v.get(i).file.equals(((FolderNode) child).file)) return i;
		}
		return -1;
	}

	public String toString() {
		return DisplayNameResolver.getSystemDisplayName(file);
	}

	/**
	 * 树上显示系统图标和名称
	 */
	public static class FolderRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			if (value instanceof FolderNode) {
				setIcon(((FolderNode) value).getIcon());
			}
			return this;
		}
	}

	public static class DisplayNameResolver {
		/**
		 * 系统显示的名称, 没有时用文件名或路径
		 */
		public static String getSystemDisplayName(File f) {
			String name = fileSystemView.getSystemDisplayName(f);
			// Falls back from the system name to the file name and then to the full path, since a
			// root such as a drive has an empty name.
			if (name == null || name.length() == 0) name = f.getName();
			if (name.length() == 0) name = f.getPath();
			return name;
		}
	}
}
