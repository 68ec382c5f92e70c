/*
 * Owns the node's UDP sockets as a lazily built singleton: a unicast socket on the first port from
 * UDPConstant.startport that binds, used for every send, and a multicast socket joined to
 * UDPConstant.broadcastgroup. The constructor also creates the Udpreceiver that listens on both,
 * and listener registration is forwarded to it. Sends are serialized by sendLock, and after a
 * Sendfilecmd goes out each registered UdpdatasendIF is called.
 */
package com.callebex.p2p.udp;

import com.callebex.p2p.command.Commandbase;
import com.callebex.p2p.command.Sendfilecmd;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Category;

public class Sender {

    /**
     * Synchronized, so concurrent first calls build only one Sender; a receiver thread that calls
     * this while the constructor runs blocks until it returns.
     */
    public static synchronized Sender getInstance() {
        if (instance == null) {
            instance = new Sender();
        }
        return instance;
    }

    private static Sender instance = null;

    DatagramSocket unicastSocket = null;
    CopyOnWriteArrayList<UdpdatasendIF> sendifs = new CopyOnWriteArrayList<UdpdatasendIF>();

    Category logger = Category.getInstance(Sender.class);
    private MulticastSocket multicastSocket;
    private Udpreceiver receiver;
    
    private Sender() {
        // If all ten binds fail, unicastSocket stays null and the receiver is handed a null
        // socket.
        int port = UDPConstant.startport;
        // try up to 10 consecutive ports starting at 4002
        for (int i = 0; i < 10; i++)
        {
            try {
                unicastSocket = new DatagramSocket(port);
                break;
            } catch (Exception ex) {
                logger.error("Error",ex);
                port++;
                continue;
            }
        }
        try {
            // A failed create or join is only logged; while multicastSocket is null the multicast
            // receive thread waits in one-second sleeps.
            multicastSocket = new MulticastSocket(UDPConstant.broadcastport);
            InetAddress group = InetAddress.getByName(UDPConstant.broadcastgroup);
            multicastSocket.joinGroup(group);
        } catch (Exception ex) {
            logger.error("error", ex);
        }
//      进行监听
        receiver=new Udpreceiver(unicastSocket,multicastSocket);
    }

    ReentrantLock sendLock=new ReentrantLock();
    public int sendMulticast(Commandbase cmd) {
          try {
              int size=cmd.getDatalen();
              byte[] abuf = new byte[size];
              System.arraycopy(cmd.getFulludpData(), 0, abuf, 0, cmd.getDatalen());
              InetAddress address = InetAddress.getByName("255.255.255.255");
              DatagramPacket buf = new DatagramPacket(abuf, size, address, UDPConstant.broadcastport);
              sendLock.lock();
              unicastSocket.send(buf);
              logger.debug("send multicast ,commandtype=" + cmd.getType());
              return 0;
          } catch (IOException ex) {
              logger.error("Error",ex);
              return -1;
          }finally
          {
              sendLock.unlock();
          }
   }

    public int send(Commandbase cmd, String peeraddress, int peerport) {
        try {
            InetAddress address = InetAddress.getByName(peeraddress);
            DatagramPacket buf = new DatagramPacket(cmd.getFulludpData(), cmd.getDatalen(), address, peerport);
            sendLock.lock();
            unicastSocket.send(buf);
            // Only for a Sendfilecmd: after the command datagram is sent, each registered
            // UdpdatasendIF gets the peer and the command's temp file id, start position and
            // length, still under sendLock.
            if (cmd instanceof Sendfilecmd) {
                Sendfilecmd realcmd = (Sendfilecmd) cmd;
                for (int i = 0; i < sendifs.size(); i++) {
                    sendifs.get(i).sendFile(peeraddress, peerport, realcmd.getFiletmpid(), realcmd.getFilestartpos(), realcmd.getFilelength());
                }
            }
            return 0;
        } catch (IOException ex) {
            logger.error("Error,commandtype="+cmd.getType(),ex);
            return -1;
        }finally
        {
            // the lock is not taken yet if the address could not be resolved
            if (sendLock.isHeldByCurrentThread()) {
                sendLock.unlock();
            }
        }
    }

    public void addRecvlistener(UdpdatarecvIF r) {
        receiver.addRecvif(r);
    }

    public void removeRecvlistener(UdpdatarecvIF r) {
        receiver.removeRecvif(r);
    }

    /**
     * Unlike shutDown, this does not call receiver.shutDown, so the receiver's pool and listeners
     * are kept.
     */
    public void close() {
        if ((unicastSocket != null) && (!unicastSocket.isClosed())) {
            unicastSocket.close();
        }
        unicastSocket = null;
        if ((multicastSocket != null) && (!multicastSocket.isClosed())) {
            multicastSocket.close();
        }
        multicastSocket = null;
    }

    public int getSocketport()
    {
        return unicastSocket.getLocalPort();
    }

    // port is written little-endian in front of the command data
    public static DatagramPacket buildMulticasepacket(Commandbase cmd,String serverip, int port) {
        // Example: port 6000 (0x1770) gives the bytes 0x70, 0x17, 0, 0 ahead of the command data;
        // the method returns null if serverip cannot be resolved.
        byte[] abuf = new byte[cmd.getDatalen()+4];
        int value=port;
        abuf[0]=(byte) (value & 0x000000FF);
        abuf[1]=(byte)((value >>>  8) & 0x000000FF);
        abuf[2]=(byte)((value >>> 16) & 0x000000FF);
        abuf[3]=(byte)((value >>> 24) & 0x000000FF);

        System.arraycopy(cmd.getFulludpData(), 0, abuf, 4, cmd.getDatalen());
        try {
            InetAddress address = InetAddress.getByName(serverip);
            return new DatagramPacket(abuf, abuf.length, address, port);
        } catch (UnknownHostException ex) {
            Category.getInstance(Sender.class).error("error", ex);
            return null;
        }
    }

    public static void main(String[] args) {
        Sender s = getInstance();

    }

    /**
     * Feeds a packet received elsewhere through the same decode and dispatch path as the receive
     * threads.
     */
    public void processrecv(DatagramPacket pack )
    {
        receiver.processrecv(pack);
    }


    /**
     * Errors closing the multicast socket are ignored so the unicast socket and the receiver are
     * still shut down.
     */
    public void shutDown() {
        try
        {
        multicastSocket.close();
        }catch(Exception  e)
        {}
        unicastSocket.close();
        receiver.shutDown();
    }

    public void addSendif(UdpdatasendIF sendif) {
        if (sendifs.contains(sendif)) {
            int x = 3;
        } else {
            sendifs.add(sendif);
        }

    }

    public void removeSendif(UdpdatasendIF sendifs) {
        this.sendifs.remove(sendifs);
    }

}
