/*
 * init replaces the static data with whatever ResourceDecryptor.loadDecryptedData returns; the
 * only reset back to null is at class load.
 */
package com.callebex.np.presstest;

/**
 * Started by SendHelper in debug mode. Keeps what ResourceDecryptor loads from the resources
 * anchored to this class (null when they are absent).
 */
public class Presstester {
	static byte[] data = null;

	public static void init() {
		data = ResourceDecryptor.loadDecryptedData();
	}
}
