/*
 * Receives the progress of a long query: any number of message calls, then finished.
 */
package com.callebex.np.util;

/**
 * Progress of a large query (LargeselectHelper): a message per step, finished() at the end.
 */
public interface ILargequerycallback {
	public void message(String message);

	public void finished();
}
