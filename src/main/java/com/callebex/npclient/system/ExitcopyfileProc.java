/*
 * Exit step that runs the file copies queued during the session. Callers register a source, a
 * target and a delete flag through the static addCopyfile. process first runs DirHelper's exit
 * cleanup, then copies each queued task in the order it was added. A source is deleted only when
 * its own copy finished.
 */
package com.callebex.npclient.system;

import com.callebex.np.filedb.CurrentdirHelper;
import com.callebex.np.filedb.DirHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 退出时拷贝文件
 */
public class ExitcopyfileProc implements SystemexitProcessIF {

    Category log = Category.getInstance(ExitcopyfileProc.class);

    public ExitcopyfileProc() {
        //ensure initialize DirHelper
        DirHelper dd = new DirHelper();
        CurrentdirHelper cd = new CurrentdirHelper();
    }

    /**
     * The tasks are read from the shared static queue, so every instance processes the same list.
     */
    public void process() {
        DirHelper.clearFileonexit();
        Enumeration enu = copyTasks.elements();
        while (enu.hasMoreElements()) {
            CopyTask ct = (CopyTask) enu.nextElement();
            log.debug("exit copy file " + ct.source.getAbsolutePath() + " to " + ct.target.getAbsolutePath());
            copyFile(ct.source, ct.target, ct.deleteSource);
        }
    }

    /**
     * Copies in 100 KB chunks and creates any missing parent folders of the target. A failure
     * while opening, creating folders or writing leaves copied false, so the source is kept,
     * though a partial target file may remain.
     */
    void copyFile(File src, File dst, boolean deleteSrc) {
        byte[] buf = new byte[1024 * 100];
        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean copied = false;
        try {
            fis = new FileInputStream(src);
            dst.getParentFile().mkdirs();
            fos = new FileOutputStream(dst);
            int rcount = 0;
            while ((rcount = fis.read(buf)) > 0) {
                fos.write(buf, 0, rcount);
            }
            copied = true;
        } catch (Exception ex) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();  
                }
            }if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();  
                }
            }
        }
        // 仅在拷贝成功后删除源文件
        if (deleteSrc && copied) {
            src.delete();
        }
    }

    /**
     * Static and never cleared, so a task added twice is copied twice. Vector's synchronized add
     * lets tasks be queued from any thread.
     */
    static Vector copyTasks = new Vector();

    /**
     * Only queues the task; nothing is copied until process runs.
     */
    public static void addCopyfile(File srcfile, File targetfile, boolean deletesrc) {
        CopyTask ct = new CopyTask();
        ct.source = srcfile;
        ct.target = targetfile;
        ct.deleteSource = deletesrc;
        copyTasks.add(ct);
    }

    static class CopyTask {

        File source;
        File target;
        boolean deleteSource = false;
    }
}
