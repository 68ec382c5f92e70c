/*
 * Shows a small centered "starting, please wait" window while a background thread loads a login
 * class by name and calls its startRun method through reflection. main first creates NpclientParam
 * and stores the command-line arguments in DefaultNPParam, then builds the frame. The constructor
 * reads npcofig.txt into DefaultNPParam before it builds any window content. As a result, the
 * login code started at the end of the constructor sees those settings. startdlg gives other code
 * a static handle on the window.
 */
package com.callebex.npclient;

import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.system.NpclientParam;
import com.callebex.npclient.system.SystemexitThread;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * 启动窗口，显示启动提示并在后台启动登录
 *
 */
public class Startnpclient extends JFrame {



    /**
     * Assigned in the constructor to the window being built; it stays null until the first
     * Startnpclient exists.
     */
    public static JFrame startdlg = null;


    /**
     * The order matters: NpclientParam and argv are set up before the constructor runs, so
     * loadConfig and the login thread it starts run after them.
     */
    public static void main(String args[]) {
        new NpclientParam();
        DefaultNPParam.argv = args;
        JFrame frame = new Startnpclient();
        frame.pack();
        frame.setVisible(true);
    }

    public Startnpclient() throws HeadlessException {
        super("Starter");
        startdlg = this;
        // Config is read before SplashStarter is started at the end of this constructor, so values
        // such as the login window title are already in DefaultNPParam when login begins.
        loadConfig();

        Font serif18 = new Font("宋体", Font.PLAIN, 18);
        JLabel lbtitle = null;

        Container cnt = this.getContentPane();
        cnt.setLayout(new BorderLayout());

        StringBuffer sbtitle = new StringBuffer();
        sbtitle.append("正在启动,请稍候...");

        lbtitle = new JLabel(sbtitle.toString());
        lbtitle.setFont(serif18);

        cnt.add(lbtitle,BorderLayout.CENTER);

        Font serif12 = new Font("宋体", Font.PLAIN, 12);
        // pack() in main sizes the frame from this 280x120 preferred size.
        cnt.setPreferredSize(new Dimension(280, 120));

        Toolkit tk = this.getToolkit();
        Dimension dm = tk.getScreenSize();
        Dimension fdm = cnt.getPreferredSize();
        // Centers on the content size, not counting frame borders. On a 1920x1080 screen the
        // window goes to ((1920-280)/2, (1080-120)/2) = (820, 480).
        this.setLocation((int) ((dm.getWidth() - fdm.getWidth()) / 2), (int) ((dm.getHeight() - fdm.getHeight()) / 2));
        // Closing the window only disposes it; it does not end the JVM or stop the login thread.
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Started from inside the constructor, which is before main has called pack and
        // setVisible.
        new SplashStarter().start();
    }

    class SplashStarter extends Thread {
        public void run() {
            // 先注册一个关于退出系统的钩子
            Runtime.getRuntime().addShutdownHook(new SystemexitThread());
            String loginclassname = "com.callebex.npclient.system.LoginDialogForSplash";

            try {
                // The 100 ms pause lets main's pack and setVisible usually run before login
                // loading begins; nothing else synchronizes the two threads.
                Thread.sleep(100);
                Class logincls = Class.forName(loginclassname);
                Method m = logincls.getMethod("startRun", new Class[]{});
                m.invoke(new String[]{}, new String[]{});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads npcofig.txt from the classpath next to this class. The format is a marker line
     * followed by its value on the next line, and a marker only needs to start the line. If the
     * resource is missing, nothing changes. A title marker on the last line stores null. Flags are
     * only ever set to true when the value is exactly "true" (so "<useldaplogin>" then "true"
     * enables LDAP login); any other value leaves the default unchanged.
     */
    private void loadConfig() {
        BufferedReader bdr = null;
        InputStream is = null;
        try {
            is = Startnpclient.class.getResourceAsStream(
                    "npcofig.txt");
            if (is != null) {
                bdr = new BufferedReader(new InputStreamReader(is));
                String s = "";
                // s starts as "" only so that the loop is entered; the loop ends when readLine
                // returns null at end of file.
                while (s != null) {
                    s = bdr.readLine();
                    // The value line is consumed here with its own readLine, so it is never tested
                    // as a marker itself.
                    if(s!=null&&s.startsWith(("<loginwintitle>"))){
                        DefaultNPParam.loginwintitle = bdr.readLine();
                    }else if(s!=null&&s.startsWith(("<mainwintitle>"))){
                        DefaultNPParam.mainwintitle = bdr.readLine();

                    }else if(s!=null&&s.startsWith(("<useopcodelogin>"))){
                        String indamic	= bdr.readLine();
                        if(indamic!=null&&indamic.equals("true")){
                            DefaultNPParam.useopcodelogin = true;
                            System.out.println("!!!!!!!!!!!!!!!!!DefaultNPParam.useopcodelogin=true;");
                        }else{
                            System.out.println("!!!!!!!!!!!!!!!!!DefaultNPParam.useopcodelogin=false");

                        }
                    }else if(s!=null&&s.startsWith(("<usedynamicPassword>"))){
                        String indamic	= bdr.readLine();
                        if(indamic!=null&&indamic.equals("true")){
                            DefaultNPParam.usedynamicPassword = true;
                        }
                    }
                    else if(s!=null&&s.startsWith(("<useldaplogin>"))){
                        String indamic	= bdr.readLine();
                        if(indamic!=null&&indamic.equals("true")){
                            DefaultNPParam.useldaplogin = true;
                        }
                    }
                    else if(s!=null&&s.startsWith(("<rootname>"))){
                        DefaultNPParam.rootname	= bdr.readLine();
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the stream beneath it, so closing both is harmless; a
            // failed close of the stream is ignored.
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
}
