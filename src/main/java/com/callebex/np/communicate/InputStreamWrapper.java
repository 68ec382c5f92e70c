/*
 * Passes every read through to the wrapped stream and keeps a running total of the bytes
 * delivered, which getTotalreadedsize returns.
 */
package com.callebex.np.communicate;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it.
 */
public class InputStreamWrapper extends FilterInputStream {
	protected int totalreadedsize = 0;

	public InputStreamWrapper(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		int b = super.read();
		// The -1 returned at end of stream is not counted.
		if (b >= 0)
			totalreadedsize++;
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		// n is -1 at end of stream and 0 when len is 0, and neither adds to the total.
		if (n > 0)
			totalreadedsize += n;
		return n;
	}

	public int getTotalreadedsize() {
		return totalreadedsize;
	}
}
