/*
 * Load-tests concurrent downloads through Unifiledownloader: the constructor registers three test
 * files and creates the output directory, and starttest launches threadcount threads that each
 * download their file repeatcount times. All threads share nextSequence, a lock-guarded counter
 * that gives each download its own numbered output file. main sets DefaultNPParam debug and server
 * settings and sends a ping request before starting the test.
 */
package com.callebex.p2p.task;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.p2p.Unifiledownloader;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Category;

public class TestmultiDownload {

    Category logger = Category.getInstance(TestmultiDownload.class);
    Vector<FileURI> fileuris = new Vector<FileURI>();
    int threadcount = 8;
    int repeatcount = 2;
    File outdir = new File("testout");
    int sequence = 0;
    
    ReentrantLock lock = new ReentrantLock();
    public TestmultiDownload() {
        addTestFiles();
        outdir.mkdirs();
    }

    void addTestFiles() {
        Object info = null;
        
        FileURI f = FileURI.createRecordfile("10021", "2102——中国海军骑鲸蹈海.flv");
        fileuris.add(f);
        f = FileURI.createNplibjar("pubsrv_c-4.3.20.jar");
        fileuris.add(f);
        
        f = FileURI.createRecordfile("10000", "public_html.zip");
        fileuris.add(f);
    }

    public void starttest()
    {
        int i=0;
        // Files are dealt round robin: with 8 threads and 3 files the threads get files 0, 1, 2,
        // 0, 1, 2, 0, 1.
        for(int c=0;c<threadcount;c++)
        {
            new FileDownloadThread(fileuris.get(i++)).start();
            if(i>(fileuris.size()-1))
                i=0;
        }
    }

    /**
     * Returns the value before incrementing it, under the lock, so numbers start at 0 and no two
     * threads get the same one.
     */
    int nextSequence()
    {
        lock.lock();
        try
        {
            return sequence++;
        }finally
        {
            lock.unlock();
        }
    }
    
    class FileDownloadThread extends Thread {

        FileURI fileuri;

        public FileDownloadThread(FileURI fileuri) {
            this.fileuri = fileuri;
        }

        public void run() {
            for (int i = 0; i < repeatcount; i++) {
                // Each pass writes a fresh file such as testout/5.dat.
                File tmpf = new File(outdir,nextSequence()+".dat");
                Unifiledownloader downloader = new Unifiledownloader(fileuri, tmpf);
                try {
                    logger.debug("begin download " + fileuri.toString());
                    int result = downloader.downloadfile();
                    logger.debug("downloaded " + fileuri.toString());
                    // A nonzero result ends the JVM for all threads; exceptions are only printed
                    // and the loop continues.
                    if (result != 0) {
                        System.exit(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    downloader.close();
                }
            }
        }
    }

    public static void main(String[] args) {
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        DefaultNPParam.debugdbsid = "data";
        DefaultNPParam.debugdbip = "203.0.113.1";

        DefaultNPParam.debugdbusrname = "dbuser";
        DefaultNPParam.debugdbpasswd = "dbpassword";

        DefaultNPParam.prodcontext = "npserver";

        // A failed ping is only printed; the test still runs.
        ClientRequest r = new ClientRequest("ping");
        try {
            SendHelper.sendRequest(r);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TestmultiDownload td = new TestmultiDownload();
        td.starttest();
    }

}
