/*
 * Shows an undecorated frame holding logo.gif, centred on the screen, with an animated progress
 * component as its glass pane. prepareSplash must run before startSplash or stopSplash, because
 * both use the frame, which is null until prepareSplash creates it. The progress component is a
 * single static instance that is started with the window and stopped before it is disposed.
 */
package com.callebex.npclient.startfast;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * 构建StartNp的启动窗口
 * 
 */
public class WindowSplash {
    /**
     * 启动UI窗口
     */
    private static JFrame windowSplash =  null;
    private static InfiniteProgressComp comp = new InfiniteProgressComp("正在启动...", 9, 0.7f, 15.0f);
    /**
     * 启动生成窗口
     * @param observer 获取图片尺寸时使用的观察者
     */
    public static void prepareSplash(JFrame observer) {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        windowSplash = new JFrame();
        windowSplash.setUndecorated(true);
        // As the glass pane, the component is painted over the logo label.
        windowSplash.setGlassPane(comp);
        InputStream input = WindowSplash.class.getResourceAsStream("logo.gif");
         
        try {
            Image image = ImageIO.read(input);
            JLabel label = new JLabel();
            label.setIcon(new ImageIcon(image));
            windowSplash.add(label, BorderLayout.CENTER);
            Dimension scmSize = toolkit.getScreenSize();
            int imgWidth = image.getWidth(observer);
            int imgHeight = image.getHeight(observer);
            // Example: on a 1920x1080 screen, a 400x300 image puts the frame at 760,390.
            windowSplash.setLocation(scmSize.width/2 - imgWidth/2, scmSize.height/2 - imgHeight/2);
            windowSplash.setSize(imgWidth, imgHeight);
        } catch (IOException e) {
            // On a read failure, the frame is left without its logo or size.
            e.printStackTrace();
        } 
    }

    public static void startSplash() {
        // pack resizes the frame to its content's preferred size, here the logo label's size.
        windowSplash.pack();
        windowSplash.setVisible(true);
        comp.start();
        windowSplash.toFront();
    }

    public static void stopSplash() {
        // The animation is stopped before the frame it paints on is disposed.
        comp.stop();
        windowSplash.dispose();
    }
}
