/*
 * After a download finishes, resolves the given file URI to a local file and, when run, either
 * shows that file selected in Windows Explorer or opens it with the system's associated program.
 * Explorer is used when the name ends in one of the listed runnable extensions, so those files are
 * revealed rather than launched.
 */
package com.callebex.np.gui.ste;

import com.callebex.efiles.browser.AfterdownloadAction;
import com.callebex.p2p.task.FileURI;
import com.callebex.p2p.task.FileuriManagerClient;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Category;

public class AfterdownloadOpenAction extends AfterdownloadAction {
    String fileuri;
    File file;

    Category log = Category.getInstance(AfterdownloadOpenAction.class);

    public AfterdownloadOpenAction(String fileuri) {
        this.fileuri = fileuri;
        try {
            FileURI uri = FileURI.parse(fileuri);
            // If parsing or lookup throws, the error is only logged and file stays null. openFile
            // then hits a NullPointerException on file.getName(), which its RuntimeException
            // handler logs.
            file = FileuriManagerClient.getInstance().fileuri2file(uri);
        } catch (Exception e) {
            log.error("Error", e);
        }
    }

    @Override
    public void run() {
        super.run();
        // The base action's run completes before the file is opened.
        openFile(file);
    }

    static void openFile(File file) {
        try {
            if (isExecutable(file.getName())) {
                // 如果是可执行的文件则在资源管理器中定位文件
                String[] args =
                        new String[]{"explorer", "/select,\"" + file.getAbsolutePath() + "\""};
                // The explorer argument "/select,\"path\"" opens a window with the file
                // highlighted instead of executing it.
                Runtime.getRuntime().exec(args);
            } else {
                // 通过系统关联的程序打开
                Desktop.getDesktop().open(file);
            }
        } catch (IOException e) {
        	Category.getInstance("AfterdownloadOpenAction").error("err", e);
        } catch (RuntimeException e) {
        	Category.getInstance("AfterdownloadOpenAction").error("err", e);
        }
    }

    private static boolean isExecutable(String filename) {
        String[] exts = {".exe", ".cmd", ".bat", ".jar", ".com", ".msi", ".msp", ".scr", ".pif",
                ".vbs", ".vbe", ".js", ".jse", ".wsf", ".wsh", ".ws", ".wsc", ".sct", ".ps1", ".psm1",
                ".hta", ".cpl", ".msc", ".reg", ".lnk", ".jnlp", ".url", ".scf", ".inf", ".chm",
                ".application", ".appref-ms", ".gadget"};
        // Lower-casing makes the match case-insensitive, so "SETUP.EXE" matches ".exe".
        filename = filename.toLowerCase();
        for (int i = 0; i < exts.length; i++) {
            if (filename.endsWith(exts[i]))
                return true;
        }

        return false;
    }
    
    /**
     * 测试入口
     */
    public static void main(String[] args){
    	File file = new File("D:\\Documents\\Pictures\\6 副本.jpg");
    	AfterdownloadOpenAction.openFile(file);
    	try {
			// Unlike openFile, this launches the file itself through "cmd /c".
			String[] arg = new String[]{"cmd", "/c", file.getAbsolutePath()};
			Runtime.getRuntime().exec(arg);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

}
