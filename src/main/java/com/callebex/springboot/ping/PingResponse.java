/*
 * Plain bean for the ping reply; the echoed sequence number lets a client pair each reply with its
 * ping.
 */
package com.callebex.springboot.ping;

/**
 * Answer to a PingRequest: the sequence number sent and the server time in milliseconds.
 */
public class PingResponse {
	private int pingreqseq;
	private long servertime;

	public int getPingreqseq() {
		return pingreqseq;
	}

	public void setPingreqseq(int pingreqseq) {
		this.pingreqseq = pingreqseq;
	}

	public long getServertime() {
		return servertime;
	}

	public void setServertime(long servertime) {
		this.servertime = servertime;
	}

	/**
	 * Gives, for example, "pingreqseq=7,servertime=123", with no JSON quoting.
	 */
	public String toString() {
		return "pingreqseq=" + pingreqseq + ",servertime=" + servertime;
	}
}
