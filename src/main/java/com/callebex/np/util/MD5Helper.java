/*
 * Computes MD5 digests of strings or file contents and renders the 16 bytes as lower-case hex
 * through hex. The string form throws on failure, while the file form logs the error and returns
 * "".
 */
package com.callebex.np.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.log4j.Category;

/**
 * MD5 as 32 lower-case hex digits.
 */
public class MD5Helper {
	static Category logger = Category.getInstance(MD5Helper.class);

	/** MD5 of the UTF-8 bytes of s. */
	public static String MD5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// A null s fails inside the try and so surfaces as IllegalStateException.
			return hex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** MD5 of the file's content; "" when it cannot be read. */
	public static String MD5(File f) {
		try (InputStream in = new FileInputStream(f)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the file, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			return hex(md.digest());
		} catch (Exception e) {
			logger.error("md5 " + f, e);
			return "";
		}
	}

	static String hex(byte[] d) {
		StringBuilder sb = new StringBuilder(d.length * 2);
		for (byte b : d) {
			// The mask stops sign extension, so a byte of -1 prints as "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
