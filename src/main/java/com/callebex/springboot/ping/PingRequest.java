/*
 * Carries one int, pingreqseq, which PingResponse sends back with the server time.
 */
package com.callebex.springboot.ping;

/**
 * A JSON ping: the client's sequence number of the ping.
 */
public class PingRequest {
	private int pingreqseq;

	public int getPingreqseq() {
		return pingreqseq;
	}

	public void setPingreqseq(int pingreqseq) {
		this.pingreqseq = pingreqseq;
	}
}
