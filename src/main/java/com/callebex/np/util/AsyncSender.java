/*
 * Runs a server request as a background job. The first reply supplies a job id, then
 * npserver:queryasync polls the job every delay milliseconds, and each in-progress message is
 * appended to the progress dialog. The last reply that is not still processing is kept in
 * response; a first reply not starting with "+OK" is kept without polling. Errors are logged and
 * shown in an error dialog, leaving response null, and the progress dialog is closed in finally.
 */
package com.callebex.np.util;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CDefaultProgress;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.npclient.system.Clientframe;

import org.apache.log4j.Category;

/**
 * 异步发送请求的线程块,检查服务器状态.
 * 发送请求,查询服务器处理情况,生成响应数据
 */
public class AsyncSender implements Runnable {
    ClientRequest request;
    ServerResponse response = null;
    long delay;
    CDefaultProgress progress;
    Category logger = Category.getInstance(this.getClass());

    public AsyncSender(ClientRequest req, long delaymillis, CDefaultProgress prog) {
        this.request = req;
        this.delay = delaymillis;
        progress = prog;
    }

    @Override
    public void run() {
        try {
            String jobid=null;
            ServerResponse resp = this.sendRequest(request);
            if (!resp.getCommand().startsWith("+OK")) {
                response =resp;
                return;
            }
            // A successful reply carries the job id in its second command, a ParamCommand.
            ParamCommand pcmd = (ParamCommand) resp.commandAt(1);
            jobid= pcmd.getValue("jobid");
            // 循环检查服务器状态,主动关闭进度框
            while (true) {
                // Sleeping before each poll means the first status check comes one delay after
                // submission.
                Thread.sleep(delay);
                ClientRequest greq = new ClientRequest("npserver:queryasync");
                greq.putContextvalue("jobid",jobid);                //传入jobid
                ParamCommand gpcmd = new ParamCommand();
                greq.addCommand(gpcmd);
                gpcmd.addParam("jobid", jobid);
                logger.info("准备发送npserver:queryasync,jobid="+jobid);
                resp = sendRequest(greq);
                // "+OK:ASYNCPROCESSING" means the job is still running; any other reply, success
                // or error, ends polling and becomes the result.
                if (!resp.getCommand().startsWith("+OK:ASYNCPROCESSING")) {
                    break;
                }
                pcmd = (ParamCommand) resp.commandAt(1);
                logger.info("npserver:queryasync,jobid="+jobid+",返回=+OK:ASYNCPROCESSING");
                this.progress.appendMessage(pcmd.getValue("message"));
            }
            this.response = resp;
            logger.info("npserver:queryasync,jobid="+jobid+",返回="+resp.getCommand());
            progress.close();
        } catch (Exception ex) {
            logger.error("error",ex);
            CMessageDialog.errorMessage(Clientframe.getClientframe(),"错误",ex.getMessage());
        } finally {
            progress.close(); //防止程序抛出错误,关不了进度框
            progress = null;
        }
    }

    private ServerResponse sendRequest(ClientRequest request) throws Exception {
        return SendHelper.sendRequest(request);
    }



}
