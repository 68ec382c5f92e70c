/*
 * Carries an arbitrary byte array as a command payload after the common head. writeData and
 * readData mirror each other: a length prefix written through CommandFactory, then the raw bytes,
 * so the reader knows exactly how many bytes to take.
 */
package com.callebex.np.communicate;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Command carrying raw bytes, written as a four-byte length (CommandFactory.writeShort) followed
 * by the bytes.
 */
public class BinfileCommand extends CommandBase{
    protected byte[] bindata=null;
    public BinfileCommand(CommandHead ch) {
        super(ch);
    }
    public BinfileCommand(byte[] abindata) {
        commandhead.commandtype = "binaryfile";
        bindata = abindata;
    }
    /**
     * Copies only len bytes starting at offset, so later changes to the caller's array do not
     * reach this command.
     */
    public BinfileCommand(byte[] abindata,int offset,int len) {
        commandhead.commandtype = "binaryfile";
        bindata = new byte[len];
        System.arraycopy(abindata,offset,bindata,0,len);
    }
    protected void writeData(OutputStream os) throws Exception{
        CommandFactory.writeShort(bindata.length,os);
        os.write(bindata);
    }
    protected void readData(InputStream in) throws Exception {
      int n=0;
      int datalen = CommandFactory.readShort(in);
      int readto = 0;
      bindata = new byte[datalen];
      n=0;
      int o=0;
      int _count=datalen;
      // InputStream.read may return fewer bytes than asked, so reading repeats until datalen bytes
      // have arrived; a stream that ends first raises EOFException.
      while(_count>0){
          o=in.read(bindata,n,_count);
          if (o < 0) {
              throw new EOFException();
          }
          n=n+o;
          _count -=o;
       }
    }
    /**
     * Compares only the command heads, never the bytes.
     */
    public boolean equal(BinfileCommand aBinfileCommand)
    {
        if (!super.equals(aBinfileCommand)) return false;
        return true;
    }
    public byte[] getBindata(){
        return bindata;
    }
    public String getString() {
        return "bindata";
    }

    public void free() {
        if (bindata!=null) bindata=null;
    }
}
