/*
 * Runs a server request as a background job without a progress dialog. It submits the request,
 * reads the job id, then polls npserver:queryasync every delay milliseconds, passing each
 * in-progress message to an optional IAsyncmsg callback. The final non-processing reply, or a
 * first reply without "+OK", is stored in response. Another thread can call waitFinish to block
 * until run ends. run signals through the finished flag and lock in finally, so the wait also ends
 * after errors, which are logged and shown in an error dialog.
 */
package com.callebex.np.util;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.npclient.system.Clientframe;

import org.apache.log4j.Category;

/**
 * 异步发送请求的线程块,检查服务器状态.没有进度条，借助于IAsyncmsg回调对话框
 * 发送请求,查询服务器处理情况,生成响应数据
 */
public class AsyncSenderslient implements Runnable {
    ClientRequest request;
    ServerResponse response = null;
    long delay;
    IAsyncmsg msgif;
    /**
     * Set once in run's finally; waitFinish loops on it while holding lock.
     */
    boolean finished =false;
    Object lock =new Object();
    Category logger = Category.getInstance(this.getClass());

    public AsyncSenderslient (ClientRequest req, long delaymillis, IAsyncmsg msgif) {
        this.request = req;
        this.delay = delaymillis;
        this.msgif=msgif;
    }

    @Override
    public void run() {
        try {
            ServerResponse resp =this.sendRequest(request);
            if (!resp.getCommand().startsWith("+OK")) {
                this.response = resp;
                return;
            }
            ParamCommand pcmd =(ParamCommand)(resp.commandAt(1));
            String jobid  =pcmd.getValue("jobid");
            //循环检查服务器状态
            while (true) {
                Thread.sleep(delay);
                ClientRequest greq = new ClientRequest("npserver:queryasync");
                greq.putContextvalue("jobid",jobid);                //传入jobid
                ParamCommand gpcmd = new ParamCommand();
                greq.addCommand(gpcmd);
                gpcmd.addParam("jobid",jobid);
                logger.info("准备发送npserver:queryasync,jobid="+jobid);
                resp = sendRequest(greq);
                // Only "+OK:ASYNCPROCESSING" keeps polling; any other reply becomes the result.
                if (!resp.getCommand().startsWith("+OK:ASYNCPROCESSING")) {
                    break;
                }
                pcmd = (ParamCommand)resp.commandAt(1);
                logger.info("npserver:queryasync,jobid="+jobid+",返回=+OK:ASYNCPROCESSING");
                // msgif may be null, in which case progress messages are dropped.
                if (this.msgif!=null){
                    msgif.appendMessage(pcmd.getValue("message"));
                }
            }
            this.response =resp;
            logger.info("npserver:queryasync,jobid="+jobid+",返回="+resp.getCommand());
        }
        catch(Exception ex) {
            logger.error("error",ex);
            CMessageDialog.errorMessage(Clientframe.getClientframe(),"错误",ex.getMessage());
        }
        finally {
            // Set before notifying, so a woken waiter finds its loop condition satisfied.
            this.finished=true;
            synchronized(lock){
                lock.notifyAll();
            }

        }
    }

    private ServerResponse sendRequest(ClientRequest request) throws Exception{
        return SendHelper.sendRequest(request);
    }

    public void waitFinish(){
        synchronized(lock){
          while(!this.finished){
              try{
                  // The timed wait rechecks finished every 100 ms, so it returns even if the
                  // notification came before waiting began; an interrupt ends the wait early,
                  // possibly before run is done.
                  lock.wait(100);
              }catch(InterruptedException ex){
                  break;
              }
          }
        }
    }

}
