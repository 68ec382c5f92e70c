/*
 * Holds a Vector of ClientRequest objects, empty at construction, for subclasses to fill.
 */
package com.callebex.np.presstest;

import com.callebex.np.communicate.ClientRequest;

import java.util.Vector;

/**
 * A load-test unit: the requests a subclass queues in reqs.
 */
public class Presstestunit {
	protected Vector<ClientRequest> reqs = new Vector<ClientRequest>();

	public Presstestunit() {
	}
}
