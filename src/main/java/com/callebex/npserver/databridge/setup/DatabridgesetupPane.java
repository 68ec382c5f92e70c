/*
 * Builds the Swing editor for one data bridge model: a toolbar on top, a tree of the bridge on the
 * left, and a right panel that the tree fills through placeSetupcomp. The bridge being edited is
 * held in the databridge field, and the file it was loaded from or last saved to is held in
 * databridgeFile. New, open and import replace or extend the bridge and then rebind the tree.
 * Check and save first call the tree's confirm and stop on a nonzero result, and the test goes
 * through save. Bridges are written as one Gson line in a .model file, single logic transforms are
 * exported to and imported from .ltran files the same way, and F9 saves and F8 tests from anywhere
 * in the window.
 */
package com.callebex.npserver.databridge.setup;

import com.google.gson.Gson;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npserver.databridge.executor.DatabridgeExecutor;
import com.callebex.npserver.databridge.prog.DatabridgeAutogenDlg;
import com.callebex.npserver.databridge.setup.menutreenodes.Ltranbackwardnode;
import com.callebex.npserver.databridge.setup.menutreenodes.Ltrannode;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranbackwardwrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

/**
 * <pre>
 *   DatabridgesetupPane
 *      BorderLayout.NORTH toolbarPane<JPanel>
 *      BorderLayout:CENTER LeftPane,RightPane
 * </pre>
 */
public class DatabridgesetupPane extends JPanel {
    /**
     * Holds whichever editor component placeSetupcomp placed last; its BorderLayout keeps that
     * single component in CENTER.
     */
    private JPanel contentPanel;

    private Menutree menuTree;
    /**
     * Null until a bridge is created or opened; save, check, test and Java generation return early
     * while it is null.
     */
    private Databridgewrap databridge;

    Category logger = org.apache.log4j.Category.getInstance(DatabridgesetupPane.class);
    private JSplitPane splitPane;
    /**
     * Receives saved() after each save whose write completed; it may be null, and then no one is
     * notified.
     */
    DatabridgesetupIF setupif;
    public DatabridgesetupPane() {

        setLayout(new BorderLayout());

        //-------------  north -----------------------//
        add(createToolbar(), BorderLayout.NORTH);


        // Removing the split pane's own F8 binding lets F8 fall through to the window-level test
        // shortcut set in bindShortcuts.
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        disableTestKey(splitPane);
        add(splitPane, BorderLayout.CENTER);
        menuTree = new Menutree();
        menuTree.setParentpane(this);
        javax.swing.JScrollPane jScrollPane = new JScrollPane(menuTree);
        jScrollPane.setPreferredSize(new Dimension(400, 500));
        splitPane.setLeftComponent(jScrollPane);

        contentPanel = new JPanel();
        splitPane.setRightComponent(contentPanel);
        contentPanel.setLayout(new BorderLayout());
        // Setting the minimum size as well as the preferred size keeps the split divider from
        // shrinking the editor area below 600 by 500 pixels.
        contentPanel.setPreferredSize(new Dimension(600, 500));
        contentPanel.setMinimumSize(new Dimension(600, 500));
        splitPane.setDividerLocation(300);

        bindShortcuts();
    }

    /**
     * Replaces the right-hand editor. The panel is already showing when this runs, so validate is
     * needed to lay out the new child, and repaint clears what the old one drew.
     */
    public void placeSetupcomp(JComponent comp) {
        contentPanel.removeAll();
        contentPanel.add(comp, BorderLayout.CENTER);
        contentPanel.invalidate();
        contentPanel.validate();
        contentPanel.repaint();
    }

    /**
     * Each action only forwards to one method of this pane. The split button's main action exports
     * the selected transform, and its menu entry imports one.
     */
    JPanel createToolbar() {
        JPanel res = new JPanel();
        res.setLayout(new FlowLayout(FlowLayout.LEADING));

        res.add(new JideButton(new AbstractAction("新增数据桥") {
            public void actionPerformed(ActionEvent e) {
                addDatabridge();
            }
        }));

        res.add(new JideButton(new AbstractAction("打开数据桥") {
            public void actionPerformed(ActionEvent e) {
                openDatabridge();
            }
        }));

        res.add(new JideButton(new AbstractAction("检查数据桥") {
            public void actionPerformed(ActionEvent e) {
                checkDatabridge();
            }
        }));

        res.add(new JideButton(new AbstractAction("保存数据桥 F9") {
            public void actionPerformed(ActionEvent e) {
                saveDatabridge();
            }
        }));

        res.add(new JideButton(new AbstractAction("数据测试 F8") {
            public void actionPerformed(ActionEvent e) {
                runTest();
            }
        }));

        JideSplitButton jideSplitButton;
        jideSplitButton = new JideSplitButton(new AbstractAction("导出逻辑转换") {
            public void actionPerformed(ActionEvent e) {
                exportLtran();
            }
        });
        res.add(jideSplitButton);
        jideSplitButton.add(new AbstractAction("导入逻辑转换") {
            public void actionPerformed(ActionEvent e) {
                importLtran();
            }
        });

        res.add(new JideButton(new AbstractAction("生成JAVA") {
            public void actionPerformed(ActionEvent e) {
                generateJava();
            }
        }));


        return res;
    }

    protected void importLtran() {
        //-----------  选择一种库文件 [isopen]-----------------------//
        if (fileChooser == null) {
            fileChooser = new JFileChooser(new File("."));
            fileChooser.setFileFilter(new Ltranfilefilter());
        }
        // One chooser is shared by open, save, import and export, so it keeps the last directory
        // used. The dialog type is set on every call because save and export switch it to
        // SAVE_DIALOG.
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);

        JFileChooser chooser = fileChooser;
        if (chooser.showDialog(this, "导入") != JFileChooser.APPROVE_OPTION)
            return;

        File file = chooser.getSelectedFile();

        //-----------    导入 --------------------------//
        BufferedReader reader = null;
        try {

            reader = new BufferedReader(new FileReader(file));

            // Only the first line is read, which matches exportLtran writing the whole transform
            // as a single Gson line with println.
            String gstring = reader.readLine();
            if (gstring == null || gstring.length() == 0)
                throw new Exception("非法转换导出文件");

            Gson gson = new Gson();
            // The text is parsed as a plain transform first, only to read direction. For direction
            // 1 it is parsed again as Ltranbackwardwrap, so the added object has the backward
            // type; any other value adds the plain parse.
            Ltranwrap simpleltranwap = gson.fromJson(gstring, Ltranwrap.class);
            if (simpleltranwap.direction == 1) {
                Ltranbackwardwrap backwardwrap = gson.fromJson(gstring, Ltranbackwardwrap.class);
                databridge.ltrans.add(backwardwrap);
            } else {
                databridge.ltrans.add(simpleltranwap);
            }

            // Rebinding rebuilds the tree so that the appended transform appears in it.
            bindDatabridge(databridge);

        } catch (Exception e) {
            // An empty first line or unparsable JSON ends here in an error dialog, and the bridge
            // is left as it was because nothing was added yet.
            CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());

        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {

            }
        }
    }


    /**
     * A cancelled dialog or an empty name leaves the current bridge and file untouched.
     */
    void addDatabridge() {
        String name = JOptionPane.showInputDialog((Frame) null, "新数据桥名称", "");
        if (name == null || name.length() == 0)
            return;

        // Clearing the file makes the next save ask for a location instead of overwriting the file
        // of the previously opened bridge.
        databridgeFile = null;
        databridge = new Databridgewrap();
        databridge.databridgename = name;
        databridge.srcds = new Datasourcewrap();
        databridge.srcds.dsname = "主连接";

        databridge.srclogictable = new Logictablewrap();

        // A new bridge starts with one unnamed transform of relatetype 0, and its target data
        // source gets the same default name as the source side.
        Ltranwrap ltranwrap = new Ltranwrap();
        ltranwrap.ltranname = "未命名转换";
        ltranwrap.relatetype = 0;
        databridge.ltrans.add(ltranwrap);
        initTargetDs(ltranwrap);

        menuTree.bind(databridge);
    }

    private void initTargetDs(Ltranwrap ltranwrap) {

        ltranwrap.targetds = new Datasourcewrap();
        ltranwrap.targetds.dsname = "主连接";
    }


    /**
     * Only rebinds the tree; the bridge passed in does not replace the databridge field.
     */
    public void bindDatabridge(Databridgewrap databridge) {
        menuTree.bind(databridge);
    }

    JFileChooser fileChooser = null;
    private File databridgeFile;

    void openDatabridge() {
        //-----------  选择一种库文件 [isopen]-----------------------//
        if (fileChooser == null) {
            fileChooser = new JFileChooser(new File("."));
            fileChooser.setFileFilter(new DatabridgefileFilter());
        }
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);

        JFileChooser chooser = fileChooser;
        if (chooser.showDialog(this, "打开") != JFileChooser.APPROVE_OPTION)
            return;

        File file = chooser.getSelectedFile();
        //-----------    读入对象结构 --------------------------//
        try {
            // If create throws, neither databridge nor databridgeFile changes, and the tree keeps
            // showing the previous bridge.
            databridge = Databridgewrap.create(file);

            menuTree.bind(databridge);
            // Recording the file makes later saves overwrite it without a dialog.
            databridgeFile = file;
        } catch (Exception e) {
            logger.error("error", e);
            CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());
        }


    }

    void saveDatabridge() {
        if (this.databridge == null)
            return;

        // A nonzero result from the tree's confirm cancels the save before anything is written.
        int ret = menuTree.confirm();
        if (ret != 0)
            return;
        // An empty bridge name blocks saving, because the name is used for the suggested file
        // name.
        if (this.databridge.databridgename.length() == 0) {
            CMessageDialog.errorMessage((Frame) null, "错误", "输入数据桥名");
            return;
        }
        File file = null;
        if (databridgeFile != null) {
            file = databridgeFile;
        } else {
            //----------- 定义文件名 -----------------------//
            if (fileChooser == null) {
                fileChooser = new JFileChooser(new File("."));
                fileChooser.setFileFilter(new DatabridgefileFilter());
            }
            fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);

            // The suggested file is the bridge name plus .model, for example orders.model for a
            // bridge named orders.
            fileChooser.setSelectedFile(new File(this.databridge.databridgename + ".model"));
            JFileChooser chooser = fileChooser;
            if (chooser.showDialog(this, "保存") != JFileChooser.APPROVE_OPTION)
                return;
            file = chooser.getSelectedFile();
            // Because the check is on the lower-cased name, orders.MODEL is kept as typed, while a
            // plain orders becomes orders.model in the same folder.
            if (!file.getName().toLowerCase().endsWith(".model")) {
                file = new File(file.getParentFile(), file.getName() + ".model");
            }
            // The file is remembered before the write, so every later save goes to it without
            // asking.
            databridgeFile = file;
        }
        //----------- 保存文件结构 -----------------------//
        PrintWriter writer = null;

        try {
            // The cursor is restored in finally, so a failed write still clears the wait cursor.
            setWaitcursor();
            writer = new PrintWriter(new FileWriter(file));

            String gstring = databridge.toGson();
            writer.println(gstring);


        } catch (Exception e) {
            logger.error("error", e);
            CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());
            // Returning here skips setupif.saved and menuTree.onSaved, so they are called only
            // after the whole write succeeded.
            return;
        } finally {

            if (writer != null) {
                writer.flush();
                writer.close();
            }
            setDefaultcursor();
        }
        if (setupif != null)
            setupif.saved();

        menuTree.onSaved();


    }

    /**
     * Returns 0 when the executor's check passes with an empty error message, and -1 otherwise. A
     * nonempty message is rethrown as an exception so that both kinds of failure show the same
     * error dialog.
     */
    int checkDatabridge() {

        if (this.databridge == null)
            return -1;

        int ret = menuTree.confirm();
        if (ret != 0)
            return -1;

        DatabridgeExecutor checker = new DatabridgeExecutor();

        checker.setDatabridgewrap(databridge);
        try {
            checker.check();
            String errormessage = checker.getErrormessage();
            if (errormessage.length() > 0) {
                throw new Exception(errormessage);
            }
            return 0;
        } catch (Exception e) {
            CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());
            return -1;
        }


    }

    /**
     * Saves first. If that save is cancelled or fails, the test still runs on the bridge held in
     * memory.
     */
    void runTest() {
        // 先confirm
        menuTree.confirm();
        saveDatabridge();

        if (this.databridge == null)
            return;

        // A bridge without source tables is not tested, because DatabridgetestCaller reads the
        // first source table without checking.
        if (this.databridge.srclogictable.dbtables.size() == 0)
            return;

        Dbtablewrap dbtablewrap = databridge.srclogictable.dbtables.get(0);


        // Any exception from the server call or the dialogs ends in an error dialog, and the
        // cursor is reset in finally.
        DatabridgetestCaller tester = new DatabridgetestCaller();
        try {

            setWaitcursor();

            tester.testDatabridge(databridge);
        } catch (Exception e) {
            logger.error("Error", e);
            CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());
            return;
        } finally {
            setDefaultcursor();
        }


    }

    /**
     * Opens the Java generation dialog for the current bridge, and does nothing while no bridge is
     * loaded.
     */
    void generateJava() {
        if (this.databridge == null)
            return;

        DatabridgeAutogenDlg autogenDlg = new DatabridgeAutogenDlg(null, "生成java", this.databridge);
        autogenDlg.pack();
        autogenDlg.setVisible(true);

    }


    /**
     * The WHEN_IN_FOCUSED_WINDOW map makes F9 and F8 work whichever child of the window has focus,
     * as long as this pane is inside that window.
     */
    void bindShortcuts() {

        InputMap inputmap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        final KeyStroke savestroke =
                KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, false);
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(savestroke, "save");
        getActionMap().put("save", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                saveDatabridge();
            }
        });

        final KeyStroke teststroke =
                KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, false);
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(teststroke, "test");
        getActionMap().put("test", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                runTest();
            }
        });
    }

    /**
     * Walks up the parent chain to the first Clientframe and sets its wait cursor. Outside such a
     * frame, for example in main's plain JFrame, it does nothing.
     */
    public void setWaitcursor() {
        Component parent = this;
        while (true) {
            parent = parent.getParent();
            if (parent == null)
                break;
            if (parent instanceof Clientframe) {
                ((Clientframe) parent).setWaitcursor();
                return;
            }
        }
    }

    /**
     * Undoes setWaitcursor by walking to the same nearest Clientframe.
     */
    public void setDefaultcursor() {
        Component parent = this;
        while (true) {
            parent = parent.getParent();
            if (parent == null)
                break;
            if (parent instanceof Clientframe) {
                ((Clientframe) parent).setDefaultcursor();
                return;
            }
        }
    }

    /**
     * Standalone launcher. It sets debug connection values in DefaultNPParam, where the later host
     * and user assignments replace the earlier ones. It then shows the pane in a plain JFrame,
     * prompts for a bridge file and runs a test query through RemotesqlHelper.
     */
    public static void main(String[] args) {
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;


        DefaultNPParam.debugdbsid = "orcl";
        DefaultNPParam.debugdbip = "203.0.113.10";
        DefaultNPParam.debugdbusrname = "demo_user";
        DefaultNPParam.debugdbpasswd = "<password>";
        DefaultNPParam.prodcontext = "npserver";



        DefaultNPParam.debugdbip = "203.0.113.11";

        DefaultNPParam.debugdbusrname = "demo_db";
        DefaultNPParam.debugdbpasswd = "<password>";


        JFrame frame = new JFrame();

        final DatabridgesetupPane datasourcesetupPane = new DatabridgesetupPane();
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        Container container = frame.getContentPane();
        container.setLayout(new BorderLayout());
        container.add(datasourcesetupPane, BorderLayout.CENTER);
        frame.setPreferredSize(new Dimension(1024, 800));
        frame.pack();
        frame.setVisible(true);

        datasourcesetupPane.openDatabridge();

        try {
            RemotesqlHelper remotesqlhelper = new RemotesqlHelper();
            remotesqlhelper.doSelect("select 1 from dual", 0, 1);
        }catch(Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Like openDatabridge, this records the file only after it loads, so a failed load keeps the
     * previous save target.
     */
    public void openFile(File file) {
        //-----------    读入对象结构 --------------------------//
        try {
            databridge = Databridgewrap.create(file);

            menuTree.bind(databridge);
            databridgeFile = file;
        } catch (Exception e) {
            logger.error("error", e);
            CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());
        }

    }

    public DatabridgesetupIF getSetupif() {
        return setupif;
    }

    public void setSetupif(DatabridgesetupIF setupif) {
        this.setupif = setupif;
    }

    /**
     * Exports the transform behind the selected tree node. Only Ltrannode and Ltranbackwardnode
     * selections are accepted, and any other node gives an error.
     */
    protected void exportLtran() {
        //找出当前选中的ltran
        TreePath treePath = menuTree.getSelectionPath();
        if (treePath == null)
            return;
        Object obj = treePath.getLastPathComponent();
        if (obj == null)
            return;

        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) treePath.getLastPathComponent();
        Ltranwrap exportwrap = null;
        if (selectedNode instanceof Ltrannode) {
            Ltrannode ltrannode = (Ltrannode) selectedNode;
            exportwrap = ltrannode.getLtranwrap();
        } else if (selectedNode instanceof Ltranbackwardnode) {
            Ltranbackwardnode backwardnode = (Ltranbackwardnode) selectedNode;
            exportwrap = backwardnode.getLtranbackward();

        } else {
            CMessageDialog.errorMessage((Frame) null, "错误", "先在左边选中逻辑转换结点");
            return;
        }
        //-----------导出到单独文件------------------------//

        Gson gson = new Gson();
        // Gson's default output has no line breaks, so println writes exactly the one line that
        // importLtran reads back.
        String gstring = gson.toJson(exportwrap);
        //-----------  选择一种库文件 [isopen]-----------------------//
        if (fileChooser == null) {
            fileChooser = new JFileChooser(new File("."));
            fileChooser.setFileFilter(new Ltranfilefilter());
        }
        fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);

        // For a transform named load, the chooser suggests load.ltran in its current directory. An
        // empty name keeps whatever file was selected before.
        if (exportwrap.ltranname.length() > 0) {
            File defaultfile = new File(fileChooser.getCurrentDirectory(), exportwrap.ltranname + ".ltran");
            fileChooser.setSelectedFile(defaultfile);
        }


        JFileChooser chooser = fileChooser;
        if (chooser.showDialog(this, "导出") != JFileChooser.APPROVE_OPTION)
            return;

        File file = chooser.getSelectedFile();
        String filename = file.getName();
        // As in saveDatabridge, a name without the suffix, such as load, becomes load.ltran in the
        // same folder.
        if (!filename.toLowerCase().endsWith(".ltran")) {
            file = new File(file.getParentFile(), filename + ".ltran");
        }

        //----------- 保存文件结构 -----------------------//
        PrintWriter writer = null;

        try {
            writer = new PrintWriter(new FileWriter(file));
            writer.println(gstring);

        } catch (Exception e) {
            CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());

        } finally {

            if (writer != null) {
                writer.close();
            }
        }


    }

    /**
     * An action name with no action behind it, put in the given component's ancestor map,
     * overrides that component's own F8 binding. The key then passes on instead of being consumed.
     */
    void disableTestKey(JComponent jComponent) {
        final KeyStroke teststroke =
                KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, false);
        jComponent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(teststroke, "nothing");
    }

}
