/*
 * Runs shutdown work when started. It first stops the UDP Sender and the DownloadService, then
 * clears DefaultNPParam.systemrunning, then runs each registered SystemexitProcessIF in the order
 * it was added. The process list is static and shared by every instance. Each constructor call
 * adds its own ExitcopyfileProc, so two instances register two.
 */
package com.callebex.npclient.system;

import com.callebex.efiles.browser.DownloadService;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.p2p.udp.Sender;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 系统退出对象
 */
public class SystemexitThread extends Thread {
    Category logger = Category.getInstance(SystemexitThread.class);

    public SystemexitThread() {
        addExitproc(new ExitcopyfileProc());
    }

    static Vector<SystemexitProcessIF> processes = new Vector<SystemexitProcessIF>();

    public void run() {
        logger.info("System exit,process clean....");
        //先关闭消息处理
        Sender.getInstance().shutDown();
        //先关闭下载器
        DownloadService.getInstance().shutDown();

        DefaultNPParam.systemrunning = false;

        //执行退出操作
        Enumeration e = processes.elements();
        while (e.hasMoreElements()) {
            SystemexitProcessIF proc = (SystemexitProcessIF) e.nextElement();
            proc.process();
        }
    }

    public static void addExitproc(SystemexitProcessIF proc) {
        processes.add(proc);
    }
}
