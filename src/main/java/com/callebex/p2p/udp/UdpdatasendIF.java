/*
 * Callback that Sender.send runs after sending a Sendfilecmd, receiving the peer and the command's
 * file id, start and length.
 */
package com.callebex.p2p.udp;

public interface UdpdatasendIF {
    public void sendFile(String toip,int toport,int msecupdate,int startpos, int figure);
    public void shutDown();
}
