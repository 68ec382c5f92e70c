/*
 * A node of the op tree: a named group holding ops and nested groups. The lists are returned
 * directly, so callers build the tree by adding to them.
 */
package com.callebex.np.gui.runop;

import java.util.Vector;

/**
 * A group of the op tree: its ops and its sub-groups.
 */
public class Opgroup {
	private String groupname;
	private Vector<Opnode> opnodes = new Vector<Opnode>();
	private Vector<Opgroup> subgroups = new Vector<Opgroup>();

	public Opgroup(String groupname) {
		this.groupname = groupname;
	}

	public String getGroupname() {
		return groupname;
	}

	public Vector<Opnode> getOpnodes() {
		return opnodes;
	}

	public Vector<Opgroup> getSubgroups() {
		return subgroups;
	}

	/**
	 * The group name is what a tree or list shows for this node.
	 */
	public String toString() {
		return groupname;
	}
}
