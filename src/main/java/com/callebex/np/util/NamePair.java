/*
 * Stores a name fixed at construction, which subclasses read through getName.
 */
package com.callebex.np.util;

/**
 * Base of the name pairs (KeyNamePair).
 */
public abstract class NamePair {
	private String name;

	protected NamePair(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
