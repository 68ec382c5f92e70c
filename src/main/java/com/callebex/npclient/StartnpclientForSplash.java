/*
 * Launches the client without a window. Constructing an instance starts deleting old files under
 * logs in the background. start() creates NpclientParam, loads npcofig.txt into DefaultNPParam,
 * and then runs login on a thread whose context class loader is DefaultNPParam.classloader. The
 * same loader is recorded as lanucherclassloader and is used to load the login class. Log cleaning
 * and login run concurrently, and neither waits for the other.
 */
package com.callebex.npclient;

import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.system.NpclientParam;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.log4j.Category;

/**
 * 启动器：加载配置并启动客户端，同时清理过期的日志文件
 *
 */
public class StartnpclientForSplash {

    /**
     * Cleanup begins as soon as an instance exists, even if start is never called.
     */
    public StartnpclientForSplash() {
        // 启动一个线程清理过期的日志文件
        new Thread(() -> cleanLogs()).start();
    }

    /**
     * Same format and rules as Startnpclient.loadConfig: a marker line, then its value line.
     * Boolean flags only change to true, and a missing resource changes nothing. The resource is
     * looked up relative to Startnpclient's package.
     */
    void loadConfig() {
        BufferedReader bdr = null;
        InputStream is = null;
        try {
            is = Startnpclient.class.getResourceAsStream("npcofig.txt");
            if (is != null) {
                bdr = new BufferedReader(new InputStreamReader(is));
                String s = "";
                while (s != null) {
                    s = bdr.readLine();
                    if (s != null && s.startsWith(("<loginwintitle>"))) {
                        DefaultNPParam.loginwintitle = bdr.readLine();
                    } else if (s != null && s.startsWith(("<mainwintitle>"))) {
                        DefaultNPParam.mainwintitle = bdr.readLine();
                    } else if (s != null && s.startsWith(("<useopcodelogin>"))) {
                        String indamic = bdr.readLine();
                        if (indamic != null && indamic.equals("true")) {
                            DefaultNPParam.useopcodelogin = true;
                            System.out
                                    .println("!!!!!!!!!!!!!!!!!DefaultNPParam.useopcodelogin=true;");
                        } else {
                            System.out
                                    .println("!!!!!!!!!!!!!!!!!DefaultNPParam.useopcodelogin=false");
                        }
                    } else if (s != null && s.startsWith(("<usedynamicPassword>"))) {
                        String indamic = bdr.readLine();
                        if (indamic != null && indamic.equals("true")) {
                            DefaultNPParam.usedynamicPassword = true;

                        }
                    } else if (s != null && s.startsWith(("<useldaplogin>"))) {
                        String indamic = bdr.readLine();
                        if (indamic != null && indamic.equals("true")) {
                            DefaultNPParam.useldaplogin = true;
                        }
                    } else if (s != null && s.startsWith(("<rootname>"))) {
                        DefaultNPParam.rootname = bdr.readLine();
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                }
            }
            if (bdr != null) {
                try {
                    bdr.close();
                    bdr = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * DefaultNPParam.classloader is read only after NpclientParam and loadConfig have run.
     */
    public void start() {
        new NpclientParam();
        loadConfig();

        Thread th = new LaunchThread();
        // The context loader must be set before start(), because the thread may begin running
        // immediately afterwards.
        th.setContextClassLoader(DefaultNPParam.classloader);
        DefaultNPParam.lanucherclassloader = DefaultNPParam.classloader;
        th.start();
    }

    /**
     * Same as Startnpclient.SplashStarter, but loads the login class through the launcher's
     * class loader.
     */
    class LaunchThread extends Thread {
        public void run() {
            Runtime.getRuntime().addShutdownHook(new com.callebex.npclient.system.SystemexitThread());
            try {
                // The class is initialized through the given loader, and startRun is invoked as a
                // static method with no target and no arguments. A null loader makes Class.forName
                // use the bootstrap loader.
                Class.forName("com.callebex.npclient.system.LoginDialogForSplash", true, DefaultNPParam.classloader)
                        .getMethod("startRun").invoke(null);
            } catch (Exception e) {
                // Any failure is only printed; the client then has no login window and nothing
                // retries.
                e.printStackTrace();
            }
        }
    }

    // 日志文件最长保留时间（毫秒）
    long maxLogAge = 20 * 24 * 3600 * (1000L);

    /**
     * maxLogAge is 20*24*3600*1000 = 1,728,000,000 ms, which is 20 days.
     */
    void cleanLogs() {
        // The path is relative to the process's working directory, not to the install location.
        File logdir = new File("logs").getAbsoluteFile();
        Category logger = Category.getInstance(getClass());
        logger.info("开始清理客户端日志文件目录" + logdir.getAbsolutePath());
        File[] files = logdir.listFiles();
        // listFiles gives null when logs is missing, is not a directory, or cannot be read;
        // cleanup then does nothing.
        if(files==null)return ;
        Arrays.asList(files).forEach(file->{
            // Subdirectories are skipped, not searched.
            if(!file.isFile()){
                return;
            }
            // A file last changed 21 days ago is older than maxLogAge and gets deleted; one
            // exactly 20 days old is kept. The result of delete is ignored.
            if(System.currentTimeMillis()-file.lastModified()>maxLogAge){
                logger.info("清理日志文件"+file.getName());
                file.delete();
            }
        });

    }
}
