/*
 * Sends a large request and fetches its large response in chunks. run serializes the request
 * through a Deflater into a temporary file. uploadFile sends that file in 100 KB pieces that share
 * a server-assigned job id. downloadResponse polls until the job is done, pulls the compressed
 * response piece by piece into another temporary file, then inflates and deserializes it. The
 * result is stored in response; failures are logged and shown in an error dialog, leaving response
 * null.
 */
package com.callebex.np.util;

import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CDefaultProgress;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.npclient.system.Clientframe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.log4j.Category;

/**
 * 大客户端传输
 */
public class AsyncSenderLarge implements Runnable {

    ClientRequest request;
    ServerResponse response = null;
    long delay;
    CDefaultProgress progress;
    Category logger = Category.getInstance(this.getClass());


    public AsyncSenderLarge (ClientRequest req, long delaymillis, CDefaultProgress prog) {
        this.request = req;
        this.delay = delaymillis;
        progress = prog;
    }

    @Override
    public void run() {
        try {
            progress.appendMessage("正在准备数据....");
            File tempfile = File.createTempFile("asyncup", ".dat");
            FileOutputStream fos =null;
            DeflaterOutputStream dfos = null;
            try {
                fos =new FileOutputStream(tempfile);
                dfos = new DeflaterOutputStream(fos);
                // The request is compressed as it is written, so the uploaded bytes are the
                // deflated form of the serialized request.
                request.writeData(dfos);
                // finish writes the remaining compressed data and the deflate trailer before the
                // streams are closed.
                dfos.finish();
            } finally {
                if (dfos!=null) {
                    dfos.close();
                }
                if (fos!=null) {
                    fos.close();
                }
            }

            String jobid;
            // uploadFile deletes the temporary upload file in its finally, after sending or on
            // failure.
            jobid =this.uploadFile(tempfile);

            //下载响应
            ServerResponse resp = this.downloadResponse(jobid);
            this.response = resp;
            progress.close();
        } catch (Exception ex) {
            logger.error("error", ex);
            CMessageDialog.errorMessage(Clientframe.getClientframe(), "错误", ex.getMessage());
        } finally {
            progress.close(); //防止程序抛出错误,关不了进度框
        }
    }

    /**
     * 下载服务器端生成的响应文件.生成本地临时文件然后读出并反序列化
     * @param jobid String
     * @throws Exception
     * @return ServerResponse
     */
    private ServerResponse downloadResponse(String jobid) throws Exception {
        ServerResponse resp = null;
        File tempfile = File.createTempFile("asyncdown", ".tmp");
        FileOutputStream fos =null;
        try {
            //循环检查服务器上请求处理的状态
            fos = new FileOutputStream(tempfile);
            // Polls with startpos 0 until the job leaves the processing state; the sleep follows
            // only an in-progress reply, so the first check is immediate.
            while (true) {
                ClientRequest greq = new ClientRequest("npserver:downloadrespfile");
                greq.putContextvalue("jobid", jobid);
                ParamCommand gpcmd = new ParamCommand();
                greq.addCommand(gpcmd);
                gpcmd.addParam("jobid", jobid);
                gpcmd.addParam("startpos", "0");
                resp = SendHelper.sendRequest(greq);
                if (resp.getCommand().startsWith("+OK:ASYNCPROCESSING")) {
                    ParamCommand pcmd = (ParamCommand) resp.commandAt(1);
                    this.progress.appendMessage(pcmd.getValue("message"));
                    Thread.sleep(delay);
                } else {
                    break;
                }
            }

            //获取ok的响应
            while (true) {
                // Any reply without "+OK" aborts, with the reply text as the exception message.
                if (!resp.getCommand().startsWith("+OK")) {
                    throw new Exception(resp.getCommand());
                }
                ParamCommand pcmd = (ParamCommand) resp.commandAt(1);
                // Each chunk reply gives startpos, length and finished in its second command; the
                // bytes themselves are in the third.
                int startpos = Integer.parseInt(pcmd.getValue("startpos"));
                int readbytes = Integer.parseInt(pcmd.getValue("length"));
                boolean finished = "1".equals(pcmd.getValue("finished"));
                // Chunks are appended in arrival order; startpos is used only to compute the next
                // request, e.g. startpos 0 with length 65536 asks next for 65536.
                if (readbytes>0) {
                    byte[] buf = ((BinfileCommand)resp.commandAt(2)).getBindata();
                    fos.write(buf);
                }
                if (finished){
                    break;
                }
                int nextpos = startpos+readbytes;
                //显示进度
                this.progress.appendMessage("已接收"+StringUtil.long2string(nextpos));
                //发送获取下一批数据的请求
                ClientRequest greq = new ClientRequest("npserver:downloadrespfile");
                greq.putContextvalue("jobid", jobid);
                ParamCommand gpcmd = new ParamCommand();
                greq.addCommand(gpcmd);
                gpcmd.addParam("jobid", jobid);
                gpcmd.addParam("startpos",nextpos+"");
                resp = SendHelper.sendRequest(greq);
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        // The file stream is already closed here, so every chunk is on disk before inflation
        // begins.
        resp = new ServerResponse();
        FileInputStream fis=null;
        InflaterInputStream iis =null;
        try {
            fis=new FileInputStream(tempfile);
            iis = new InflaterInputStream(fis);
            resp.readData(iis);
        } finally {
            if (iis!=null) {
                iis.close();
            }

            if (fis!=null) {
                fis.close();
            }
        }
        tempfile.delete();
        return resp;
    }

    /**
     * 上传文件，返回生成的jobid
     * @throws Exception
     * @return String
     * @param tempfile File
     */
    private String uploadFile(File tempfile) throws Exception{
        //上传
        String jobid="";
        FileInputStream fis = null;
        // Each chunk is at most 102400 bytes; a 256000-byte file goes as 102400, 102400 and 51200,
        // with finished set to 1 only on the third.
        byte[] buf =new byte[100*1024];
        try {
            fis = new FileInputStream(tempfile);
            int filelen = (int)tempfile.length();
            int pos=0;
            // An empty file sends nothing, and the empty job id is returned.
            while(filelen>0) {
                int reads=fis.read(buf);
                //发送一个请求
                ClientRequest creq =new ClientRequest(request.getCommand());
                // The first chunk carries an empty job id; each later chunk carries the id the
                // server returned for the previous one, tying the pieces to one job.
                creq.putContextvalue("jobid",jobid);
                creq.putContextvalue("largeflag", "1");

                ParamCommand pcmd1 =new ParamCommand();
                creq.addCommand(pcmd1);
                pcmd1.addParam("jobid", jobid);
                pcmd1.addParam("startpos", String.valueOf(pos));
                pcmd1.addParam("length",String.valueOf(reads));
                pos=pos+reads;
                filelen =filelen-reads;
                progress.appendMessage("已发送"+StringUtil.long2string(pos));
                // filelen is reduced before this test, so only the last chunk reports finished=1.
                pcmd1.addParam("finished",filelen==0?"1":"0");
                creq.addCommand(new BinfileCommand(buf,0,reads));
                ServerResponse resp =SendHelper.sendRequest(creq);
                if (!resp.getCommand().startsWith("+OK"))  {
                    throw new Exception(resp.getCommand());
                }
                ParamCommand pcmd=(ParamCommand)resp.commandAt(1);
                jobid=pcmd.getValue("jobid");
            }
        } finally {
            if (fis!=null) {
               fis.close();
            }
            tempfile.delete();
        }
        return jobid;
    }
}
