/*
 * Exit step that starts a fresh copy of the client in a new JVM process. It takes the running
 * JVM's java launcher and class path, and puts the conf directory and the launcher jars in front
 * of that path. It picks a maximum heap from the JVM's bitness, then runs the start class with the
 * first saved program argument, if there is one. The new process is not waited on, and a failed
 * start is only logged.
 */
package com.callebex.npclient.system;

import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.download.LauncherManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * 系统关闭处理：重新启动客户端进程
 *
 */
public class ExitRestartProcForSplash implements SystemexitProcessIF {

    Category log = Category.getInstance(ExitRestartProcForSplash.class);

    public ExitRestartProcForSplash() {

    }

    public void process() {
        this.restartApp();
    }

    void restartApp() {
        Properties props = System.getProperties();

        // Path to the java launcher of the JVM running now, so the restart uses the same Java
        // installation.
        String jvm = props.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

        String cpath = props.getProperty("java.class.path");

        File currdir = new File(".");
        String strdir = currdir.getAbsolutePath();
        log.debug("strdir=" + strdir);

        File conf_dir = new File(currdir, "conf");

        String confstrdir = conf_dir.getAbsolutePath();
        log.debug("confdir=" + confstrdir);

        //重新设置下classpath
        cpath = confstrdir + File.pathSeparator + cpath;

        // Each launcher jar is prepended, so the last one enumerated ends up first on the class
        // path, ahead of conf and the old path. If no jar name contains the bichart library name,
        // a default jar for it is prepended the same way.
        boolean bbichart = false;
        Enumeration en = LauncherManager.getInst().getLaunchjars().elements();
        while (en.hasMoreElements()) {
            String launchfile = (String) en.nextElement();
            cpath = "lib" + File.separator + launchfile + File.pathSeparator + cpath;
            if (launchfile.indexOf("npbichart") >= 0) {
                bbichart = true;
            }
        }
        if (!bbichart) {
            String launchfile = "npbichart-2.3.1.jar";
            cpath = "lib" + File.separator + launchfile + File.pathSeparator + cpath;
        }

        // This quoted command line is only written to the log. The process is started from the
        // separate argument list built below.
        String xmx = getXmx();
        String common = "\"" + jvm + "\" -Xms64M -Xmx" + xmx + " -Dfile.encoding=GBK -verbose:gc " +
                " --add-exports java.desktop/sun.swing=ALL-UNNAMED --add-exports java.desktop/sun.print=ALL-UNNAMED " +
                " -Dsun.java2d.d3d=false -Dsun.java2d.dpiaware=false " +
                "-cp \"" + cpath + "\" com.callebex.npclient.Startnpclient";
        if (DefaultNPParam.argv != null && DefaultNPParam.argv.length > 0) {
            common += "  " + DefaultNPParam.argv[0];
        }
        log.info(common);

        // Each argument is a separate element, so exec passes paths containing spaces intact. The
        // order matters: JVM options must come before the main class, and the program argument
        // must come after it.
        ArrayList lis = new ArrayList();
        lis.add(jvm);
        lis.add("-Xms64M");
        lis.add("-Xmx"+xmx);
        lis.add("-Dfile.encoding=GBK");
        lis.add("-Dsun.java2d.d3d=false");
        lis.add("-Dsun.java2d.dpiaware=false");
        lis.add("--add-exports");
        lis.add("java.desktop/sun.swing=ALL-UNNAMED");
        lis.add("--add-exports");
        lis.add("java.desktop/sun.print=ALL-UNNAMED");
        lis.add("-verbose:gc");
        lis.add("-cp");
        lis.add(cpath);
        lis.add("com.callebex.npclient.Startnpclient");
        if (DefaultNPParam.argv != null && DefaultNPParam.argv.length > 0) {
            lis.add(DefaultNPParam.argv[0]);
        }
        Runtime rt = Runtime.getRuntime();
        try {
            String[] exeargs = new String[lis.size()];
            lis.toArray(exeargs);
            // The child runs in the current directory, so the relative lib entries on its class
            // path resolve as they did for this process.
            rt.exec(exeargs, null, new File(strdir));
        } catch (Exception ex) {
            log.error("error", ex);
        }
    }

    /**
     * Returns 10240M when sun.arch.data.model is "64", and 1024M otherwise, including when the
     * property is absent.
     */
    public static String getXmx(){
        String xmx = "1024M";
        String sysBit=System.getProperty("sun.arch.data.model");
        if("64".equals(sysBit)){
            xmx = "10240M";
            System.out.println("restart 64bit java");
        }
        return xmx;
    }

}
