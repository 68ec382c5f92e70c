/*
 * Decompresses a zlib stream for its reader. The count kept by InputStreamWrapper is of inflated
 * bytes, because the counting layer sits above the buffer and the inflater.
 */
package com.callebex.np.communicate;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Inflates a zlib (deflate) stream and counts the inflated bytes read.
 */
public class InflatInputStreamWrapper extends InputStreamWrapper {
	public InflatInputStreamWrapper(InputStream in) {
		super(new BufferedInputStream(new InflaterInputStream(in)));
	}
}
