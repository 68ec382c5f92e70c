/*
 * Receives datagrams on the unicast and multicast sockets handed over by Sender, each on its own
 * daemon thread, and dispatches them to registered UdpdatarecvIF listeners. Each receive thread
 * reuses one buffer, so processrecv copies the bytes into a Recvpacket, decodes the leading
 * command type and hands the listener calls to an NprunnablePool, letting the thread return to its
 * socket at once. Both threads stop on interrupt, on requestStop or when their socket is closed;
 * shutDown stops the pool and the threads, then shuts down and drops every listener.
 */
package com.callebex.p2p.udp;

import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.NprunnablePool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Category;

public class Udpreceiver {
    Category logger = Category.getInstance(Udpreceiver.class);
    private DatagramSocket unicastSocket = null;
    private MulticastSocket multicastSocket;
    CopyOnWriteArrayList<UdpdatarecvIF> recvifs = new CopyOnWriteArrayList<UdpdatarecvIF>();
    private  MulticastReceiver multicastThread;
    private  UnicastReceiver unicastThread;
    NprunnablePool pool=null;

    public Udpreceiver(DatagramSocket udpsocket,MulticastSocket multicastsocket) {
        this.unicastSocket = udpsocket;
        this.multicastSocket = multicastsocket;
        if (DefaultNPParam.runonserver) {
        }
        pool=new NprunnablePool("udpreceive",30,30);
        startThreads();
    }

    /**
     * The threads are daemons, so they never keep the JVM alive.
     */
    void startThreads() {
        multicastThread = new MulticastReceiver();
        multicastThread.setDaemon(true);
        multicastThread.start();
        unicastThread = new UnicastReceiver();
        unicastThread.setDaemon(true);
        unicastThread.start();
    }

    class MulticastReceiver extends Thread {
        public MulticastReceiver() {
            // Registers a server shutdown hook that interrupts the receive thread once it has
            // started.
            DefaultNPParam.servershutdowncalls.add(new Runnable(){
                public void run()
                {
                    if (runner != null) {
                        runner.interrupt();
                    }
                }
            });
        }
        Thread runner;
        boolean stopped = false;
        public void run() {
            runner = Thread.currentThread();
            // Datagrams longer than maxpacketsize are cut to that size by the receive call.
            byte[] buf = new byte[UDPConstant.maxpacketsize];
            DatagramPacket pack = new DatagramPacket(buf, buf.length);
            while ((!Thread.currentThread().isInterrupted()) && (!stopped)) {
                try {
                    // While Sender has no multicast socket, this polls once a second; an interrupt
                    // during the sleep ends the thread.
                    if (multicastSocket == null) {
                        try {
                            Thread.sleep(1000);
                            continue;
                        } catch (InterruptedException ex) {
                            return;
                        }
                    }
                    multicastSocket.receive(pack);
                    //如果 为自己的地址，则忽略
                    if (InetAddress.getLocalHost().getHostAddress().equals(pack.getAddress().getHostAddress()) &&
                        (Sender.getInstance().getSocketport() == pack.getPort())) {
                        continue;
                    }
                    // Needs at least 8 bytes. A shorter datagram is skipped.
                    if (pack.getLength() >= 8) {
                        processrecv(pack);
                    } else {
                        continue;
                    }
                } catch (SocketException e) {
                    // A closed socket, as after Sender.shutDown or close, ends the thread; any
                    // other SocketException is logged and also ends it, while other IOExceptions
                    // are logged and the loop goes on.
                    if (e.getMessage().toLowerCase().indexOf("socket closed") >= 0) {
                        return;
                    }
                    if (e.getMessage().toLowerCase().indexOf("socket closed") >= 0) {
                        return;
                    }
                    logger.error("Error", e);
                    return;
                } catch (IOException ex) {
                    logger.error("Error", ex);
                }

            }
        }
        void requestStop() {
            stopped = true;
            if (runner != null) {
                runner.interrupt();
            }
        }

    }

    class UnicastReceiver extends Thread {
        public UnicastReceiver() {
            DefaultNPParam.servershutdowncalls.add(new Runnable(){
                public void run()
                {
                    if (runner != null) {
                        runner.interrupt();
                    }
                }
            });

        }
        boolean stopped = false;
        Thread runner;
        public void run() {
            runner = Thread.currentThread();
            byte[] buf = new byte[UDPConstant.maxpacketsize];
            DatagramPacket pack = new DatagramPacket(buf, buf.length);
            while ((!Thread.currentThread().isInterrupted()) && (!stopped)) {
                try {
                    unicastSocket.receive(pack);
                    // 4 bytes is the size of the command type. A shorter datagram is
                    // skipped.
                    if (pack.getLength()>= 4) {
                        processrecv(pack);
                    } else {
                        continue;
                    }
                } catch (SocketException e) {
                    // Same exit rules as the multicast thread.
                    if (e.getMessage().toLowerCase().indexOf("socket closed") >= 0) {
                        return;
                    }
                    if (e.getMessage().toLowerCase().indexOf("socket closed") >= 0) {
                        return;
                    }
                    logger.error("Error", e);
                    return;
                } catch (IOException ex) {
                    logger.error("Error", ex);
                }

            }
        }
      void requestStop() {
          stopped = true;
          if (runner != null) {
              runner.interrupt();
          }
      }

    }

    ;
  /**
   * Duplicates are ignored, so a listener gets each datagram once.
   */
  public void addRecvif(UdpdatarecvIF r) {
        if (recvifs.contains(r)) {
            int x = 3;
        } else {
            recvifs.add(r);
        }

    }

    public void removeRecvif(UdpdatarecvIF r) {
        recvifs.remove(r);
    }

    /**
     * Copies only the received length, so later receives into the shared buffer cannot change data
     * that a pool task is still reading.
     */
    public void processrecv(DatagramPacket pack ) {
        final Recvpacket recvpack = new Recvpacket();
        recvpack.datalen = pack.getLength();
        recvpack.data = new byte[recvpack.datalen];
        System.arraycopy(pack.getData(), 0, recvpack.data, 0, recvpack.datalen);
        recvpack.fromaddress = pack.getAddress().getHostAddress();
        recvpack.fromport = pack.getPort();

        // first 4 bytes hold the command type, little-endian
        ByteArrayInputStream bis = new ByteArrayInputStream(recvpack.data, 0, 4);
        // Example: leading bytes 05 01 00 00 give 5 | 1<<8 = 261.
        final int commandtype = (bis.read() | (bis.read() << 8) | (bis.read() << 16) | (bis.read() << 24));
        // Listeners run in turn inside one pool task; a listener that throws stops the remaining
        // ones for this datagram.
        Runnable runner=new Runnable(){
            public void run()
            {
                for (int i = 0; i < recvifs.size(); i++) {
                    recvifs.get(i).recvData(commandtype, recvpack);
                }
                
            }
            
        };
        pool.execute(runner);
     }

    /**
     * The pool is shut down before the threads are asked to stop, and then every listener is shut
     * down and removed.
     */
    public void shutDown() {
        pool.shutDown();
        if (multicastThread != null) {
            multicastThread.requestStop();
        }
        if (unicastThread != null) {
            unicastThread.requestStop();
        }
        
        for(int i=0;i<recvifs.size();i++)
        {
            recvifs.get(i).shutDown();
        }
        recvifs.clear(); 
    }
}
