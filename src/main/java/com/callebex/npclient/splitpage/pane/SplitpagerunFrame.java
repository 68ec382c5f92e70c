/*
 * Runs a saved split page inside a frame. The constructor creates a new Pagedefine, switches its
 * component manager to run mode, and places a toolbar tied to that manager above the split pane.
 * load reads a page file into that same page, sizes the frame, lays out the pane, rebuilds the
 * toolbar and runs afterInit. Closing asks the manager first.
 */
package com.callebex.npclient.splitpage.pane;

import com.callebex.nfn.gui.uimanager.UIFaceManager;
import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.log4j.Category;

/**
 * 页面运行类
 */
public class SplitpagerunFrame extends JFrame {
    private  Pagedefine pageDefine;    //页面对象，控制载入页面
    private SplitablePane splitPane;   //分隔面板，读入页面配置时需要
    RunPanel runPanel = null;
    Category logger = Category.getInstance(SplitpagerunFrame.class);
    public SplitpagerunFrame() throws HeadlessException {
        super("页面运行");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        initUI();
    }

    void initUI() {

        // Run mode is set before any page is loaded, and load relies on the pageDefine and
        // splitPane created here.
        pageDefine = Pagedefine.newPage();
        splitPane = pageDefine.getSplitpane();
        splitPane.getCompmanager().setRunmode(true);

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        runPanel = new RunPanel();
        contentPane.add(runPanel, BorderLayout.CENTER);

    }

    /**
     * On any exception it logs and returns before the layout, toolbar rebuild, afterInit and title
     * steps. The reader is closed in finally either way, and close errors are ignored.
     */
    public void load(File f){
        BufferedReader reader = null;
        try{
            reader = new BufferedReader(new FileReader(f));
            SplitpageConfig.loadConfig(pageDefine,reader);
            Dimension dim = pageDefine.getPredefinesize();
            // Leaves room for the toolbar: a predefined size of 800x600 becomes 800x630.
            dim.height += 30; //工具条30高
            setSize(dim);
        }catch(Exception e){
          logger.error("error",e);
          return;
        }finally{
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
            }
        }
        // The pane is laid out again because loadConfig added new components, and the toolbar is
        // rebuilt after loadConfig has set the root command item.
        splitPane.invalidate();
        splitPane.validate();
        splitPane.repaint();
        splitPane.getCompmanager().recreateToolbar();
        splitPane.afterInit();// 执行动作
        this.setTitle(pageDefine.getPagetitle());
    }

    /**
     * The toolbar is registered with the manager here, before load calls recreateToolbar.
     */
    class RunPanel extends JPanel {
        RunPanel() {
            setLayout(new BorderLayout());
            DesignableToolbar toolbar = new DesignableToolbar(
                    splitPane.getCompmanager());
            splitPane.getCompmanager().
                    setDesignabletoolbar(toolbar);
            add(toolbar, BorderLayout.NORTH);
            add(splitPane, BorderLayout.CENTER);
        }
    }
    @Override
    protected void processWindowEvent(WindowEvent e){
      // A nonzero result from closeWindow swallows the event and keeps the frame open; zero lets
      // the default handling dispose it.
      if(e.getID() == WindowEvent.WINDOW_CLOSING){
          //closeWindow返回非0时不关闭窗口
          if(splitPane.getCompmanager().closeWindow() !=0) return;
      }
      super.processWindowEvent(e);
  }
    public static void main(String[] args) {
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        //测试时用
        DefaultNPParam.debugdbip = "203.0.113.37"   ;
        DefaultNPParam.debugdbpasswd = "PASSWORD_PLACEHOLDER";
        DefaultNPParam.debugdbsid = "orcl";
        DefaultNPParam.debugdbusrname = "testuser";

        // The UI face is installed before any frame component is created.
        UIFaceManager.installFace();

        SplitpagerunFrame frame = new SplitpagerunFrame();

        // pack runs first; a successful load then replaces the packed size with the page's size.
        frame.pack();
        frame.load(new File("分类管理.freepage"));
        frame.setVisible(true);
    }



}
