/*
 * Plain holder for a peer's IP address and UDP port, filled in from a received packet's sender.
 */
package com.callebex.p2p.task;

public class Ipportinfo {
	String ip;
	int port;
	public Ipportinfo(){
		
	}
	public Ipportinfo(String ip,int port){
		this.ip=ip;
		this.port=port;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
}
