/*
 * Sends one ClientRequest to a server as an HTTP POST with a deflate-compressed body, then reads
 * back a compressed ServerResponse and records how the exchange ended. run drives submitRequest
 * and maps its outcome to respStatus (PROCESSING when the first reply command is the string
 * "+OK:PROCESSING", FINISHED otherwise, EXCEPTION on any error), then signals the pool in every
 * case. Static counters are shared by all workers and track requests, responses, bytes and
 * in-flight sends. A static colon-separated queue of message ids is filled by addWantdeletemsgid
 * and drained into the next client-side request as the "todeletemsgid" context value. setSendseq
 * must be called before run for a "sendseqid" to be attached.
 */
package com.callebex.np.client.connectpool;

import com.callebex.np.auth.RunopManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.CommandBase;
import com.callebex.np.communicate.InflatInputStreamWrapper;
import com.callebex.np.communicate.InputStreamWrapper;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.StringUtil;
import com.callebex.npclient.httpclient.HttpclientUtils;
import com.callebex.npclient.presstest.ScriptRecorder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.log4j.Category;

/**
 * 发送请求的工作线程
 */
public class Sendworker implements Runnable {
    Category logger =Category.getInstance(Sendworker.class);

    /** 服务器地址 */
    String url;
    /** 需要发送的请求 */
    ClientRequest request;
    /** 发送完毕后的返回 */
    ServerResponse svrresp = null;
    /** 如果抛出异常,保存异常 */
    Exception svrexception = null;

    /**
     * Told through doSign after every run, whether it succeeded, returned PROCESSING or failed.
     */
    RemoteConnectpool connectpool = null;

    /**
     * Only appears in log and error text; the prefix constructor leaves it at 0 unless setId is
     * called.
     */
    int workerId=0;
    
    /**
     * A successful run moves INIT, CONNECTING, SENDREADING, then FINISHED or PROCESSING; any
     * failure ends in EXCEPTION.
     */
    public enum SendworkerStatus{INIT,CONNECTING,SENDREADING,FINISHED,PROCESSING,EXCEPTION};
    SendworkerStatus respStatus=SendworkerStatus.INIT;

    /**
     * True only while run is inside submitRequest, so a pool can tell a busy worker from an idle
     * one.
     */
    boolean sending = false;

    int connecttimeout = 30000;
    int readtimeout = 30000;
    /**
     * submitRequest overwrites this with describeRequest's result, so a value given to the
     * constructor or setPrefix survives only when the first command is not a StringCommand.
     */
    String prefix = "";
    
    /**
     * Shared by every worker; concurrentcount rises at the start of each send and falls in its
     * finally block, so it counts sends in flight.
     */
    private static AtomicLong reqcount = new AtomicLong();
    private static AtomicLong respcount = new AtomicLong();
    private static AtomicLong respsize = new AtomicLong();
    private static AtomicLong concurrentcount = new AtomicLong();
    private static AtomicLong respinflatesize = new AtomicLong();
    /**
     * Holds ids joined by ":"; touched only by the two static synchronized methods below, which
     * lock the class.
     */
    private static StringBuffer deletedMsgids = new StringBuffer();
    /**
     * Shared sequence supplied by the caller; when null, submitRequest attaches no sendseqid and
     * sends an empty one.
     */
    private AtomicInteger sendseq;
    /**是否发送删除的msgid*/
    private boolean sendToDeleteMsgid=true;
    
    /**
     * 构造
     * 
     * @param id
     * @param strurl
     * @param clientrequest
     * @param rmtconpool
     */
    public Sendworker(int id, String strurl, ClientRequest clientrequest,
                      RemoteConnectpool rmtconpool) {
        workerId= id;
        url = strurl;
        request = clientrequest;
        connectpool = rmtconpool;
    }

    /**
     * 构造
     * 
     * @param prefix
     *            前缀
     * @param strurl
     * @param clientrequest
     * @param rmtconpool
     */
    public Sendworker(String prefix, String strurl, ClientRequest clientrequest,
                      RemoteConnectpool rmtconpool) {
        this.prefix = prefix;
        url = strurl;
        request = clientrequest;
        connectpool = rmtconpool;
    }

    public ServerResponse getSvrresp() {
        return svrresp;
    }

    @Override
    public void run() {
        try {
            respStatus=SendworkerStatus.INIT;
            sending = true;
            svrresp = submitRequest(url, request);
            sending = false;
            // submitRequest already sets PROCESSING itself; this check also makes run return
            // early, skipping the FINISHED assignment.
            if (svrresp.getCommandcount() > 0
                && svrresp.commandAt(0) instanceof StringCommand
                && svrresp.getCommand().equals("+OK:PROCESSING")) {
                logger.debug("workerid="+this.workerId+" ,recv +OK:PROCESSING,msgid="+this.currentMsgid);
                respStatus=SendworkerStatus.PROCESSING;
                return;
            }
            respStatus=SendworkerStatus.FINISHED;
            logger.debug("workerid="+this.workerId+" ,FINISHED,msgid="+this.currentMsgid);
        } catch (Exception e) {
            logger.error("send error:" + request.getCommand()+",msgid="+this.currentMsgid, e);
            sending = false;
            respStatus = SendworkerStatus.EXCEPTION;
            this.svrexception = e;
        } finally {
            // The finally block also runs after the early PROCESSING return, so sending is cleared
            // and doSign reached on every path.
            sending = false;
            if(connectpool!=null){
                connectpool.doSign();
            }
        }
    }

    /**
     * getAndAdd returns the value before incrementing; with the counter at 7 at 14:03:05.123 the
     * id is "7_14:03:05.123" and the counter becomes 8.
     */
    private String nextSendseqId(){
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        StringBuffer sbid=new StringBuffer();
        sbid.append(sendseq.getAndAdd(1)).append("_");
        sbid.append(sdf.format(new Date()));
        return sbid.toString();
    }
    
    /**
     * Gives the first command's text in quotes for log messages, falling back to the current
     * prefix when there is no StringCommand.
     */
    private String describeRequest(ClientRequest request) {
        if (request.getCommandcount() > 0
            && request.commandAt(0) instanceof StringCommand) {
            StringCommand cmd = (StringCommand) request.commandAt(0);
            return "request command=\"" + cmd.getString() + "\"";
        }
        return prefix;
    }

    /**
     * Both sizes accumulate over every submit this worker makes and are never reset.
     */
    int retrievedSize=0;
    int inflatSize=0;
    /**
     * Set from the request's "msgid" context value at each submit; addWantdeletemsgid queues
     * whatever the last submit stored.
     */
    private String currentMsgid;
    public int getRetrievedSize() {
        return retrievedSize;
    }

    public int getInflatSize() {
        return inflatSize;
    }

    public Exception getSvrexception() {
        return svrexception;
    }

    public SendworkerStatus getRespStatus() {
        return respStatus;
    }

    public boolean isSending() {
        return sending;
    }

    public String getMsgid() {
        return request.getContextvalue("msgid");
    }

    public int getConnecttimeout() {
        return connecttimeout;
    }

    public void setConnecttimeout(int timeout) {
        connecttimeout = timeout;
    }

    public String getStrurl() {
        return url;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setId(int id) {
        workerId= id;
    }

    public static long getRespcount() {
        return respcount.get();
    }

    public static long getRespsize() {
        return respsize.get();
    }

    public static long getRespinflatesize() {
        return respinflatesize.get();
    }

    /**
     * With the queue empty, "a" gives "a"; a later "b" gives "a:b".
     */
    private static synchronized void recordDeletedMsgid(String msgid) {
        if(deletedMsgids.length()>0) deletedMsgids.append(":");
        deletedMsgids.append(msgid);
        Category.getInstance(Sendworker.class).debug("add msgid="+msgid+",sbdeletedmsgid="+deletedMsgids.toString());
    }

    /**
     * Reading and clearing under the same class lock means an id recorded concurrently lands
     * either in this result or in the next drain, never lost between the two.
     */
    private static synchronized String drainDeletedMsgids() {
        String str=deletedMsgids.toString();
        deletedMsgids.delete(0, deletedMsgids.length());
        return str;
    }
    public static long getReqcount() {
        return reqcount.get();
    }

    public int getReadtimeout() {
        return readtimeout;
    }

    public void setReadtimeout(int readtimeout) {
        this.readtimeout = readtimeout;
    }

    public static long getConcurrentcount() {
        return concurrentcount.get();
    }

	  enum ConnState{INITED,CONNECTED,DISCONNECTED};

    public AtomicInteger getSendseq() {
        return sendseq;
    }
    public void setSendseq(AtomicInteger sendseq) {
        this.sendseq = sendseq;
    }
    /**
     * Does nothing before the first submit or when the request had no msgid.
     */
    public void addWantdeletemsgid() {
        if(this.currentMsgid!=null&& currentMsgid.length()>0 ) recordDeletedMsgid(this.currentMsgid);
    }
    public int getId() {
        return workerId;
    }
    public boolean isSendtodeletemsgid() {
        return sendToDeleteMsgid;
    }
    public void setSendtodeletemsgid(boolean sendtodeletemsgid) {
        this.sendToDeleteMsgid = sendtodeletemsgid;
    }
    /**
     * HTTP status of the last response; stays 0 before any response and is set to -400 when an
     * SSLException is caught.
     */
    private int lastHttpCode=0;
    /**
     * 向服务器发送请求
     * 
     * @param url
     *            服务器地址
     * @param request
     *            请求
     * @return 服务器返回
     * @throws Exception
     */
    private ServerResponse submitRequest(String url, ClientRequest request)
                                                                           throws Exception {
        int i=0;
        String sendseqid="";
        // The id goes into the request context (part of the serialized body) and also into the
        // HTTP parameters further down.
        if(this.sendseq!=null){
            sendseqid=this.nextSendseqId();
            request.putContextvalue("sendseqid", sendseqid);
        }
        StringBuffer sb=new StringBuffer();
        this.currentMsgid=request.getContextvalue("msgid");
        sb.append("sendseqid=").append(sendseqid).append(",msgid=").append(currentMsgid).append(",url="+url);
        if (request.getCommandcount()>0){
                CommandBase cmd = request.commandAt(0);
                if (cmd instanceof StringCommand){
                    sb.append(" 命令:"+((StringCommand)cmd).getString());
                }
                if(cmd instanceof StringCommand && ((StringCommand)cmd).getString().startsWith("删除缓存"))
                {
                    i=2;
                }
            }
        // Only the client side attaches pending deletions; on the server the request is left
        // without this value.
        if(DefaultNPParam.runonserver==false){
            // The queue is drained only when sendToDeleteMsgid is on. A worker with it off sends an
            // empty value and leaves the queued ids for other workers.
            String todeletemsgid="";
            if(this.sendToDeleteMsgid) todeletemsgid=Sendworker.drainDeletedMsgids();
            logger.debug("workerid="+this.getId()+",todeletemsgid="+todeletemsgid);
            request.putContextvalue("todeletemsgid",todeletemsgid);
        }
        RunopManager.infoMessage(sb.toString());
        
        Sendworker inatancevalue = null;
        // A malformed URL throws here, before the try block, so the counters and concurrentcount
        // are left untouched.
        URL serverOneUrl = new URL(url);
        
        DeflaterOutputStream dos=null;
        
        InputStreamWrapper dis=null;
        prefix=this.describeRequest(request);
        ConnState connState=ConnState.INITED;
        HttpResponse social=null;
        try {
            reqcount.incrementAndGet();
            concurrentcount.incrementAndGet();

            this.respStatus=SendworkerStatus.CONNECTING;
            logger.debug("respstatus =CONNECTING ");
            // The whole request is compressed in memory; finish writes the deflater's trailing
            // data, without which toByteArray would return a truncated stream.
            ByteArrayOutputStream dat = new ByteArrayOutputStream();
            dos = new DeflaterOutputStream(dat);
            
            request.writeData(dos);
            dos.finish();
           dat.flush();
           byte[] bdata=dat.toByteArray();
            dos.close();
            dos = null;
            ContentType cttype =ContentType.APPLICATION_OCTET_STREAM;
           HttpEntity reqentity=new ByteArrayEntity(bdata, cttype);
           
           new HttpPost(url).setEntity(reqentity);
            
            HashMap<String,String> httpparam = new HashMap<String,String>();
            
            httpparam.put("sendseqid",sendseqid);
           logger.info("开始connect "+url);
           social = HttpclientUtils.httpPost(url, httpparam, reqentity);
           lastHttpCode = social.getStatusLine().getStatusCode();
           // A non-200 status is turned into an exception so the generic catch below can log it
           // and, for HTML replies, capture the page.
           if( lastHttpCode!=200)throw new Exception("返回HTTP状态"+lastHttpCode+","+social.getStatusLine().getReasonPhrase());
           HttpEntity myentity= social.getEntity();  
           
           this.respStatus=SendworkerStatus.SENDREADING;
           connState=ConnState.CONNECTED;
            
            // The outer wrapper counts compressed bytes off the wire and the inflating wrapper
            // counts decompressed bytes, feeding respsize and respinflatesize.
            dis=new InputStreamWrapper(myentity.getContent());
            InflatInputStreamWrapper infinalDis=new InflatInputStreamWrapper(dis);

            ServerResponse ret = new ServerResponse();
            ret.readData(infinalDis);

            // Any successfully parsed reply marks the client online and stamps the receive time in
            // shared parameters.
            DefaultNPParam.lastrecvsvrresptime=System.currentTimeMillis();
            DefaultNPParam.online=true;
            this.retrievedSize+=dis.getTotalreadedsize();
            this.inflatSize+=infinalDis.getTotalreadedsize();
            
            respcount.incrementAndGet();
            respsize.addAndGet(dis.getTotalreadedsize());
            respinflatesize.addAndGet(infinalDis.getTotalreadedsize());
            this.inflatSize+=infinalDis.getTotalreadedsize();
            String respmessage="接收请求成功,共收到"+StringUtil.bytes2string(dis.getTotalreadedsize())+",解压后"+StringUtil.bytes2string(infinalDis.getTotalreadedsize());
            infinalDis.close();
            infinalDis=null;

            RunopManager.infoMessage(respmessage);
            String failMsgid="";
            // A PROCESSING reply returns here, so only final replies reach ScriptRecorder.
            if(ret.getCommandcount()>0&&ret.commandAt(0) instanceof StringCommand &&"+OK:PROCESSING".equals(ret.getCommand())){
                this.respStatus=SendworkerStatus.PROCESSING;
                logger.debug("respstatus="+this.respStatus+",msgid="+this.currentMsgid);
                return ret;
            }else{
                
                this.respStatus=SendworkerStatus.FINISHED;
                logger.debug("respstatus="+this.respStatus+",msgid="+this.currentMsgid);
            }
            ScriptRecorder.getInstance().addRequestresp(request, ret);
           return ret;
        } catch (SSLException sslException) {
            lastHttpCode=-400;
            RunopManager.errorMessage("workerid="+workerId+" "+prefix
                    + ",接收数据出错,url=" + url + ":"
                    + sslException.getMessage());
            throw new Exception("workerid="+workerId+":" + sslException.getMessage() + ":" + url);
        } catch (Exception e) {
            this.respStatus=SendworkerStatus.EXCEPTION;
            logger.error("异常:workerid="+this.workerId+this.prefix+" submitRequest " + url + ":" + e.getMessage(), e);
            // When the server answered with an HTML page, its body is read so the page text
            // appears in the logged error and rethrown message.
            if (social!=null) {
                Header header=social.getFirstHeader("Content-Type");
                if (header!=null&&header.getValue().startsWith("text/html")) {
                    ByteArrayOutputStream bouts = new ByteArrayOutputStream();
                    header=social.getFirstHeader("Content-Length");
                    // A missing or non-numeric Content-Length (a null header also lands in the
                    // catch) leaves -1, so the loop reads nothing.
                    int icontentlength = -1;
                    try{
                        icontentlength=Integer.parseInt(header.getValue());
                     }catch(Exception e2){
                         
                     }
                    
                    InputStream mydis = social.getEntity().getContent();
                    byte[] bbuffer = new byte[1024];
                    int inumreaded=0;
                    // Stops when the declared length is used up or the stream ends; for
                    // Content-Length 1500, reads of 1024 and then 476 bytes bring it to 0.
                    while ((icontentlength > 0) && ((inumreaded = mydis.read(bbuffer)) > 0)) {
                        icontentlength -= inumreaded;
                        bouts.write(bbuffer, 0, inumreaded);
                    }
                    mydis.close();
                    mydis = null;
                    String errorcontent = new String(bouts.toByteArray(), "utf-8");
                    
                    logger.error("workerid="+this.workerId+this.prefix+","+url + " error:\n" + errorcontent);
                    RunopManager.errorMessage("workerid="+workerId+this.prefix
                            + ",接收数据出错,url=" + url + ":"
                            + e.getMessage() + errorcontent);
                    throw new Exception("workerid="+workerId+",接收数据出错,url=" + url + ":\n"
                            + e.getMessage() + "\n" + errorcontent);
                }
            }

            RunopManager.errorMessage("workerid="+workerId+" "+prefix+",接收数据出错,url=" + url + ":" + e.getMessage());

            throw new Exception("workerid="+workerId+":" + e.getMessage() + ":" + url);

        } finally {
            // Pairs with the increment at the top of the try so the in-flight count drops on
            // success, PROCESSING and every exception.
            concurrentcount.decrementAndGet();
            // 关闭此次连接
            if (dis!=null) {
                try {
                    this.retrievedSize+=dis.getTotalreadedsize();
                    
                    dis.close();
                   
                } catch (IOException ex) {
                 // just going to ignore any exception
                }
            }
        }
    }

    public int getLasthttpresponsecode() {
        
        return lastHttpCode;
    }

    @Override
    public String toString() {
        return "Sendworker [id="+this.workerId+", sendseq=" + sendseq + "]";
    }
}
