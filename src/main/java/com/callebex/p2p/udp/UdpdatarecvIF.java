/*
 * Listener that Udpreceiver calls for each datagram with its decoded command type; shutDown ends
 * it.
 */
package com.callebex.p2p.udp;

public interface UdpdatarecvIF {
    public int recvData(int commandtype, Recvpacket pack);
    public void shutDown();

}
