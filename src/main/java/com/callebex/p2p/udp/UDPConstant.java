/*
 * Shared UDP settings: receive buffer size, broadcast group and port, and the first unicast port
 * to try.
 */
package com.callebex.p2p.udp;

public class UDPConstant {
    public static final int maxpacketsize=1472;
    public static final String broadcastgroup = "233.0.0.0";
    public static final int broadcastport = 6000;
    public static final int startport=4002;

}
