/*
 * Hosts the editing window for data bridge report models. Toolbar buttons and the F8/F9 keys load,
 * create, save, test-run and upload a model, while the Rptmenutree in the left pane shows the
 * model currently bound. All actions share the rptModel and currentFile fields, and bind() must
 * run after rptModel is replaced so the tree reflects the new model. Server operations build
 * ClientRequest messages, send them through SendHelper and treat a reply starting with "+OK" as
 * success. Two inner dialogs list the models stored on the server for download or deletion, and
 * collect the settings for generating a special report function from the current model.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.filedb.CurrentdirHelper;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.CUpperTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.download.MThreadDownloadhelper;
import com.callebex.npclient.pinyin.PinyinHelper;
import com.callebex.npserver.databridge.executor.DatabridgeRunContext;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.rptdatamodel.Databridgerptexector;
import com.callebex.npserver.databridge.rptdatamodel.RptcalccbIF;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npx.ste.ZxUploadHelper;
import com.callebex.npx.ste.Zxconfig;
import com.callebex.npx.ste.ZxzipWriter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;

import org.apache.log4j.Category;

/**
 * 数据桥报表提取定义主框架
 */
public class DatabridgeRptFrm extends COpframe {
    /**
     * Model being edited. It is null until a model is opened, created or downloaded, and doSave,
     * runReport and generateFunction return early while it is null.
     */
    DatabridgerptdatamodelWrap rptModel = null;

    Category log = Category.getInstance(DatabridgeRptFrm.class);

    /**
     * The window is built in full here, but no model is bound until one of the toolbar actions
     * assigns rptModel and calls bind().
     */
    public DatabridgeRptFrm() {
        initLayout();
    }

    JSplitPane splitPane = null;

    /**
     * disableF8Key is applied to the split pane before the window-level keys are registered, so
     * that F8 reaches the test action instead of being taken by the split pane.
     */
    void initLayout() {
        Container contentPane = this.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(createToolbar(), BorderLayout.NORTH);
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        contentPane.add(splitPane, BorderLayout.CENTER);
        disableF8Key(splitPane);
        menuTree = new Rptmenutree();
        // The tree is handed the split pane, whose right side starts as an empty placeholder
        // panel.
        menuTree.setCentersplitpane(splitPane);
        splitPane.setLeftComponent(menuTree);
        splitPane.setRightComponent(new JPanel());
        splitPane.setDividerLocation(300);
        bindKeyStrokes();
    }

    private Rptmenutree menuTree;

    /**
     * Gives the tree the current rptModel, then expands every row. getRowCount() is re-read on
     * each pass, so rows revealed by expanding a parent are expanded too. Finally the root row is
     * selected.
     */
    public void bind() {
        menuTree.bind(this.rptModel);
        for (int i = 0; i < menuTree.getRowCount(); i++) {
            menuTree.expandRow(i);
        }
        menuTree.setSelectionRow(0);
    }

    /**
     * pack() sizes the frame to this fixed 1024x800.
     */
    public Dimension getPreferredSize() {
        return new Dimension(1024, 800);
    }

    /**
     * Each button delegates to one method of this frame, and the save and test buttons call the
     * same methods as the F9 and F8 bindings.
     */
    JPanel createToolbar() {
        JPanel result = new JPanel();
        result.setLayout(new FlowLayout(FlowLayout.LEADING));
        result.add(new JButton(new AbstractAction("查看报务器报表清单") {
            public void actionPerformed(ActionEvent e) {
                showServerRptList();
            }
        }));
        result.add(new JButton(new AbstractAction("新建报表") {
            public void actionPerformed(ActionEvent e) {
                newRptdatamodel();
            }
        }));
        result.add(new JButton(new AbstractAction("打开本地报表") {
            public void actionPerformed(ActionEvent e) {
                openRptdatamodel();
            }

        }));
        result.add(new JButton(new AbstractAction("保存 F9") {
            public void actionPerformed(ActionEvent e) {
                doSave();
            }

        }));
        result.add(new JButton(new AbstractAction("测试 F8") {
            public void actionPerformed(ActionEvent e) {
                runReport();
            }

        }));
        result.add(new JButton(new AbstractAction("上传服务器") {
            public void actionPerformed(ActionEvent e) {
                uploadFiles();
            }

        }));
        result.add(new JButton(new AbstractAction("生成专项报表功能") {
            public void actionPerformed(ActionEvent e) {
                generateFunction();
            }

        }));

        return result;
    }

    /**
     * One chooser is shared by open, save and upload. It is created lazily, starts in the working
     * directory and filters for model files, and each caller sets the dialog type and selection
     * mode it needs.
     */
    JFileChooser fileChooser = null;

    protected void openRptdatamodel() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser(new File("."));
            fileChooser.setFileFilter(new DatabridgerptfileFilter());
        }
        // Single selection is set again here because uploadFiles turns multi-selection on.
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        if (fileChooser.showDialog(this, "打开") != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File selectedFile = fileChooser.getSelectedFile();
        try {
            try {
                // If create throws, rptModel and currentFile keep their previous values, since
                // both assignments come after create returns.
                this.rptModel = DatabridgerptdatamodelWrap.create(selectedFile);
                currentFile = selectedFile;
                bind();
            } catch (Exception ex) {
                log.error("error", ex);
                CMessageDialog.errorMessage((Frame)null, "错误", ex.getMessage());
                return;
            }
        } finally {
        }
    }
    

    /**
     * File the current model was last opened from or saved to. When it is null, the next save
     * prompts for a location; newRptdatamodel clears it, and downloadAndOpen points it at the
     * local copy.
     */
    private File currentFile;

    /**
     * 保存功能定义文件
     */
    protected void doSave() {
        // confirm() runs before the null check and again after it, so the name check below reads
        // datamodelname after the tree has been confirmed.
        menuTree.confirm();
        if (rptModel == null) {
            return;
        }
        menuTree.confirm();
        // An empty model name blocks saving, and nothing is written.
        if (rptModel.datamodelname.length() == 0) {
            CMessageDialog.errorMessage((Frame)null, "错误", "输入报表名");
            return;
        }
        File targetFile;
        if (currentFile != null) {
            targetFile = currentFile;
        } else {
            if (fileChooser == null) {
                fileChooser = new JFileChooser(new File("."));
                fileChooser.setFileFilter(new DatabridgerptfileFilter());
            }
            fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
            // The save dialog suggests the model name plus the extension, for example
            // "sales.rptmodel".
            fileChooser.setSelectedFile(new File(rptModel.datamodelname
                    + ".rptmodel"));
            if (fileChooser.showDialog(this, "保存") != JFileChooser.APPROVE_OPTION) {
                return;
            }
            targetFile = fileChooser.getSelectedFile();
            // The extension is appended only when it is missing, using a case-insensitive check.
            // "sales" becomes "sales.rptmodel", while "Sales.RPTMODEL" is kept as it is.
            if (!targetFile.getName().toLowerCase().endsWith(
                    ".rptmodel")) {
                targetFile = new File(
                        targetFile.getParentFile(),
                        targetFile.getName() + ".rptmodel");
            }
            // The chosen file is remembered, so later saves overwrite it without asking.
            currentFile = targetFile;
        }
        try {
            // The wait cursor is reset in finally even when save throws. menuTree.onSaved() is
            // reached only when save succeeds.
            setWaitcursor();
            rptModel.save(currentFile);
        } catch (Exception ex) {
            log.error("error", ex);
            CMessageDialog.errorMessage((Frame)null, "错误", ex.getMessage());
            return;
        } finally {
            setDefaultcursor();
        }
        menuTree.onSaved();
    }

    /**
     * Saves first, then runs the report on a worker thread while a progress window reports
     * messages from the executor. The result is shown in a ViewrptFrm.
     */
    void runReport() {
        doSave();
        if (rptModel == null)
            return;
        Userruninfo user = ClientUserManager.getCurrentUser();
        RptsystemParam sysParam = new RptsystemParam(user);
        HashMap paramValues = new HashMap();
        // The condition dialog opens only when the model declares parameters; otherwise an empty
        // map is passed. Cancelling the dialog aborts the run.
        if (rptModel.params.size() > 0) {
            InputcondDlg dlg = new InputcondDlg(rptModel, sysParam);
            dlg.pack();
            dlg.setVisible(true);
            if (!dlg.isOk())
                return;
            paramValues = dlg.getParamvalues();
        }
        DatabridgeRunContext runContext = new DatabridgeRunContext();
        runContext.setUserinfo(user);
        final RptProgress progress = new RptProgress(this);
        final Databridgerptexector exector = new Databridgerptexector();
        exector.setRuncontext(runContext);
        exector.setSystemparams(sysParam);
        exector.setRptdatamodel(rptModel);
        exector.setCallback(new RptProgressCallback(progress));
        // The anonymous Runnable can only read a final local, so the chosen parameter map is
        // copied into one.
        final HashMap finalParams = paramValues;
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // doCalcReport runs on the worker thread. Its progress messages reach the
                    // window through RptProgressCallback, which also closes the window when the
                    // executor reports finished.
                    DBTableModel result = exector.doCalcReport(finalParams);
                    ViewrptFrm frm = new ViewrptFrm(rptModel, result);
                    frm.pack();
                    frm.setVisible(true);
                } catch (Exception e) {
                    log.error("Error", e);
                    // On failure the progress window is closed here, because the finished callback
                    // may not have fired.
                    progress.close();
                    CMessageDialog.errorMessage((Frame)null, "错误", e.getMessage());
                }
            }
        };
        Thread t = new Thread(runnable);
        t.start();
        // stopQuery is called on the executor as soon as progress.show() returns.
        progress.show();
        exector.stopQuery();
    }

    /**
     * Cancelling the prompt returns null, and a name that is blank after trimming is ignored.
     * Either way the current model stays unchanged.
     */
    protected void newRptdatamodel() {
        String temp = JOptionPane.showInputDialog(this, "新建报表名称","新建报表名称");
        if (temp == null)
            return;
        temp = temp.trim();
        if (temp.length() == 0)
            return;
        this.rptModel = new DatabridgerptdatamodelWrap();
        rptModel.datamodelname = temp;
        // Clearing currentFile makes the next save ask for a location, so the new model never
        // overwrites the file of the previous one.
        this.currentFile = null;
        bind();
    }

    /**
     * F9 is mapped to doSave and F8 to runReport, through named entries in the content pane's
     * input and action maps.
     */
    void bindKeyStrokes() {
        JComponent topLevelPane = (JComponent) getContentPane();
        // 加速键必须放到输入类型2,否则扩展组件上不生效
        topLevelPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        KeyStroke saveKS = KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, false);
        topLevelPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(saveKS, "save");
        topLevelPane.getActionMap().put("save", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                doSave();
            }
        });
        KeyStroke testKS = KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, false);
        topLevelPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(testKS, "test");
        topLevelPane.getActionMap().put("test", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                runReport();
            }
        });
    }

    /**
     * Sends the file in blocks of up to 100 KB, each block in its own request, tagged with its
     * byte offset and whether it is the last one. For a 250 KB (256000-byte) file the blocks are
     * 102400 bytes at offset 0, 102400 at 102400, then 51200 at 204800 with finished=true. An
     * empty file sends no request.
     */
    void uploadRptmodelFile(String rptmodelname, File file) throws Exception {
        int blklen = 100 * 1024;
        // The length is cast to int, so startpos and length fit in ints as long as the file is
        // under 2 GB.
        int filelen = (int) file.length();
        byte[] blksegs = new byte[blklen];
        FileInputStream fis = null;
        int startpos = 0;
        try {
            fis = new FileInputStream(file);
            while (filelen > 0) {
                int l = fis.read(blksegs);
                filelen -= l;
                // finished becomes true only when the bytes counted down reach exactly zero.
                boolean finished = (filelen == 0);
                uploadChunk(file, startpos, l, blksegs, rptmodelname, finished);
                startpos += l;
            }
        } catch (Exception ex) {
            log.error("error", ex);
            throw ex;
        } finally {
            // The stream is closed in finally whether or not an upload failed; a failure while
            // closing is only printed.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only the first l bytes of the shared buffer are sent. The last block is usually shorter, and
     * the rest of the buffer still holds bytes from the previous block.
     */
    void uploadChunk(File file, int startpos, int l, byte[] blksegs,
            String rptmodelname, boolean finished) throws Exception {
        ClientRequest c = new ClientRequest("databridgerpt:上传数据桥报表提取");
        ParamCommand par = new ParamCommand();
        c.addCommand(par);
        par.addParam("withfile", "true");
        par.addParam("length", String.valueOf(l));
        par.addParam("startpos", String.valueOf(startpos));
        par.addParam("finished", finished ? "true" : "false");
        par.addParam("rptmodelname", rptmodelname);
        c.addCommand(new BinfileCommand(blksegs, 0, l));
        ServerResponse serverresponse = SendHelper.sendRequest(c);
        // Success is judged by the string in the response's first command, which must start with
        // "+OK"; anything else becomes the exception message.
        String ret = ((StringCommand) serverresponse.commandAt(0)).getString();
        if (!ret.startsWith("+OK")) {
            throw new Exception(ret);
        }
    }

    /**
     * The reply's command is the status. The model names arrive in command 1 as one
     * colon-separated string, for example "a:b" giving [a, b]. An empty string splits into a
     * single empty name.
     */
    Vector<String> listServerRptmodels() throws Exception {
        ClientRequest c = new ClientRequest("databridgerpt:列数据桥报表提取清单");
        ServerResponse serverresponse = SendHelper.sendRequest(c);
        String ret = serverresponse.getCommand();
        if (!ret.startsWith("+OK")) {
            throw new Exception(ret);
        }
        StringCommand sc = (StringCommand) serverresponse.commandAt(1);
        String[] names = sc.getString().split(":");
        Vector<String> v = new Vector<String>();
        for (int i = 0; i < names.length; i++) {
            v.add(names[i]);
        }
        return v;
    }

    /**
     * Asks the server to delete the named model and throws with the server's text unless the
     * status starts with "+OK".
     */
    void deleteServerRptmodel(String rptmodelname) throws Exception {
        ClientRequest c = new ClientRequest("databridgerpt:删除数据桥报表提取");
        ParamCommand par = new ParamCommand();
        c.addCommand(par);
        par.addParam("rptmodelname", rptmodelname);
        ServerResponse serverresponse = SendHelper.sendRequest(c);
        String ret = serverresponse.getCommand();
        if (!ret.startsWith("+OK")) {
            throw new Exception(ret);
        }
    }

    /**
     * Static, so a model can be fetched without a frame. The file is downloaded into the conf
     * subdirectory relative to the working directory, which is created if it is missing, and then
     * parsed into a wrapper.
     */
    public static DatabridgerptdatamodelWrap downloadRptmodel(String rptmodelname)
            throws Exception {
        MThreadDownloadhelper downloadhelper = new MThreadDownloadhelper();
        String requestname = "databridgerpt:下载数据桥报表提取";
        ParamCommand par = new ParamCommand();
        par.addParam("rptmodelname", rptmodelname);
        File dstdir = new File("conf/数据桥报表");
        if (!dstdir.exists())
            dstdir.mkdirs();
        File localrptmodelfile = rptmodelFile(dstdir, rptmodelname);
        boolean ok = downloadhelper.download((Frame)null, "下载", requestname, par, dstdir,
                localrptmodelfile.getName());
        if (!ok) {
            throw new Exception(downloadhelper.getErrormessage());
        }
        return DatabridgerptdatamodelWrap.create(localrptmodelfile);
    }

    /**
     * Builds the local file name from the model name and requires its canonical path to lie inside
     * dstdir. A name such as "../x" resolves outside the directory and is rejected with an
     * IOException.
     */
    private static File rptmodelFile(File dstdir, String rptmodelname)
            throws IOException {
        File f = new File(dstdir, rptmodelname + ".rptmodel");
        String base = dstdir.getCanonicalPath() + File.separator;
        if (!f.getCanonicalPath().startsWith(base)) {
            throw new IOException("无效的报表名:" + rptmodelname);
        }
        return f;
    }

    /**
     * Each selected file is parsed first so that it is uploaded under the datamodelname stored
     * inside it, not under its file name. A failure is reported for that file alone, and the loop
     * goes on to the rest.
     */
    void uploadFiles() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser(new File("."));
            fileChooser.setFileFilter(new DatabridgerptfileFilter());
        }
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        // The chooser opens at the current model's file, so the usual case is a single confirm.
        if (currentFile != null) {
            fileChooser.setSelectedFile(currentFile);
            fileChooser.setCurrentDirectory(currentFile.getParentFile());
        }
        if (fileChooser.showDialog(this, "打开") != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File[] files = fileChooser.getSelectedFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            try {
                DatabridgerptdatamodelWrap rm = DatabridgerptdatamodelWrap
                        .create(file);
                uploadRptmodelFile(rm.datamodelname, file);
            } catch (Exception ex) {
                CMessageDialog.errorMessage(this, "错误", ex.getMessage() + ":"
                        + file.getPath());
            }
        }
    }

    /**
     * The dialog opens only when the name list was fetched; any server error is shown instead.
     */
    void showServerRptList() {
        Vector<String> rptmodelnames = null;
        try {
            rptmodelnames = listServerRptmodels();
        } catch (Exception ex) {
            CMessageDialog.errorMessage(this, "错误", ex.getMessage());
            return;
        }
        ServerRptListDlg dlg = new ServerRptListDlg(rptmodelnames);
        dlg.pack();
        dlg.setVisible(true);
    }

    /**
     * Modal list of the server's model names with search. Selecting a row and pressing download,
     * or double-clicking it, opens the model in the frame; the delete button removes it from the
     * server.
     */
    class ServerRptListDlg extends CDialogOkcancel {
        private DBTableModel model;
        private CEditableTable table;
        public ServerRptListDlg(Vector<String> rptmodelnames) {
            super(DatabridgeRptFrm.this, "服务器上报表提取列表", true);
            initLayout();
            localCenter();
            // Rows are appended one by one, each at the current row count, so they keep the
            // server's order.
            for (String rpt : rptmodelnames) {
                int insertpos = model.getRowCount();
                model.appendRow();
                model.setItemValue(insertpos, "rptmodelname", rpt);
            }
            if (model.getRowCount() > 0)
                table.changeSelection(0, 0, false, false);
            
            // The double-click listener is attached to the table itself, so it works in whichever
            // pane is shown.
            table.addMouseListener(new TableDoubleClickListener());
            HashMap pinmap = new HashMap();
            pinmap.put("rptmodelname", "rptmodelname");
            SearchablecolumnPane searchPane = new SearchablecolumnPane(
                    "rptmodelnames", table, model, pinmap, pinmap, null);
            getContentPane().add(searchPane, BorderLayout.CENTER);
        }

        void initLayout() {
            Container dialogcontainer = this.getContentPane();
            dialogcontainer.setLayout(new BorderLayout());
            dialogcontainer.add(createTablePane(), BorderLayout.CENTER);
            dialogcontainer.add(createOkcancelPane(), BorderLayout.SOUTH);
        }

        protected JPanel createOkcancelPane() {
            JPanel subokcancelpnl = new JPanel();
            subokcancelpnl.setLayout(new FlowLayout(FlowLayout.CENTER));
            subokcancelpnl.add(new JButton(new AbstractAction("下载并打开") {
                public void actionPerformed(ActionEvent e) {
                    downloadAndOpen();
                }
            }));
            subokcancelpnl.add(new JButton(new AbstractAction("关闭") {
                public void actionPerformed(ActionEvent e) {
                    onCancel();
                }
            }));
            subokcancelpnl.add(Box.createHorizontalStrut(20));
            // The row is removed locally only after the server confirms the delete, and
            // tableChanged refreshes the view. On failure the list is left as it was.
            subokcancelpnl.add(new JButton(new AbstractAction("删除") {
                public void actionPerformed(ActionEvent e) {
                    int row = table.getRow();
                    if (row < 0)
                        return;
                    String rptmodelname = model.getItemValue(row, "rptmodelname");
                    if (!YesnoDialog.yesno("警告", "确定删除" + rptmodelname + "?"))
                        return;
                    try {
                        deleteServerRptmodel(rptmodelname);
                        model.removeRow(row);
                        table.tableChanged(new TableModelEvent(model));
                    } catch (Exception e1) {
                        CMessageDialog.errorMessage((Frame)null,"错误",e1.getMessage());
                        return;
                    }
                }
            }));
            return subokcancelpnl;
        }
        /**
         * One read-only column, rptmodelname, is shown through a Sumdbmodel view wrapped in a
         * search pane. The model field keeps the raw DBTableModel, which the other methods use for
         * row values.
         */
        JComponent createTablePane() {
            Vector<DBColumnDisplayInfo> columninfos = new Vector<DBColumnDisplayInfo>();
            DBColumnDisplayInfo dc = new DBColumnDisplayInfo(
                    "rptmodelname", "varchar",
                    "数据提取名");
            dc.setTablecolumnwidth(400);
            columninfos.add(dc);
            model = new DBTableModel(columninfos);
            table = new CEditableTable(new Sumdbmodel(model));
            table.setReadonly(true);
            HashMap pinmap = new HashMap();
            pinmap.put("rptmodelname", "rptmodelname");
            return new SearchablecolumnPane("rptmodelnames", table, model, pinmap,
                    pinmap, null);
        }

        public Dimension getPreferredSize() {
            return new Dimension(500, 700);
        }
        
        /**
         * After a successful download the frame is rebound and the dialog closes. currentFile is
         * then set to the downloaded local file, so a later save or upload goes to that copy.
         */
        private void downloadAndOpen() {
            int row = table.getRow();
            if (row < 0)
                return;
            String rptmodelname = model.getItemValue(row, "rptmodelname");
            try {
                DatabridgeRptFrm.this.rptModel = downloadRptmodel(rptmodelname);
                DatabridgeRptFrm.this.bind();
                this.onOk();
                File dstdir = new File("conf/数据桥报表");
                DatabridgeRptFrm.this.currentFile = rptmodelFile(dstdir, rptmodelname);
            } catch (Exception ex) {
                CMessageDialog.errorMessage((Frame)null, "错误", ex.getMessage());
                return;
            }
        }
        /**
         * Any click count above one counts as a double click.
         */
        class TableDoubleClickListener extends MouseAdapter {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() > 1) {
                    downloadAndOpen();
                }
            }
        }
    }

    /**
     * Asks for function settings, fills a Zxconfig from them and from the model's columns, and
     * writes it to a zip under the application's classes directory. It uploads the current model
     * file first and then the zip, and reports success only when both uploads succeed.
     */
    private void generateFunction() {
        if (rptModel == null) {
            return;
        }
        FunctionGenDlg dlg = new FunctionGenDlg();
        dlg.pack();
        dlg.setVisible(true);
        if (!dlg.isOk()) {
            return;
        }
        String idstr = dlg.idField.getText().trim();
        String opcode = dlg.codeField.getText().trim();
        String opname = dlg.nameField.getText().trim();
        Zxconfig zxconfig = new Zxconfig();
        zxconfig.opid = idstr;
        zxconfig.opcode = opcode;
        zxconfig.opname = opname;
        zxconfig.groupname = dlg.groupField.getText().trim();
        // Table, view and key column are left empty, because this function takes its data from the
        // named report model.
        zxconfig.tablename = "";
        zxconfig.viewname = "";
        zxconfig.pkcolname = "";
        zxconfig.sortno = dlg.sortField.getText().trim();
        zxconfig.databridgerptmodelname = rptModel.datamodelname;
        Vector v = new Vector();
        // A line-number column comes first, followed by one display column per model column, using
        // its name, type and caption.
        v.add(new CLinenoDisplayinfo());
        for (DBColumnInfo col : rptModel.columns) {
            v.add(new DBColumnDisplayInfo(col.getColumnname(), col.getColtype(),
                    col.getCnname()));
        }
        zxconfig.rptmodelcols.addAll(v);
        File appdir = CurrentdirHelper.getappDir();
        File classesDir = new File(appdir, "classes");
        File zxDir = new File(classesDir, "专项开发");
        zxDir.mkdirs();
        // The zip is named after the function id, so generating again with the same id writes to
        // the same file.
        File zxfile = new File(zxDir, zxconfig.opid + ".zip");
        ZxzipWriter writer = new ZxzipWriter();
        try {
            // The model is uploaded to the server before the function package that refers to it by
            // name.
            uploadRptmodelFile(rptModel.datamodelname, this.currentFile);
            writer.writeReportFile(zxconfig, zxfile);
            ZxUploadHelper uploadhelper = new ZxUploadHelper();
            boolean ok = uploadhelper.uploadZxfile(zxfile);
            if (!ok) {
                throw new Exception(uploadhelper.getErrormessage());
            }
            infoMessage("成功", "功能生成成功." + idstr + " " + opname
                            + "。可用23 专项报表开发调整 。");
        } catch (Exception e) {
            log.error("e", e);
            errorMessage("错误", e.getMessage());
            return;
        }
    }

    /**
     * Modal form for the new function's id, operation code, name, group and sort order. onOk
     * checks the input against the server before the dialog may close.
     */
    class FunctionGenDlg extends CDialogOkcancel {
        private CNumberTextField idField;
        private CUpperTextField codeField;
        private CPlainTextField nameField;
        private CPlainTextField groupField;
        private CPlainTextField sortField;

        public FunctionGenDlg() {
            super(DatabridgeRptFrm.this, "生成专项功能", true);
            initLayout();
            this.localCenter();
            // The name is prefilled with the model name, and the code with
            // PinyinHelper.tranFirstpinyin of that name.
            if (rptModel != null) {
                this.nameField
                        .setText(DatabridgeRptFrm.this.rptModel.datamodelname);
                String pinyin = PinyinHelper
                        .tranFirstpinyin(rptModel.datamodelname);
                this.codeField.setText(pinyin);
            }
        }

        void initLayout() {
            Container dialogcontainer = getContentPane();
            dialogcontainer.setLayout(new BorderLayout());
            dialogcontainer.add(createFormPanel(), BorderLayout.CENTER);
            dialogcontainer.add(createOkcancelPane(), BorderLayout.SOUTH);
        }

        private Component createFormPanel() {
            JPanel p = new JPanel();
            p.setLayout(new CFormlayout(2, 2));
            p.add(new JLabel("功能ID"));
            // The id field is numeric, because its text is placed into the SQL condition opid=<id>
            // in onOk.
            this.idField = new CNumberTextField(0);
            Dimension dim = new Dimension(200, 27);
            this.idField.setPreferredSize(dim);
            p.add(this.idField, new CFormlineBreak());

            p.add(new JLabel("操 作 码"));
            this.codeField = new CUpperTextField();
            this.codeField.setPreferredSize(dim);
            p.add(this.codeField, new CFormlineBreak());

            p.add(new JLabel("功能名称"));
            this.nameField = new CPlainTextField();
            this.nameField.setPreferredSize(dim);
            p.add(this.nameField, new CFormlineBreak());

            p.add(new JLabel("功能分组"));
            this.groupField = new CPlainTextField();
            this.groupField.setPreferredSize(dim);
            p.add(this.groupField, new CFormlineBreak());

            p.add(new JLabel("功能排序"));
            this.sortField = new CPlainTextField();
            this.sortField.setPreferredSize(dim);
            p.add(this.sortField, new CFormlineBreak());
            return p;
        }

        /**
         * Id, code and name must be non-empty, while group and sort may stay blank. The dialog
         * closes through super.onOk() only when no np_op row already has this opid.
         */
        protected void onOk() {
            String idstr = this.idField.getText();
            if (idstr.length() == 0) {
                errorMessage("错误", "必须输入功能ID");
                return;
            }
            if (this.codeField.getText().length() == 0) {
                errorMessage("错误", "必须输入功能操作码");
                return;
            }
            if (this.nameField.getText().length() == 0) {
                errorMessage("错误", "必须输入功能名称");
                return;
            }
            RemotesqlHelper h = new RemotesqlHelper();
            DBTableModel model;
            try {
                model = h.doSelect("Select opname from np_op where opid="
                        + idstr, 0, 1);
                // Any returned row means the id is taken, and its opname is shown in the error.
                if (model.getRowCount() > 0) {
                    String opname = model.getItemValue(0, "opname");
                    errorMessage("错误", "功能" + idstr + " " + opname + "已经存在");
                    return;
                }
            } catch (Exception e) {
                errorMessage("错误", e.getMessage());
                return;
            }
            super.onOk();
        }
    }

    /**
     * Binding F8 to an action name that has no entry in the action map stops this component's own
     * F8 binding from taking the key. The window-level F8 binding for test can then run even when
     * focus is inside the split pane.
     */
    void disableF8Key(JComponent component) {
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, false);
        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks,
                "nothing");
    }

    /**
     * Connects the executor's callbacks to the progress window, forwarding each message and
     * closing the window when the run finishes.
     */
    class RptProgressCallback implements RptcalccbIF {
        RptProgress progress;

        public RptProgressCallback(RptProgress rptProgress) {
            this.progress = rptProgress;
        }

        public void message(String message) {
            progress.appendMessage(message);
        }

        /**
         * The window is closed whatever the result code is.
         */
        public void finished(int result) {
            progress.close();
        }

    }

    /**
     * Standalone start for development: sets the DefaultNPParam debug and develop flags and the
     * debug database connection fields, then shows an empty frame.
     */
    public static void main(String[] args) {
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        DefaultNPParam.debugdbsid = "orcl";
        DefaultNPParam.debugdbip = "203.0.113.10";
        DefaultNPParam.debugdbusrname = "DB_USER";
        DefaultNPParam.debugdbpasswd = "DB_PASSWORD";
        DefaultNPParam.prodcontext = "npserver";
        DatabridgeRptFrm frm = new DatabridgeRptFrm();
        frm.pack();
        frm.setVisible(true);
    }
}
