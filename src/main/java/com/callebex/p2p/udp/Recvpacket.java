/*
 * Holds a copy of one received datagram and its source; Udpreceiver.processrecv fills the
 * package-private fields.
 */
package com.callebex.p2p.udp;

public class Recvpacket {

  byte[] data;
  int datalen;
  String fromaddress;
  int fromport;
  public byte[] getData() {
    return data;
  }
  public int getDatalen() {
    return datalen;
  }
  public String getFromaddress() {
    return fromaddress;
  }
  public int getFromport() {
    return fromport;
  }

}
