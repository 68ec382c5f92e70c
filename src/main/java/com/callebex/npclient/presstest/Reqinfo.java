/*
 * Holds one press-test request step: its sequence, command, flags, a general parameter and the
 * ClientRequest to send.
 */
package com.callebex.npclient.presstest;

import com.callebex.np.communicate.ClientRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class Reqinfo {
    public String seq;
    public String command;
    public boolean disabled = false;
    public boolean headflag = false;
    public boolean tailflag = false;
    public String param1; //参数1，通用参数
    public ClientRequest req = null;

    /**
     * Copies the scalar fields and gives this step its own ClientRequest object instead of sharing
     * the source's reference.
     */
    public void copy(Reqinfo srcreq) {
        seq = srcreq.seq;
        command = srcreq.command;
        disabled = srcreq.disabled;
        headflag = srcreq.headflag;
        tailflag = srcreq.tailflag;
        param1 = srcreq.param1;
        req  = cloneRequest(srcreq.req); //复制交易
    }


    /**
     * Writes the request to a byte buffer and reads it into a new ClientRequest; any exception,
     * including a null source, is printed and returns null.
     */
    private ClientRequest cloneRequest(ClientRequest srcreq) {
        try {
            //通过序列化再反序列化复制请求
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            srcreq.writeData(baos);
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            ClientRequest req = new ClientRequest();
            req.readData(bais);
            return req;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows only seq and command, for example Reqinfo[3,login].
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Reqinfo[").append(seq).append(",").append(command);
        sb.append("]");
        return sb.toString();
    }
}
