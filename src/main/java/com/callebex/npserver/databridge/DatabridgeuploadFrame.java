/*
 * Manages data-bridge plans in a Swing window. It fetches the plan list from the server, downloads
 * a chosen plan as a zip and unpacks it into a folder named after the plan under rootdir, and
 * shows that plan as a tree: the plan at the root, top-level bridge executions below it, their
 * logic transforms below those, and sub-bridges hanging under transforms. Adding, importing,
 * copying or deleting bridges changes the in-memory DatabridgeplanWrapper kept in plans and raises
 * the plan row's status above 0. Saving writes databridgeplan.txt, zips it with the plan's bridge
 * files and uploads the zip in chunks of at most 100 KB. The selected plan-table row drives nearly
 * every action, because plans are looked up by the name in that row. Testing sends the entry
 * bridge and a typed condition to the server and shows the logic tables it returns.
 */
package com.callebex.npserver.databridge;

import com.google.gson.Gson;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.env.Configer;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.CTablerowcolselectionListener;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.util.FileUtils;
import com.callebex.np.util.SendHelper;
import com.callebex.np.util.ZipHelper;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npclient.system.OpRunHepler;
import com.callebex.npserver.databridge.setup.DatabridgefileFilter;
import com.callebex.npserver.databridge.setup.DatabridgeplanfileFilter;
import com.callebex.npserver.databridge.setup.DatabridgesetupIF;
import com.callebex.npserver.databridge.setup.InputtestcondDlg;
import com.callebex.npserver.databridge.setup.ViewlogictableFrame;
import com.callebex.npserver.databridge.setup.Viewlogtablecond;
import com.callebex.npserver.databridge.wrapper.DatabridgeexecNode;
import com.callebex.npserver.databridge.wrapper.Databridgenamefile;
import com.callebex.npserver.databridge.wrapper.DatabridgeplanWrapper;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltran2databridge;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;
import com.callebex.p2p.Unifiledownloader;
import com.callebex.p2p.task.FileURI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/********************************************************************************************************
 * 数据桥方案管理
 * 包括打开数据桥方案文件
 * 或者新建方案, 加载数据桥文件
 * 保存数据桥方案到本地方案目录
 * 数据桥方案为一个方案包. 对应一个目录, 系统自动建一个目录
 */
public class DatabridgeuploadFrame extends COpframe {
    Category log = Category.getInstance(DatabridgeuploadFrame.class);
    /**
     * Plan list model: each row holds a plan name that findPlan maps back to an entry in plans.
     * Its dbStatus marks save state: 0 after a successful save or load, 1 for a plan created here,
     * 2 once it has been edited; saveAll saves every row whose status is not 0.
     */
    private DBTableModel planModel;
    private CEditableTable planTable;
    /**
     * Shared, lazily created chooser. Whichever of importDatabridgeFile, importSubDatabridgeFile
     * or uploadPlanFile runs first creates it and sets its file filter, and later calls reuse it
     * with that filter unchanged.
     */
    JFileChooser fileChooser = null;

    //记录从服务器取得的方案
    Vector<DatabridgeplanWrapper> plans = new Vector<DatabridgeplanWrapper>();

    //默认本地方案下载目录
    public final static File rootdir = Constant.planrootdir.getAbsoluteFile();

    /**
     * Flat list of the selected plan's bridge names, rebuilt by refreshBridgeList from
     * databridgenames in list order.
     */
    private DBTableModel bridgeModel;
    private CEditableTable bridgeTable;
    /**
     * Tree whose node kinds carry meaning: the root holds the DatabridgeplanWrapper, execution
     * nodes hold DatabridgeexecNode, transform nodes hold Ltranwrap. Toolbar and popup actions
     * decide what they may do by checking the selected node's user object and its parent's.
     */
    DatabridgeTree bridgeTree = null;

    /**
     * Order matters here: the UI must exist before loadPlanList, because that method fills
     * planModel and planTable and selects the first row.
     */
    public DatabridgeuploadFrame()
    {
        super();

        // Local plan root is created up front so later per-plan mkdirs and zip writes have a
        // parent folder.
        if (!rootdir.exists()) rootdir.mkdirs();

        initLayout();
        bindShortcuts();

        loadPlanList();

    }

    void initLayout()
    {
        // Toolbar goes north; the centre is a horizontal split with the plan list on the left and
        // the bridge tree on the right.
        Container cp = super.getContentPane();
        cp.setLayout(new BorderLayout());

        //创建工具条
        JPanel toolbar = createToolbar();
        cp.add(toolbar, BorderLayout.NORTH);

        //创建主分隔条
        JSplitPane mainsplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        cp.add(mainsplit, BorderLayout.CENTER);
        // Binds F8 on the split pane, in its ancestor-of-focused map, to the key "nothing"; the
        // tree inside the split registers its own F8 binding to the test action.
        disableTestKey(mainsplit);

        // Called for its side effect of creating bridgeModel and bridgeTable, which
        // refreshBridgeList, newDatabridge and addSubdatabridge write to; the scroll pane it
        // returns is not used. It must run before createPlanPane's table can trigger
        // refreshBridgeList.
        createBridgePane();
        mainsplit.setLeftComponent(createPlanPane());

        mainsplit.setRightComponent(createTreePane());
        // Divider starts 400 px from the left edge.
        mainsplit.setDividerLocation(400);
    }

    JScrollPane createTreePane()
    {
        // The root starts as an empty plan so the tree has a model root before any plan is
        // selected; showPlan later replaces it.
        bridgeTree = new DatabridgeTree();
        DefaultTreeModel model = (DefaultTreeModel) bridgeTree.getModel();
        model.setRoot(new DefaultMutableTreeNode(new DatabridgeplanWrapper()));

        return new JScrollPane(bridgeTree);
    }





    /**
     * Rebuilds the tree from scratch with this plan as root, adding each top-level execution
     * through addExecNode, then expanding everything. If addExecNode throws, an error dialog is
     * shown and the method returns before expanding, so the tree keeps whatever nodes were already
     * inserted.
     */
    void showPlan(DatabridgeplanWrapper plan)
    {
        DefaultTreeModel model = (DefaultTreeModel) bridgeTree.getModel();
        DefaultMutableTreeNode planNode = new DefaultMutableTreeNode(plan);
        model.setRoot(planNode);

        try {
            for (DatabridgeexecNode topexecnode : plan.databridgeexecs) {
                addExecNode(plan, model, planNode, topexecnode);
            }
        }
        catch(Exception ex)
        {
            log.error("error", ex);
            CMessageDialog.errorMessage(null, "错误", ex.getMessage());
            return;

        }

        // getRowCount is re-read on every pass and grows as rows expand, so nodes revealed by one
        // expansion are expanded in later passes and the whole tree ends up open.
        for (int i = 0; i < bridgeTree.getRowCount(); i++) {
            bridgeTree.expandRow(i);
        }
    }

    /**
     * Inserts an execution node, loads its bridge by name from the plan, then adds one child per
     * transform in the bridge's ltrans order. Under each transform it recurses, through
     * addLtranSubNode, into every Ltran2databridge of this execution whose ltranname matches.
     * Example: execution A with transforms t1 and t2 and a single link {t1 → B} gives A > t1 > B
     * (and B's own transforms), plus A > t2 with no children. If the bridge cannot be loaded, an
     * error is shown and the execution node stays a leaf.
     */
    private void addExecNode(DatabridgeplanWrapper plan, DefaultTreeModel model, DefaultMutableTreeNode parentNode, DatabridgeexecNode topexecnode) throws Exception {
        DefaultMutableTreeNode execNode = new DefaultMutableTreeNode(topexecnode);
        model.insertNodeInto(execNode, parentNode, parentNode.getChildCount());

        //逐个加载数据桥, 再按顺序加载逻辑转换节点
        Databridgewrap bridge = null;
        try {
            bridge = plan.getDatabridge(topexecnode.databridgename);
            if (bridge == null) {
                log.error("错误:加载数据桥失败" + topexecnode.databridgename);
                errorMessage("错误", "加载数据桥失败" + topexecnode.databridgename);
                return;
            }
        }
        catch(Exception ex)
        {
            log.error("Error",ex);
            errorMessage("错误", "加载数据桥失败"+topexecnode.databridgename);
            return;
        }


        // Transform nodes follow the order of the bridge file, not the order of the plan's links.
        for (Ltranwrap ltran : bridge.ltrans) {
            //查找该转换是否有子数据桥
            DefaultMutableTreeNode ltranNode = new DefaultMutableTreeNode(ltran);
            model.insertNodeInto(ltranNode, execNode, execNode.getChildCount());
            // Links are matched by transform name only, so several links naming the same transform
            // all hang under it, in list order.
            for (Ltran2databridge subexec : topexecnode.ltran2databridges) {
                if (subexec.ltranname.equals(ltran.ltranname)) {
                    addLtranSubNode(plan, model, ltranNode, subexec);
                }
            }
        }
    }

    /**
     * Attaches the linked sub-execution under the transform node by reusing addExecNode, so
     * sub-bridges nest to any depth the plan describes.
     */
    private void addLtranSubNode(DatabridgeplanWrapper plan, DefaultTreeModel model, DefaultMutableTreeNode ltranNode, Ltran2databridge subexec) throws Exception {

        addExecNode(plan, model, ltranNode, subexec.subexecnode);
    }

    JScrollPane createPlanPane()
    {
        // Read-only, single-column plan list with a line-number column at index 0.
        Vector<DBColumnDisplayInfo> columns = new Vector();
        columns.add(new CLinenoDisplayinfo());

        DBColumnDisplayInfo column = new DBColumnDisplayInfo("planname", "varchar", "方案名");
        column.setTablecolumnwidth(200);
        columns.add(column);

        planModel = new DBTableModel(columns);
        Sumdbmodel dbmodel = new Sumdbmodel(planModel);
        planTable = new CEditableTable(dbmodel);
        planTable.setReadonly(true);

        // Column 0 shows row numbers taken from the summing wrapper model.
        planTable.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(dbmodel));

        // Selection changes rebuild the tree and bridge list; double clicks fetch the plan again.
        planTable.addSelectionlistener( new PlanRowListener());

        planTable.addMouseListener(new PlanDoubleClickListener());

        JScrollPane scroll = new JScrollPane(planTable);
        scroll.setPreferredSize(new Dimension(200,300));
        return scroll;
    }

    JScrollPane createBridgePane()
    {
        // Same layout as the plan list: line numbers in column 0 and one name column.
        Vector<DBColumnDisplayInfo> columns = new Vector();
        columns.add(new CLinenoDisplayinfo());

        DBColumnDisplayInfo column = new DBColumnDisplayInfo("databridgename", "varchar", "数据桥名");
        column.setTablecolumnwidth(200);
        columns.add(column);

        bridgeModel = new DBTableModel(columns);
        Sumdbmodel dbmodel = new Sumdbmodel(bridgeModel);
        bridgeTable = new CEditableTable(dbmodel);
        bridgeTable.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(dbmodel));

        bridgeTable.setReadonly(true);
        // Several bridge rows may be selected at once.
        bridgeTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        JScrollPane scroll = new JScrollPane(bridgeTable);
        scroll.setPreferredSize(new Dimension(200,300));
        return scroll;
    }

    /**
     * 工具条
     * 方案: 新建数据桥方案, 上传方案文件, 删除方案
     * 数据桥: 新建数据桥, 新建下级数据桥, 导入, 另存为, 删除
     * 编辑数据桥, 保存, 测试数据桥
     */
    JPanel createToolbar()
    {
        // Each split button runs its own action when clicked and lists the extra actions added to
        // it in its drop-down.
        JPanel toolbar = new JPanel();
        toolbar.setLayout(new FlowLayout(FlowLayout.LEADING));

        //方案
        JideSplitButton planBtn = new JideSplitButton(new AbstractAction("新建数据桥方案") {
            @Override
            public void actionPerformed(ActionEvent e) {
               newPlan();
            }
        });
        toolbar.add(planBtn);
        planBtn.add(new AbstractAction("上传方案文件")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                uploadPlanFile();
            }
        });

        planBtn.add(new AbstractAction("删除方案")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The row is range-checked against the model, so an empty table or an out-of-range
                // selection does nothing.
                int row = planTable.getRow();
                if (row < 0 || row > planModel.getRowCount()-1)
                {
                    return;
                }

                deletePlan(row);

            }
        });


        JideSplitButton bridgeBtn = new JideSplitButton(new AbstractAction("新建数据桥") {
            @Override
            public void actionPerformed(ActionEvent e) {
                newDatabridge();
            }
        });
        toolbar.add(bridgeBtn);

        bridgeBtn.add(new AbstractAction("新建下级数据桥") {
            @Override
            public void actionPerformed(ActionEvent e) {
                newSubdatabridge();
            }
        });


        bridgeBtn.add(new AbstractAction("导入数据桥文件")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                importDatabridgeFile();
            }
        });


        bridgeBtn.add(new AbstractAction("导入下级数据桥文件")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                importSubdatabridgeFile();
            }
        });

        bridgeBtn.add(new AbstractAction("数据桥另存为")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                saveasDatabridge();
            }
        });


        bridgeBtn.add(new AbstractAction("删除数据桥")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Only the plan row is checked here; deleteDatabridge then also requires an
                // execution node to be selected in the tree.
                int row = planTable.getRow();
                if (row < 0 || row > planModel.getRowCount()-1)
                {
                    return;
                }

                deleteDatabridge();

            }
        });



        toolbar.add(new JideButton(new AbstractAction("编辑数据桥"){

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Editing needs a selected plan row and a selected execution node; the plan root
                // or a transform node only gives a warning.
                DatabridgeplanWrapper curplan = getSelectedPlan();
                if (curplan == null) return;

                TreePath path = bridgeTree.getSelectionPath();
                if (path == null || path.getLastPathComponent() == null)
                {
                    CMessageDialog.warnMessage(null, "错误", "先选中方案和数据桥");
                    return;

                }

                DefaultMutableTreeNode treenode = (DefaultMutableTreeNode)path.getLastPathComponent();

                Object bridgenode = treenode.getUserObject();
                if (!(bridgenode instanceof DatabridgeexecNode))
                {
                    CMessageDialog.warnMessage(null, "错误", "先选中方案和数据桥");
                    return;
                }

                DatabridgeexecNode execnode = (DatabridgeexecNode)bridgenode;
                openDatabridgeEditor(curplan, execnode.databridgename);
            }
        }));

        // F9 on the content pane, bound in bindShortcuts, triggers the same saveAll.
        toolbar.add(new JideButton(new AbstractAction("保存F9")
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                saveAll();
            }
        }));

        // F8 is bound to the same test both on the content pane and on the tree.
        toolbar.add(new JideButton(new AbstractAction("测试数据桥 F8")
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                testSelectedDatabridge();
            }
        }));


        return toolbar;
    }

    /**
     * 数据桥另存为
     */
    protected void saveasDatabridge()
    {
        // The plan row is captured before the dialogs so the bridge list for that same row is
        // refreshed at the end.
        int row = planTable.getRow();
        DatabridgeplanWrapper curplan = getSelectedPlan();
        if (curplan == null)
        {
            CMessageDialog.warnMessage(null, "错误", "先选中方案和选中数据桥再另存");
            return;
        }

        TreePath path = bridgeTree.getSelectionPath();
        if (path == null || path.getLastPathComponent() == null)
        {
            CMessageDialog.warnMessage(null, "错误", "先选中方案和选中数据桥另存");
            return;

        }

        DefaultMutableTreeNode treenode = (DefaultMutableTreeNode)path.getLastPathComponent();
        Object bridgenode = treenode.getUserObject();
        if (!(bridgenode instanceof DatabridgeexecNode))
        {
            CMessageDialog.warnMessage(null, "错误", "先选中方案和选中数据桥再另存");
            return;
        }

        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)treenode.getParent();

        DatabridgeexecNode execnode = (DatabridgeexecNode)bridgenode;
        File databridgemodelfile = null;

        // The bridge file is found by matching the selected execution's name against the plan's
        // name-to-file records; with no match the method returns without a message.
        File planDir = new File(rootdir, curplan.planname);
        for(Databridgenamefile namefile : curplan.databridgenames)
        {
            if (namefile.databridegname.equals(execnode.databridgename)) {
                databridgemodelfile = new File(planDir, namefile.filename);
                break;
            }
        }
        if (databridgemodelfile == null) return;

        Databridgewrap curbridge = null;
        try {
            // The copy is built from the file on disk, so edits not yet written by the editor are
            // not included.
            curbridge = Databridgewrap.create(databridgemodelfile);
        }
        catch (Exception ex)
        {
            log.error("error", ex);
            CMessageDialog.errorMessage(null, "错误", ex.getMessage());
            return;

        }

        // Proposes the current name with "1" appended, e.g. "orders" becomes "orders1"; cancelling
        // or entering an empty name stops here.
        String newname = JOptionPane.showInputDialog(null, "新数据桥名称", curbridge.databridgename+"1");
        if (newname == null || newname.length() ==0) return;

        // The uniqueness check looks only at top-level execution names.
        for(DatabridgeexecNode d : curplan.databridgeexecs)
        {
            if (d.databridgename.equals(newname))
            {
                CMessageDialog.warnMessage(null, "提示", "方案中已有数据桥，不能重复加入:"+newname );
                return;

            }
        }
        // Only the loaded copy is renamed; it is written as JSON to <newname>.model in the plan
        // folder, and the source file stays as it was.
        curbridge.databridgename = newname;
        String aline = curbridge.toGson();
        File saveasdatabridge = new File(planDir, newname+".model");
        try {
            PrintWriter writer = new PrintWriter(saveasdatabridge);
            writer.println(aline);
            writer.close();
        }
        catch(FileNotFoundException ex)
        {
            log.error("error", ex);
            CMessageDialog.errorMessage(null, "错误", ex.getMessage());
            return;

        }

        // The copy is registered both as a name-to-file record and as a new top-level execution,
        // so it shows in the tree and its file is zipped on the next save of this plan.
        Databridgenamefile namefile = new Databridgenamefile(newname, saveasdatabridge.getName());
        curplan.databridgenames.add(namefile);

        DatabridgeexecNode newexec = new DatabridgeexecNode();
        newexec.databridgename = newname;
        curplan.databridgeexecs.add(newexec);

        refreshBridgeList(row);

    }

    /**
     * 新建一个方案
     */
    void newPlan()
    {
        // Cancelling or entering a blank name does nothing. The trim is used only for the check,
        // so surrounding spaces stay part of the stored name.
        String planname = JOptionPane.showInputDialog("请输入方案名称");
        if (planname == null || planname.trim().length()==0)
            return;

        // Plan names must be unique among the plans already listed.
        DatabridgeplanWrapper aplan = findPlan(planname);
        if (aplan != null)
        {
            CMessageDialog.errorMessage(null, "警告", "已存在同名\""+planname+"\"方案");
            return;
        }

        //创建一个数据桥方案文件
        aplan = new DatabridgeplanWrapper();
        aplan.planname = planname;
        // Marking it downloaded keeps refreshBridgeList from fetching a plan that so far exists
        // only locally.
        aplan.modified = true;
        aplan.downloaded = true;
        plans.add(aplan);

        //刷新到显示列表
        int row = planModel.getRowCount();
        planModel.appendRow();
        planModel.setItemValue(row, "planname", planname);
        // Status 1 marks a plan created here; saveAll saves any non-zero status, so the new plan
        // is uploaded on the next save.
        planModel.setdbStatus(row, 1);
        planTable.tableChanged(new TableModelEvent(planModel));
        planTable.changeSelection(row,0,false,false);

        // Each plan folder is rootdir/<planname>; bridge files for the plan are written and copied
        // into it.
        File plandir = new File(rootdir, planname);
        if (!plandir.exists()) plandir.mkdirs();

    }

    /**
     * Linear search by exact name; returns the first match or null when no plan has that name.
     */
    DatabridgeplanWrapper findPlan(String planname)
    {
        for(DatabridgeplanWrapper plan : plans)
        {
            if (plan.planname.equals(planname))
                return plan;
        }
        return null;
    }

    /**
     * 加载数据桥文件,
     * 刷新列表
     */
    void importDatabridgeFile()
    {
        // Copies each chosen bridge file into the plan folder and appends it as a new top-level
        // execution. A file that fails to parse, has an empty name or repeats an existing
        // top-level name is skipped, while a copy failure shows an error and ends the whole
        // import, keeping the files added before it and skipping the status update and refresh.
        DatabridgeplanWrapper curplan = getSelectedPlan();
        if (curplan == null)
        {
            CMessageDialog.errorMessage(null, "提示", "先选择一个方案");
            return;
        }

        if (fileChooser == null)
        {
            // The chooser starts in the working directory.
            fileChooser = new JFileChooser(new File(".").getAbsoluteFile());
            fileChooser.setFileFilter(new DatabridgefileFilter());
        }

        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        fileChooser.setMultiSelectionEnabled(true);
        int r = fileChooser.showDialog(this, "打开");
        if (r != JFileChooser.APPROVE_OPTION) return;

        File files[] = fileChooser.getSelectedFiles();
        //用户选中数据桥文件, 拷贝到本地方案目录, 刷新列表
        File plandir = new File(rootdir, curplan.planname);
        if (!plandir.exists()) plandir.mkdirs();

        // A null selection is covered by the loop guard.
        for(int i=0;files != null && i<files.length;i++)
        {
            File file = files[i];
            if (file.isDirectory()) continue;

            //从数据桥文件读出数据桥名,判断是否有重名的数据桥项目
            Databridgewrap aset = null;
            try {
                aset = Databridgewrap.create(file);
                // A null result or an empty bridge name means the file is not used.
                if (aset == null || aset.databridgename.length() == 0) continue;
                //查找方案中是否存在同名数据桥
                for(DatabridgeexecNode execnode: curplan.databridgeexecs)
                {
                    if (execnode.databridgename.equals(aset.databridgename))
                    {
                        CMessageDialog.warnMessage(null, "提示", "方案中已有数据桥，不能重复加入:"+aset.databridgename );
                        aset = null;
                        break;
                    }
                }
                if (aset == null) continue;

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                continue;
            }

            // The local copy keeps the source file name, so two imports with the same file name
            // land on the same local file.
            File localfile = new File(plandir, file.getName());
            try {
                FileUtils.copyFile(file, localfile);
            }
            catch(Exception ex)
            {
                CMessageDialog.errorMessage(null, "错误", ex.getMessage());
                return;

            }


            //加入数据桥
            Databridgenamefile namefile = new Databridgenamefile(aset.databridgename, file.getName());
            // The name-to-file record is what savePlan uses to find and zip the bridge file.
            curplan.databridgenames.add(namefile);

            DatabridgeexecNode aexec = new DatabridgeexecNode();
            aexec.databridgename = aset.databridgename;
            curplan.databridgeexecs.add(aexec);
        }

        //刷新列表
        int row = planTable.getRow();
        // Only a clean row (status 0) is raised to 2, so a new plan keeps status 1.
        if (planModel.getdbStatus(row) == 0)
        {
            //刷新方案列表, 表示方案文件为更新状态
            planModel.setdbStatus(row, 2);
            planTable.tableChanged(new TableModelEvent(planModel));
        }
        refreshBridgeList(planTable.getRow());
    }

    /**
     * 取当前选中的方案
     */
    DatabridgeplanWrapper getSelectedPlan()
    {
        // Returns null when no valid row is selected or when the row's name is not found in plans.
        int row = planTable.getRow();
        if (row < 0 || row > planModel.getRowCount()-1)
        {
            return null;
        }

        return findPlan(planModel.getItemValue(row,"planname"));
    }

    /**
     * 方案列表选择, 刷新数据桥列表
     */
    class PlanRowListener implements CTablerowcolselectionListener
    {

        /**
         * Any selection change in the plan table rebuilds the tree and bridge list for the new
         * row.
         */
        @Override
        public void select(int row, int col)
        {
            refreshBridgeList(row);
        }
    }


    /**
     * 显示选中方案, 及方案下面的所有数据桥
     */
    void refreshBridgeList(int row)
    {
        // Shows the plan at a plan-table row. The first time a plan from the server is shown, its
        // zip is downloaded and unpacked so that showPlan can read its bridge files from disk.
        // Rows out of range are ignored.
        if (row < 0 || row > planModel.getRowCount()-1)
        {
            return;
        }

        DatabridgeplanWrapper plan = findPlan(planModel.getItemValue(row, "planname"));
        if (!plan.downloaded)
        {
            //从服务器下载方案到本地. 本地不存在方案目录, 则新建方案目录
            downloadPlan(plan.planname);
            // downloaded is set even when downloadPlan returns false, so this path does not try
            // again; a double click on the row goes through downloadSelectedPlan, which downloads
            // again.
            plan.downloaded = true;
        }

        //显示方案包及其所有的子方案
        showPlan(plan);

        // The list is cleared and refilled in databridgenames order, each row with status 0.
        bridgeModel.clearAll();

        for(int i=0;i<plan.databridgenames.size();i++)
        {
            String bridgename = plan.databridgenames.get(i).databridegname;
            bridgeModel.appendRow();
            bridgeModel.setItemValue(i, "databridgename", bridgename);
            bridgeModel.setdbStatus(i, 0);
        }

        bridgeTable.tableChanged(new TableModelEvent(bridgeModel));
        // The first bridge is selected when the plan has any.
        if (bridgeModel.getRowCount() > 0) bridgeTable.changeSelection(0, 0, false, false);

    }

    /**
     * 保存方案
     * 保存方案文件到本地方案目录, 打包成zip后分块上传到服务器.
     * 保存方案并不保存数据桥修改, 需要在数据桥编辑器里修改数据桥
     */
    void savePlan(int row)
    {
        // Brings the plan's name records in line with the bridge files: when a file's stored
        // bridge name differs from the record, the change is passed to the plan's bridgeRename and
        // the record is updated. Example: record "a" → a.model whose content now says "b" becomes
        // record "b" → a.model, with the file name kept. Files that are missing or fail to load
        // are skipped.
        String planname = planModel.getItemValue(row, "planname");
        DatabridgeplanWrapper curplan = findPlan(planname);

        File planDir = new File(rootdir, curplan.planname);

        //检查数据桥文件里的数据桥名称与方案中记录的是否一致, 不一致则按文件更新方案
        for(int i=0;i<curplan.databridgenames.size();i++)
        {
            Databridgenamefile namefile = curplan.databridgenames.get(i);

            File bridgefile = new File(planDir, namefile.filename);
            if (!bridgefile.exists()) continue;

            try {
                Databridgewrap bridgewrap = Databridgewrap.create(bridgefile);
                if (!namefile.databridegname.equals(bridgewrap.databridgename))
                {
                    //更新
                    curplan.bridgeRename(namefile.databridegname, bridgewrap.databridgename);
                    namefile.databridegname = bridgewrap.databridgename;
                }
            }
            catch(Exception ex)
            {
                log.error("Error",ex);
                continue;
            }
        }

        //保存方案文件, 再与数据桥文件一起打包到"方案名.zip"中,
        //每一个数据桥文件都是独立的.
        //对应的文件名在方案文件里指定
        writePlanFile(planDir, curplan);
        // The zip is rootdir/<planname>.zip beside the plan folder, the same name that
        // downloadPlan fetches and deletePlan removes.
        File zipfile = new File(rootdir, curplan.planname+".zip");
        ZipOutputStream zipout = null;
        try {
            File planfile = new File(planDir,"databridgeplan.txt");
            zipout = new ZipOutputStream(zipfile);
            // The plan file goes in first, then each recorded bridge file that exists; recorded
            // files missing from disk are left out without a message.
            ZipHelper.put2zip(zipout, planfile);

            //拷贝数据桥文件
            for(int i = 0; i < curplan.databridgenames.size(); i++)
            {
                Databridgenamefile namefile = curplan.databridgenames.get(i);
                File bridgefile = new File(planDir, namefile.filename);
                if (bridgefile.exists())
                {
                    ZipHelper.put2zip(zipout, bridgefile);
                }
            }

        }
        catch(Exception ex)
        {
            // A failure while zipping returns before the upload, so the row keeps its non-zero
            // status.
            CMessageDialog.errorMessage(null, "错误", ex.getMessage());
            return;

        }
        finally{
            if (zipout != null)
            {
                try {
                    zipout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        //上传方案文件的zip到服务器
        uploadPlanZip(zipfile);

        //修改状态到未修改
        planModel.setdbStatus(row, 0);
        // The status reset above runs only when uploadPlanZip did not throw; its RuntimeException
        // passes up to saveAll or SetupSavedListener.
        planTable.tableChanged(new TableModelEvent(planModel));
    }

    /**
     * 上传方案文件
     */
    private void uploadPlanZip(File zipfile)
    {
        // Sends the file in chunks of at most 100 KB, each tagged with its start offset, and the
        // one that brings the remaining count to zero marked finished. Example: a 256000-byte zip
        // goes as 102400 bytes at 0, 102400 at 102400 and 51200 at 204800, the third marked
        // finished. The file length is cast to int and counted down by the bytes each read
        // returns.
        FileURI fileuri = FileURI.createDatabridgeplanzip(zipfile.getName());
        int maxlen = 100*1024;
        int flen = (int)zipfile.length();

        byte[] tmpbuf = new byte[maxlen];
        int beginpos = 0;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(zipfile);
            while (flen > 0) {
                // read may return fewer bytes than the buffer holds; flen and beginpos move by the
                // actual count, so the offsets stay exact.
                int readlen = fis.read(tmpbuf);
                flen -= readlen;

                //上传到服务器, readlen数据长度, tmpbuf为数据
                uploadChunk(zipfile, beginpos, readlen, tmpbuf, fileuri.toString(), flen == 0);
                beginpos += readlen;
            }

        }
        catch (Exception ex)
        {
            log.error("error", ex);
            // Any failure, including a server reply that does not start with +OK, is rethrown
            // unchecked so savePlan stops before marking the row saved.
            throw new RuntimeException(ex.getMessage(), ex);
        }
        finally {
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
     * 将方案内容写到方案文件里
     * @param planDir  方案文件目录
     * @param curplan  当前方案
     */
    private void writePlanFile(File planDir, DatabridgeplanWrapper curplan)
    {
        // Overwrites databridgeplan.txt in the plan folder with the plan's JSON. Errors are only
        // printed, so savePlan goes on and zips whatever plan file is on disk.
        File planfile = new File(planDir, "databridgeplan.txt");

        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(planfile));
            writer.println(curplan.toGson());
            writer.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(writer != null) {
                writer.close();
            }
        }

    }

    /**
     * 删除方案
     */
    void deletePlan(int row)
    {
        // Asks the server to delete the plan and its zip. Only on a reply starting with +OK are
        // the table row, the plans entry, the local folder and the local zip removed; any other
        // reply is shown as an error and nothing local changes.
        String planname = planModel.getItemValue(row,"planname");
        DatabridgeplanWrapper curplan = findPlan(planname);
        if (curplan == null) return;

        if (!YesnoDialog.yesno("删除警告", "确定删除方案"+curplan.planname+"?")) return;

        //向服务器发送删除命令
        ClientRequest request = new ClientRequest("npdatabridge.删除数据桥方案");
        ParamCommand paramcmd = new ParamCommand();
        request.addCommand(paramcmd);
        paramcmd.addParam("planname", curplan.planname);
        paramcmd.addParam("filename", curplan.planname+".zip");

        try {
            ServerResponse response = SendHelper.sendRequest(request);
            if (!response.getCommand().startsWith("+OK")) {
                throw new Exception(response.getCommand());
            }

            //表格删除条目, 删除本地目录
            planModel.removeRow(row);
            plans.remove(curplan);
            planTable.tableChanged(new TableModelEvent(planModel));

            //数据桥列表清空
            bridgeModel.clearAll();

            //选中原位置的行, 超出则选中最后一行
            if (planModel.getRowCount() > 0)
            {
                // Keeps the selection at the same index, or moves it to the last row when the
                // deleted row was last; e.g. deleting row 4 of 5 selects the new row 3.
                if (row <= planModel.getRowCount()-1) {
                    planTable.changeSelection(row, 0, false, false);
                }
                else {
                    row = planModel.getRowCount() - 1;
                    planTable.changeSelection(row, 0, false, false);
                }
            }

            File localdir = new File(rootdir, planname);

            //删除本地目录
            FileUtils.deleteDir(localdir);
            // The local zip sits beside the folder, not inside it, so it is deleted separately.
            new File(rootdir, planname+".zip").delete();
        }
        catch(Exception ex)
        {
            CMessageDialog.errorMessage(null, "错误", ex.getMessage());
        }

    }

    /**
     * 删除选中数据桥
     * 顶层数据桥从方案执行列表中删除, 下级数据桥从所属逻辑转换中删除
     */
    void deleteDatabridge()
    {
        // Removes a bridge from the plan's structure only: its file and its name-to-file record
        // stay, so the file is still zipped on the next save.
        DatabridgeplanWrapper curplan = getSelectedPlan();
        if (curplan == null)
        {
            CMessageDialog.warnMessage(null, "错误", "先选中方案和选中数据桥再删");
            return;
        }

        TreePath path = bridgeTree.getSelectionPath();
        if (path == null || path.getLastPathComponent() == null)
        {
            CMessageDialog.warnMessage(null, "错误", "先选中方案和选中数据桥再删");
            return;

        }

        DefaultMutableTreeNode treenode = (DefaultMutableTreeNode)path.getLastPathComponent();
        Object bridgenode = treenode.getUserObject();
        if (!(bridgenode instanceof DatabridgeexecNode))
        {
            CMessageDialog.warnMessage(null, "错误", "先选中方案和选中数据桥再删");
            return;
        }

        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)treenode.getParent();

        DatabridgeexecNode execnode = (DatabridgeexecNode)bridgenode;

        if (!YesnoDialog.yesno("删除警告", "确定删除数据桥："+execnode.databridgename+"?"))
        {
            return;
        }

        //删除本地索引表条目,
        Object parentobj = parentnode.getUserObject();
        // A parent that is not a transform means the node sits directly under the plan root, so it
        // is a top-level execution; the first execution with that name is removed.
        if (!(parentobj instanceof Ltranwrap)) //顶层数据桥
        {
            //从方案执行列表中删除数据桥
            for(int i=0;i<curplan.databridgeexecs.size();i++)
            {
                if (curplan.databridgeexecs.get(i).databridgename.equals( execnode.databridgename))
                {
                    curplan.databridgeexecs.remove(i--);
                    break;
                }
            }
        }
        else {
            // For a sub-bridge the tree's grandparent is the execution that owns the link; every
            // link on this transform pointing to this bridge name is removed, and i-- keeps the
            // index on the element that slides into place after a removal.
            Ltranwrap ltran = (Ltranwrap) parentobj;
            DefaultMutableTreeNode parentparentnode = (DefaultMutableTreeNode)parentnode.getParent();
            DatabridgeexecNode parentexecnode = (DatabridgeexecNode)parentparentnode.getUserObject();

            for(int i=0;i<parentexecnode.ltran2databridges.size();i++)
            {
                Ltran2databridge ltran2d = parentexecnode.ltran2databridges.get(i);
                if (ltran2d.ltranname.equals(ltran.ltranname) &&
                        ltran2d.subexecnode.databridgename.equals(execnode.databridgename))
                {
                    parentexecnode.ltran2databridges.remove(i--);
                }
            }
        }
        //更新方案状态
        int row = planTable.getRow();
        // A clean row is raised to status 2; a new plan's status 1 is kept.
        if (planModel.getdbStatus(row) == 0)
        {
            //刷新方案列表, 表示方案文件为更新状态
            planModel.setdbStatus(row, 2);
            planTable.tableChanged(new TableModelEvent(planModel));
        }

        //刷新列表
        refreshBridgeList(row);

    }

    /**
     * Replaces the plan list with the server's. Each command after the first in the reply is a
     * plan in JSON; null parse results are skipped. Plans start as not downloaded and unmodified,
     * so their files are fetched only when first shown. When the reply does not start with +OK, an
     * error is shown and plans and the table stay as they were.
     */
    void loadPlanList()
    {
        //从服务器下载方案清单, 并刷新到列表. 选择之后, 再下载方案文件到本地
        ClientRequest request = new ClientRequest("npdatabridge.下载数据桥方案清单");
        try {
            ServerResponse response = SendHelper.sendRequest(request);
            if (!response.getCommand().startsWith("+OK"))
            {
                throw new Exception(response.getCommand());
            }

            //刷新方案目录到数据表格
            plans.clear();

            Gson gson = new Gson();
            // Index 0 is skipped; plans start at command 1.
            for(int i=1;i<response.getCommandcount();i++)
            {
                StringCommand strcmd = (StringCommand)response.commandAt(i);
                DatabridgeplanWrapper aplan = gson.fromJson(strcmd.getString(), DatabridgeplanWrapper.class);
                if (aplan == null) continue;
                aplan.downloaded = false;
                aplan.modified = false;
                plans.add(aplan);
            }
        }
        catch(Exception ex)
        {
            log.error("error", ex);
            CMessageDialog.errorMessage(null, "错误", ex.getMessage());
            return ;

        }

        // Table rows are rebuilt in the order of plans, each with status 0, so row i always names
        // plans.get(i) right after a load.
        planModel.clearAll();
        for(int row=0;row<plans.size(); row++)
        {
            DatabridgeplanWrapper aplan = plans.get(row);
            planModel.appendRow();
            planModel.setItemValue(row, "planname", aplan.planname);
            planModel.setdbStatus(row, 0);
        }

        planTable.tableChanged(new TableModelEvent(planModel));
        // The first plan is selected when the list is not empty.
        if (planModel.getRowCount() > 0) planTable.changeSelection(0, 0, false, false);

    }

    /**
     * Double-click path: downloads the plan zip again and unpacks it into the local folder,
     * setting downloaded only when downloadPlan reports success.
     */
    void downloadSelectedPlan(int row)
    {
        DatabridgeplanWrapper aplan = findPlan(planModel.getItemValue(row, "planname"));
        if (downloadPlan(aplan.planname))
        {
            aplan.downloaded = true;
        }
    }

    /**
     * Static so it can be called without a frame. Downloads <plan>.zip into rootdir, ensures the
     * folder rootdir/<plan> exists, and extracts each entry into it. Any failure shows an error
     * dialog and returns false; a non-zero result from the downloader counts as failure.
     */
    public static boolean downloadPlan(String selecetedplan)
    {
        //下载方案文件
        FileURI fileuri = FileURI.createDatabridgeplanzip(selecetedplan+".zip");
        //下载到指定目录上
        File localdir = new File(rootdir, selecetedplan);
        if (!localdir.exists()) {
            localdir.mkdirs();
        }

        File localfile = new File(rootdir, selecetedplan+".zip");
        Unifiledownloader downloader = new Unifiledownloader(fileuri, localfile);
        try {
            int r = downloader.downloadfile();
            if (r != 0) {
                CMessageDialog.errorMessage(null, "错误", "下载失败:" + downloader.getErrormessage());
                return false;
            }

            //下载成功, 解压到方案目录
            ZipFile zipfile = new ZipFile(localfile);
            Enumeration<ZipEntry> entryiter = zipfile.getEntries();
            while (entryiter.hasMoreElements())
            {
                ZipEntry entry = entryiter.nextElement();
                File entryfile = new File(localdir, entry.getName());
                // Each entry path is resolved canonically and must stay under the plan folder; a
                // name like ../x.model points outside it and aborts the whole extraction with an
                // IOException, leaving already extracted entries in place.
                if (!isInsideDir(localdir, entryfile)) {
                    throw new IOException("压缩包条目路径无效:" + entry.getName());
                }
                ZipHelper.extractFile(localfile, entry.getName(), entryfile);
            }

        }
        catch(Exception ex)
        {
            Category.getInstance(DatabridgeuploadFrame.class).error("Error",ex);
            CMessageDialog.errorMessage(null, "错误", ex.getMessage());
            return false;

        }
        finally {
            // The downloader is closed on every path, including after a failed extraction.
            downloader.close();
        }

        return true;
    }

    /**
     * Compares canonical paths with Path.startsWith, which matches whole name elements, so
     * /root/plan2 does not count as inside /root/plan.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException
    {
        return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
    }


    /**
     * A click count above 1 downloads the plan in the current row again; single clicks are left to
     * the selection listener.
     */
    class PlanDoubleClickListener extends MouseAdapter
    {

        @Override
        public void mouseClicked(MouseEvent e)
        {
            if (e.getClickCount() > 1)
            {
                int row = planTable.getRow();
                if (row < 0 || row >= planModel.getRowCount()) return;

                downloadSelectedPlan(row);
            }
        }
    }

    /**
     * 根据方案名, 数据桥名, 打开数据桥编辑器
     */
    public void editDatabridge(String planname, String databridgename)
    {
        // Public entry for opening a bridge by plan name: it first selects the matching plan row
        // so openDatabridgeEditor marks that row as modified. If no plan has that name, the
        // selection is not changed and null is passed on.
        DatabridgeplanWrapper curplan = null;
        for(int i=0;i<plans.size(); i++)
        {
            DatabridgeplanWrapper aplan = plans.get(i);
            if (aplan.planname.equals(planname))
            {
                curplan = aplan;
                planTable.changeSelection(i,0,false,false);
                break;
            }
        }

        //打开数据桥编辑框
        openDatabridgeEditor(curplan, databridgename);
    }

    /**
     * 打开数据桥编辑器
     */
    void openDatabridgeEditor(DatabridgeplanWrapper curplan, String databridgename)
    {
        //打开数据桥编辑器
        COpframe opframe = new OpRunHepler().runOp("80", false);
        // A null frame is reported as having no right to run operation "80".
        if (opframe == null) {
            CMessageDialog.errorMessage(null, "错误",  "无权运行功能80");
            return;
        }

        //标记当前方案已修改
        int row = planTable.getRow();
        // The row is marked 2 before the editor opens, whether or not the bridge is then changed,
        // so the next saveAll uploads this plan.
        planModel.setdbStatus(row, 2);
        planTable.tableChanged(new TableModelEvent(planModel, row));

        // The frame returned for operation "80" is cast to DatabridgeFrame.
        DatabridgeFrame bridgeframe = (DatabridgeFrame)opframe;
        try {
            // The editor is then given a SetupSavedListener for this row, so every save inside the
            // editor also saves and uploads the whole plan.
            bridgeframe.openFile(curplan.getDatabridgefile(databridgename));

            //编辑器保存后, 保存并上传方案
            bridgeframe.setSetupif(new SetupSavedListener(row));
            //显示
            Clientframe.getClientframe().activeOpid("80");
        }
        catch(Exception ex)
        {
            CMessageDialog.errorMessage(null, "错误", ex.getMessage());
        }

    }
    /**
     * Holds the plan row index captured when the editor was opened; if rows are added or removed
     * afterwards, savePlan works on whichever plan then sits at that index.
     */
    class SetupSavedListener implements DatabridgesetupIF
    {
        int row = 0;
        public SetupSavedListener(int row)
        {
            super();
            this.row = row;
        }
        @Override
        public void saved()
        {
            try {
                savePlan(row);
            }
            catch(RuntimeException ex)
            {
                // savePlan reports upload failures as RuntimeException, which is shown here as a
                // dialog.
                CMessageDialog.errorMessage(null, "错误", ex.getMessage());
            }
        }
    }

    /**
     * 保存所有方案, 和所有变更
     */
    private void saveAll()
    {
        // Saves every plan whose status is not 0, in row order. The first upload failure ends the
        // loop, so later changed plans stay unsaved and keep their status; the cursor is restored
        // in every case.
        try {
            setWaitcursor();
            for (int curRow = 0; curRow < planModel.getRowCount(); curRow++) {

                //更新过或者有增删的方案
                if (planModel.getdbStatus(curRow) != 0) {
                    savePlan(curRow);

                    //修改状态到未修改
                    planModel.setdbStatus(curRow, 0);
                    planTable.tableChanged(new TableModelEvent(planModel, curRow));
                }
            }
        }
        catch(RuntimeException ex)
        {
            CMessageDialog.errorMessage(null, "错误", ex.getMessage());
        }
        finally {
            setDefaultcursor();
        }
    }

    /**
     * 新建数据桥
     * 增加一个数据桥
     */
    void newDatabridge()
    {
        // Creates a new top-level bridge: one transform named after the bridge with relate type 0,
        // and source and target data sources both named "主连接". It is written as <name>.model in
        // the plan folder, registered, added as a top-level execution and opened in the editor.
        DatabridgeplanWrapper curplan = getSelectedPlan();
        if (curplan == null)
        {
            CMessageDialog.errorMessage(null, "提示", "先选择一个方案");
            return;
        }

        String databridgename = JOptionPane.showInputDialog(null, "新数据桥名称", "");
        if (databridgename == null || databridgename.length() ==0) return;

        // The name must not match any existing top-level execution.
        for(DatabridgeexecNode d : curplan.databridgeexecs)
        {
            if (d.databridgename.equals(databridgename))
            {
                CMessageDialog.warnMessage(null, "提示", "方案中已有数据桥，不能重复加入:"+databridgename );
                return;

            }
        }

        //新数据桥的逻辑转换以数据桥名命名
        Databridgewrap aset = new Databridgewrap();
        aset.databridgename = databridgename;
        aset.srcds = new Datasourcewrap();
        aset.srcds.dsname = "主连接";

        aset.srclogictable = new Logictablewrap();
        Ltranwrap ltran = new Ltranwrap();
        ltran.ltranname = databridgename;
        ltran.relatetype = 0;
        aset.ltrans.add(ltran);

        ltran.targetds = new Datasourcewrap();
        ltran.targetds.dsname = "主连接";

        //保存在方案目录中.
        File planDir = new File(rootdir, curplan.planname);
        File bridgefile = new File(planDir, aset.databridgename+".model");

        try {
            aset.writeFile(bridgefile);
        }
        catch(Exception ex)
        {
            CMessageDialog.errorMessage(null, "错误", ex.getMessage());
            return;
        }

        Databridgenamefile namefile = new Databridgenamefile(aset.databridgename, bridgefile.getName());
        curplan.databridgenames.add(namefile);

        //数据桥左侧列表加入条目名
        int row = bridgeModel.getRowCount();
        // The row appended here is replaced right away when refreshBridgeList rebuilds the list
        // below.
        bridgeModel.appendRow();
        bridgeModel.setItemValue(row, "databridgename", aset.databridgename);
        bridgeTable.tableChanged(new TableModelEvent(bridgeModel));
        bridgeTable.changeSelection(row, 0,false,false);

        DatabridgeexecNode newexec = new DatabridgeexecNode();
        newexec.databridgename = databridgename;
        curplan.databridgeexecs.add(newexec);
        // Refreshing rebuilds the tree so the new execution shows before the editor opens.
        refreshBridgeList(planTable.getRow());

        //打开编辑框
        openDatabridgeEditor(curplan, databridgename);
    }

    /**
     * 树形显示控件
     */
    class DatabridgeTree extends JTree
    {
        /**
         * Each tree starts with a right-click listener, the icon renderer and a visible root.
         */
        public DatabridgeTree()
        {
            addMouseListener(new TreeRightClickListener());
            setCellRenderer(new TreeNodeRenderer());
            setRootVisible(true);

            // Input map 1 is the ancestor-of-focused map; key code 119 is F8, rebound here to the
            // test action in place of any earlier binding.
            InputMap im = getInputMap(1);
            KeyStroke key = KeyStroke.getKeyStroke(119, 0, false);
            im.remove(key);
            im.put(key,"test");
            getActionMap().put("test", new AbstractAction("") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    testSelectedDatabridge();
                }
            });
        }

        class TreeRightClickListener extends MouseAdapter
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Only button 3 opens the menu; other clicks keep the tree's normal behaviour.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    //右键菜单
                    showTreePopup(e.getPoint());
                }
            }
        }

        /**
         * Execution nodes get the databridge icon and transform nodes the ltran icon; other nodes
         * keep the default icon. Every row reports a fixed 400×20 preferred size.
         */
        class TreeNodeRenderer extends DefaultTreeCellRenderer
        {

            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
            {
                Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                if (!(value instanceof DefaultMutableTreeNode))
                {
                    return comp;
                }

                Object obj = ((DefaultMutableTreeNode)value).getUserObject();
                if (obj instanceof DatabridgeexecNode)
                {
                    // The icon is read from the resource again on each render call.
                    setIcon(loadIcon("databridge.png"));
                }
                else if (obj instanceof Ltranwrap)
                {
                    setIcon(loadIcon("ltran.png"));
                }

                return this;
            }

            @Override
            public Dimension getPreferredSize()
            {
                return new Dimension(400,20);
            }
        }

        /**
         * Reads an image from setup/images relative to this class's package; an IOException is
         * logged and gives null, so the node is drawn without an icon.
         */
        ImageIcon loadIcon(String aname)
        {
            InputStream in = null;
            try {
                in = getClass().getResourceAsStream("setup/images/"+aname);
                BufferedImage image = ImageIO.read(in);
                return new ImageIcon(image);
            }
            catch(IOException ex)
            {
                log.error("error", ex);
                return null;
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 加载下级数据桥, 在选中的逻辑转换下面加入下级数据桥
     */
    void importSubdatabridgeFile()
    {
        // Requires a transform node in the tree; its parent node is the execution that owns the
        // transform, and both are passed to importSubDatabridgeFile.
        DatabridgeplanWrapper curplan = getSelectedPlan();
        if (curplan == null)
        {
            CMessageDialog.errorMessage(null, "提示", "先选择一个方案");
            return;
        }

        TreePath path = bridgeTree.getSelectionPath();
        if (path == null || path.getLastPathComponent() == null)
        {
            CMessageDialog.errorMessage(null, "错误", "先选择一个逻辑转换，在逻辑转换下加入下级数据桥");
            return;

        }

        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)path.getLastPathComponent();

        if (!(selectedNode.getUserObject() instanceof Ltranwrap))
        {
            CMessageDialog.errorMessage(null, "错误", "先选择一个逻辑转换，在逻辑转换下加入下级数据桥");
            return;
        }

        Ltranwrap selectedltran = (Ltranwrap)selectedNode.getUserObject();
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
        DatabridgeexecNode parentexecnode = (DatabridgeexecNode)parentnode.getUserObject();

        importSubDatabridgeFile(curplan, parentexecnode, selectedltran);

    }

    /**
     * 创建空的数据桥
     */
    Databridgewrap createEmptyDatabridge(String databridgename)
    {
        // Skeleton bridge with a single transform named "未命名转换", relate type 0, and source and
        // target data sources named "主连接"; the source logic table is left empty for the caller to
        // fill.
        Databridgewrap aset = new Databridgewrap();
        aset.databridgename = databridgename;
        aset.srcds = new Datasourcewrap();
        aset.srcds.dsname = "主连接";

        aset.srclogictable = new Logictablewrap();
        //添加转换
        Ltranwrap ltran = new Ltranwrap();
        ltran.ltranname = "未命名转换";
        ltran.relatetype = 0;
        aset.ltrans.add(ltran);

        ltran.targetds = new Datasourcewrap();
        ltran.targetds.dsname = "主连接";

        return aset;
    }

    /**
     * 在选中的逻辑转换下加入下级数据桥
     */
    void newSubdatabridge()
    {
        // Same checks as importSubdatabridgeFile: a plan row and a selected transform node, whose
        // parent gives the owning execution.
        DatabridgeplanWrapper curplan = getSelectedPlan();
        if (curplan == null)
        {
            CMessageDialog.errorMessage(null, "提示", "先选择一个方案");
            return;
        }

        TreePath path = bridgeTree.getSelectionPath();
        if (path == null || path.getLastPathComponent() == null)
        {
            CMessageDialog.errorMessage(null, "错误", "先选择一个逻辑转换，在逻辑转换下加入下级数据桥");
            return;

        }

        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)path.getLastPathComponent();

        if (!(selectedNode.getUserObject() instanceof Ltranwrap))
        {
            CMessageDialog.errorMessage(null, "错误", "先选择一个逻辑转换，在逻辑转换下加入下级数据桥");
            return;
        }

        Ltranwrap selectedltran = (Ltranwrap)selectedNode.getUserObject();
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
        DatabridgeexecNode parentexecnode = (DatabridgeexecNode)parentnode.getUserObject();
        addSubdatabridge(selectedNode, curplan, parentexecnode, selectedltran);

    }

    /**
     * 测试选中的数据桥方案条目
     */
    void testSelectedDatabridge()
    {
        // Only a top-level execution can be tested: the node must be an execution whose parent is
        // not a transform.
        DatabridgeplanWrapper curplan = getSelectedPlan();
         if (curplan == null)
         {
             CMessageDialog.warnMessage(null, "错误", "先选中方案和选中数据桥");
             return;
         }

         TreePath path = bridgeTree.getSelectionPath();
         if (path == null || path.getLastPathComponent() == null)
         {
             CMessageDialog.warnMessage(null, "错误", "先选中方案和选中数据桥");
             return;

         }

         DefaultMutableTreeNode treenode = (DefaultMutableTreeNode)path.getLastPathComponent();

         Object bridgenode = treenode.getUserObject();
         if (!(bridgenode instanceof DatabridgeexecNode))
         {
             CMessageDialog.warnMessage(null, "错误", "先选中方案和选中数据桥");
             return;
         }

         //取父节点
         DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)treenode.getParent();
         Object parentobj = parentnode.getUserObject();
         if (parentobj instanceof Ltranwrap)
         {
             CMessageDialog.warnMessage(null, "错误", "先选中方案和选中顶级入口数据桥");
             return;

         }

         DatabridgeexecNode execnode = (DatabridgeexecNode)bridgenode;

         //测试数据桥
        testDatabridge(curplan, execnode);

    }

    /**
     * 测试数据桥. 执行逻辑转换语句
     */
    void testDatabridge(DatabridgeplanWrapper curplan, DatabridgeexecNode execnode)
    {
        // Loads the bridge, asks for a condition on its first source table with the last condition
        // used as the default, stores it in conf/databridge.properties, runs the test on the
        // server, and opens a viewer with the returned tables. Any failure is logged and shown,
        // and the cursor is restored in all cases.
        try {
            Configer configer = new Configer(new File("conf/databridge.properties"));

            //装载数据桥, 输出输入条件框
            Databridgewrap bridge = loadDatabridge(curplan, execnode.databridgename);
            // The test condition applies to the first table of the bridge's source logic table.
            Dbtablewrap rootinputtable = bridge.srclogictable.dbtables.get(0);  //测试数据桥, 输入条件为第一个根逻辑表的条件

            /**
             * 输入条件表达式历史缓存
             */
            Gson gson = new Gson();
            //根据设置获取上次查询条件
            String json = configer.get(rootinputtable.tablename+".wheres");
            // The value under <tablename>.wheres is a JSON string, so a=1 is stored as "a=1" with
            // quotes and fromJson strips them; a missing key gives an empty default.
            String wheres = json == null ? "" : gson.fromJson(json, String.class);

            //弹出条件输入表达式框
            InputtestcondDlg condDlg = new InputtestcondDlg(null, "输入测试条件", bridge.srclogictable, wheres);
            condDlg.pack();
            condDlg.setVisible(true);
            // Cancelling the dialog ends the test without saving the condition or contacting the
            // server.
            if (!condDlg.isOk()) return;

            //得到条件表达式
            //填加到历史缓存
            wheres = condDlg.getWheres();

            // The condition is saved before the request, so it is kept even if the test then
            // fails.
            json = gson.toJson(wheres);
            configer.put(rootinputtable.tablename+".wheres", json);
            configer.saveConfigfile();

            setWaitcursor();
            //向服务器执行测试
            ClientRequest request = new ClientRequest("npdatabridge.测试数据桥方案");
            ParamCommand paramcmd = new ParamCommand();
            request.addCommand(paramcmd);
            paramcmd.addParam("planname" , curplan.planname);
            paramcmd.addParam("databridgename", bridge.databridgename);
            paramcmd.addParam("entrywheres", wheres);
            ServerResponse response = SendHelper.sendRequest(request);
            if (!response.getCommand().startsWith("+OK")) {
                throw new Exception(response.getCommand());
            }

            //返回执行到了哪一步
            paramcmd = (ParamCommand)response.commandAt(1);
            // Reply layout: command 1 holds runinfo, errormessage and count, followed by count
            // data commands starting at index 2; e.g. count 3 reads commands 2, 3 and 4.
            String info = paramcmd.getValue("runinfo");
            String errmsg = paramcmd.getValue("errormessage");
            int dbcount = Integer.parseInt(paramcmd.getValue("count"));


            //逻辑表内容
            Vector<DBTableModel> dbmodels = new Vector<>();

            //返回逻辑表内容, count个
            for(int i=0, j=2; i <dbcount; i++, j++)
            {
                DataCommand datacmd = (DataCommand) response.commandAt(j);
                DBTableModel model = datacmd.getDbmodel();
                dbmodels.add(model);
            }

            //组合一个多tab的设置框, 包含所有逻辑表数据
            HashMap<String, Databridgewrap> set2files = new HashMap<>();
            // Every bridge named in the plan is loaded into a name-to-bridge map for createConds,
            // together with the tested execution name and the returned models; bridge is reused
            // here and no longer refers to the tested bridge.
            for(Databridgenamefile databridgenamefile : curplan.databridgenames)
            {
                bridge = loadDatabridge(curplan, databridgenamefile.databridegname);
                set2files.put(databridgenamefile.databridegname, bridge);
            }

            Vector<Viewlogtablecond> tablecondVector = Viewlogtablecond.createConds(curplan, set2files, execnode.databridgename, dbmodels);
            ViewlogictableFrame frame = new ViewlogictableFrame(tablecondVector);
            frame.pack();
            frame.setVisible(true);

            // The run info appears after the viewer window is shown.
            CMessageDialog.infoMessage(null, "运行信息" , info);
        }
        catch(Exception ex)
        {
            log.error("Error", ex);
            CMessageDialog.errorMessage(null, "错误", ex.getMessage());
        }
        finally {
            setDefaultcursor();
        }
    }

    /**
     * 加载下级数据桥文件
     * @param curplan 当前方案
     * @param parentexecnode 逻辑转换所属的执行数据桥
     * @param ltranwrap 加入下级数据桥的逻辑转换
     */
    void importSubDatabridgeFile(DatabridgeplanWrapper curplan, DatabridgeexecNode parentexecnode, Ltranwrap ltranwrap)
    {
        // Links each chosen bridge file under the given transform of parentexecnode. A sub-bridge
        // name already linked to this execution ends the whole import at once, while a mismatch
        // between the transform's output table and the bridge's source table only warns. A bridge
        // whose name matches a top-level execution is linked without copying or registering its
        // file again.
        if (fileChooser == null)
        {
            // Unlike importDatabridgeFile, this start folder is not made absolute.
            fileChooser = new JFileChooser(new File("."));
            fileChooser.setFileFilter(new DatabridgefileFilter());
        }

        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        fileChooser.setMultiSelectionEnabled(true);
        int r = fileChooser.showDialog(this, "打开");
        if (r != JFileChooser.APPROVE_OPTION) return;

        File files[] = fileChooser.getSelectedFiles();
        //用户选中数据桥文件, 拷贝到本地方案目录, 刷新列表
        File plandir = new File(rootdir, curplan.planname);
        if (!plandir.exists()) plandir.mkdirs();

        for(int i=0;files != null && i<files.length;i++)
        {
            File file = files[i];
            if (file.isDirectory()) continue;

            //从数据桥文件读出数据桥名,判断是否有重名的数据桥项目
            Databridgewrap aset = null;
            try {
                aset = Databridgewrap.create(file);
                if (aset == null || aset.databridgename.length() == 0) continue;
                //查找转换下级是否存在同名数据桥
                for(Ltran2databridge ltransub : parentexecnode.ltran2databridges)
                {
                    // Checked across all links of this execution, not only those on the selected
                    // transform.
                    if (ltransub.subexecnode.databridgename.equals(aset.databridgename))
                    {
                        CMessageDialog.errorMessage(null, "错误", "逻辑转换下级已有同名数据桥，不能重复加入:"+aset.databridgename );
                        return;
                    }
                }
                //检查逻辑转换输出表,与数据桥的源逻辑表是否相同
                if (ltranwrap.targetlogictable.dbtables.size() > 0
                        && aset.srclogictable.dbtables.size() > 0)
                {
                    Dbtablewrap targettable = ltranwrap.targetlogictable.dbtables.get(0);
                    Dbtablewrap srctable = aset.srclogictable.dbtables.get(0);
                    if (!targettable.tablename.equals(srctable.tablename))
                    {
                        CMessageDialog.warnMessage(null, "警告",
                                "转换输出表" + targettable.tablename + "，数据桥源逻辑表" + srctable.tablename + "不匹配");

                    }
                }

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                continue;
            }

            //检查方案中是否已有该数据桥
            boolean exists  =false;
            for(DatabridgeexecNode execnode: curplan.databridgeexecs)
            {
                if (execnode.databridgename.equals(aset.databridgename))
                {
                    exists = true;
                    break;
                }
            }

            if (!exists)
            {
                //拷贝到本地方案目录
                File localfile = new File(plandir, file.getName());
                // Copying is skipped when the chosen file already is the local file, e.g. when it
                // was picked from the plan folder itself.
                if (!file.getAbsolutePath().equals(localfile.getAbsolutePath())) {
                    try {
                        FileUtils.copyFile(file, localfile);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        continue;
                    }
                }

                //加入数据桥
                Databridgenamefile namefile = new Databridgenamefile(aset.databridgename, file.getName());
                curplan.databridgenames.add(namefile);
            }

            //加入转换下级数据桥, 不论方案中是否已经存在该数据桥
            Ltran2databridge ltransub = new Ltran2databridge();
            // The link is added whether or not the bridge was already part of the plan.
            parentexecnode.ltran2databridges.add(ltransub);
            ltransub.ltranname = ltranwrap.ltranname;

            DatabridgeexecNode subexec = new DatabridgeexecNode();
            ltransub.subexecnode = subexec;
            subexec.databridgename = aset.databridgename;
        }

        //刷新列表
        int row = planTable.getRow();
        // A clean row is raised to status 2 before the tree is rebuilt.
        if (planModel.getdbStatus(row) == 0)
        {
            //刷新方案列表, 表示方案文件为更新状态
            planModel.setdbStatus(row, 2);
            planTable.tableChanged(new TableModelEvent(planModel));
        }
        refreshBridgeList(planTable.getRow());
    }

    /**
     * 创建新数据桥, 在指定逻辑转换下
     */
    protected void addSubdatabridge(DefaultMutableTreeNode treenode, DatabridgeplanWrapper curplan, DatabridgeexecNode parentexecnode, Ltranwrap ltran)
    {
        // Creates a sub-bridge whose source logic table takes the transform's target logic table
        // name and tables, so its input is the transform's output. It is written as <name>.model,
        // registered, linked under the transform and opened in the editor. The name must not match
        // any sub-bridge already linked to this execution.
        String databridgename = JOptionPane.showInputDialog(null, "新数据桥名称", "");
        if (databridgename == null || databridgename.length() ==0) return;

        //检查转换下级是否已经有该数据桥

        for(Ltran2databridge ltransub : parentexecnode.ltran2databridges)
        {
            if (ltransub.subexecnode.databridgename.equals(databridgename))
            {
                CMessageDialog.errorMessage(null, "错误", "逻辑转换下级已有同名数据桥，不能重复加入:"+databridgename );
                return;
            }
        }

        Databridgewrap aset = createEmptyDatabridge(databridgename);
        //源逻辑表取逻辑转换的输出逻辑表
        aset.srclogictable.logictablename = ltran.targetlogictable.logictablename;
        aset.srclogictable.dbtables.addAll(ltran.targetlogictable.dbtables);

        //以数据桥名为文件名命名, 保存在方案目录下
        File planDir = new File(rootdir, curplan.planname);
        File bridgefile = new File(planDir, aset.databridgename+".model");

        try {
            // A write failure returns before anything is registered or linked.
            aset.writeFile(bridgefile);
        }
        catch(Exception ex)
        {
            CMessageDialog.errorMessage(null, "错误", ex.getMessage());
            return;
        }

        Databridgenamefile namefile = new Databridgenamefile(aset.databridgename, bridgefile.getName());
        curplan.databridgenames.add(namefile);

        Ltran2databridge subexec = new Ltran2databridge();
        parentexecnode.ltran2databridges.add(subexec);
        subexec.ltranname = ltran.ltranname;

        DatabridgeexecNode execnode = new DatabridgeexecNode();
        subexec.subexecnode = execnode;
        execnode.databridgename = databridgename;

        //数据桥左侧列表加入条目名
        int row = bridgeModel.getRowCount();
        bridgeModel.appendRow();
        bridgeModel.setItemValue(row, "databridgename", aset.databridgename);
        bridgeTable.tableChanged(new TableModelEvent(bridgeModel));
        bridgeTable.changeSelection(row, 0, false, false);

        // Refreshing rebuilds the tree, so the new sub-bridge appears under its transform.
        refreshBridgeList(planTable.getRow());

        //打开数据桥编辑框
        openDatabridgeEditor(curplan, execnode.databridgename);

    }


    /**
     * 取当前方案的数据桥, 方案未下载时先下载
     */
    public Databridgewrap loadDatabridge(DatabridgeplanWrapper curplan, String databridgename)throws Exception
    {
        // Downloads the plan first when needed but leaves downloaded unchanged, so the next call
        // for a plan still marked not downloaded downloads it again.
        String planname = curplan.planname;
        if (!curplan.downloaded)
        {
            //从服务器下载到本地目录
            downloadPlan(planname);
        }

        return curplan.getDatabridge(databridgename);
    }

    void bindShortcuts()
    {
        // Both keys are bound in the content pane's ancestor-of-focused map, so they work while
        // any component in the frame has focus: key code 120 (F9) saves all and 119 (F8) tests.
        JComponent cp = (JComponent)getContentPane();
        InputMap aMap = cp.getInputMap(1);
        aMap.put(KeyStroke.getKeyStroke(120, 0, false), "save");

        cp.getActionMap().put("save", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                saveAll();
            }
        });

        aMap.put(KeyStroke.getKeyStroke(119, 0, false), "test");

        cp.getActionMap().put("test", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                testSelectedDatabridge();
            }
        });
    }

    /**
     * 上传方案文件
     */
    void uploadPlanFile()
    {
        // Sends a plan file chosen from disk straight to the server. The file is read to get the
        // plan name; when that name is already listed, the user must confirm overwriting. The
        // server file name comes from the chosen file's own name, not from the plan name. After
        // the upload the list is reloaded from the server.
        if (fileChooser == null)
        {
            fileChooser = new JFileChooser(new File("."));
            fileChooser.setFileFilter(new DatabridgeplanfileFilter());
        }

        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        fileChooser.setMultiSelectionEnabled(false);
        int r = fileChooser.showDialog(this, "打开");
        if (r != JFileChooser.APPROVE_OPTION) return;

        try {
            File file = fileChooser.getSelectedFile();
            DatabridgeplanWrapper plan = DatabridgeplanWrapper.create(file);

            //如果有相同的方案名
            for(int i=0;i<planModel.getRowCount();i++)
            {
                String planname = planModel.getItemValue(i, "planname");
                if (!planname.equals(plan.planname)) continue;

                if (!YesnoDialog.yesno("警告",planname+"方案已存在，要覆盖继续上传吗？")) return;

                break;
            }

            //上传到服务器, 覆盖方案
            uploadPlanZip(file);
            loadPlanList();
            CMessageDialog.infoMessage(this, "成功", "成功上传了文件，需要重新运行86功能，启动相关服务。");

        }
        catch(Exception ex)
        {
            log.error("error", ex);
            CMessageDialog.errorMessage(null, "错误", ex.getMessage());
            return ;
        }
    }

    /**
     * Builds a context menu for the node under the pointer: execution nodes get edit and delete,
     * plus test when they are top-level; transform nodes get add and import of sub-bridges. The
     * root has no parent, so right-clicking it shows nothing.
     */
    void showTreePopup(Point point)
    {
        DefaultTreeModel model = (DefaultTreeModel) bridgeTree.getModel();

        //当前鼠标右键点击的节点
        TreePath path = bridgeTree.getPathForLocation(point.x, point.y);
        if (path == null) return;
        Object lastnode = path.getLastPathComponent();
        if (lastnode == null) return;

        //显示右键菜单
        JPopupMenu popmenu = new JPopupMenu();

        if (!(lastnode instanceof DefaultMutableTreeNode)) return;

        DefaultMutableTreeNode treenode = (DefaultMutableTreeNode)lastnode;

        //向上一直找父节点, 找到最上层节点, 得到方案
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)treenode.getParent();
        DefaultMutableTreeNode pnode = parentnode;
        if (pnode == null) return;

        // Walks up to the plan root; showPlan puts the plan there, so every non-root node reaches
        // it.
        while(!(pnode.getUserObject() instanceof DatabridgeplanWrapper))
        {
            pnode = (DefaultMutableTreeNode)pnode.getParent();
        }

        DatabridgeplanWrapper plan = (DatabridgeplanWrapper) pnode.getUserObject();
        if (plan == null)
            return;

        Object clickobj = treenode.getUserObject();
        if (clickobj instanceof DatabridgeexecNode)
        {
            DatabridgeexecNode execnode = (DatabridgeexecNode)clickobj;
            // An execution is top-level when its direct parent is the plan root.
            boolean topdatabridge = parentnode.getUserObject() instanceof DatabridgeplanWrapper;
            if (topdatabridge) {
                popmenu.add(new JMenuItem(new AbstractAction("测试数据桥") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        testDatabridge(plan, execnode);
                    }
                }));
            }

            //打开数据桥编辑
            popmenu.add(new JMenuItem(new AbstractAction("编辑数据桥") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    openDatabridgeEditor(plan, execnode.databridgename);
                }
            }));

            popmenu.addSeparator();
            if (topdatabridge) {
                popmenu.add(new JMenuItem(new AbstractAction("删除数据桥") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (!YesnoDialog.yesno("删除警告", "确定删除数据桥" + execnode.databridgename + "?")) {
                            return;
                        }
                        //方案里删除数据桥及其所有子数据桥, 并从树上删除
                        plan.databridgeexecs.remove(execnode);

                        // Unlike deleteDatabridge, this removes the exact execution object and
                        // takes the node out of the tree directly instead of rebuilding it.
                        model.removeNodeFromParent(treenode);

                        int row = planTable.getRow();
                        if (planModel.getdbStatus(row) == 0)
                        {
                            planModel.setdbStatus(row, 2);
                            planTable.tableChanged(new TableModelEvent(planModel));
                        }
                    }
                }));
            }
            else {
                popmenu.add(new JMenuItem(new AbstractAction("删除数据桥") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (!YesnoDialog.yesno("删除警告", "确定删除数据桥" + execnode.databridgename + "?")) {
                            return;
                        }
                        //取得父节点对应的转换和执行桥
                        Ltranwrap ltran = (Ltranwrap) parentnode.getUserObject();
                        DefaultMutableTreeNode parentparentnode = (DefaultMutableTreeNode) parentnode.getParent();
                        DatabridgeexecNode parentdatabridgeexecnode = (DatabridgeexecNode) parentparentnode.getUserObject();

                        //删除转换下级的执行数据桥方案记录
                        for (int i = 0; i < parentdatabridgeexecnode.ltran2databridges.size(); i++) {
                            Ltran2databridge ltran2d = parentdatabridgeexecnode.ltran2databridges.get(i);
                            if (ltran2d.ltranname.equals(ltran.ltranname) &&
                                    ltran2d.subexecnode.databridgename.equals(execnode.databridgename)) {
                                parentdatabridgeexecnode.ltran2databridges.remove(i--);
                            }
                        }

                        // The tree node is removed directly; the file and its name record stay in
                        // the plan.
                        model.removeNodeFromParent(treenode);

                        int row = planTable.getRow();
                        if (planModel.getdbStatus(row) == 0)
                        {
                            planModel.setdbStatus(row, 2);
                            planTable.tableChanged(new TableModelEvent(planModel));
                        }
                    }
                }));

            }

            popmenu.show(bridgeTree, point.x, point.y);
        }
        else if (clickobj instanceof Ltranwrap)
        {
            //当前执行数据桥
            DatabridgeexecNode parentexecnode = (DatabridgeexecNode)parentnode.getUserObject();
            // For a transform node, the parent node is the execution that owns it.
            Ltranwrap ltran = (Ltranwrap)clickobj;
            popmenu.add(new JMenuItem(new AbstractAction("增加下级数据桥"){

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    addSubdatabridge(treenode, plan, parentexecnode, ltran);
                }
            }));

            popmenu.add(new JMenuItem(new AbstractAction("导入下级数据桥"){

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    importSubDatabridgeFile(plan,parentexecnode,ltran);
                }
            }));

            popmenu.show(bridgeTree, point.x, point.y);
        }

    }

    /**
     * Sends one chunk per request: parameters carry the length, start position, finished flag and
     * target URI, followed by a binary command with the first readlen bytes of tmpbuf. A reply
     * whose first string does not start with +OK is thrown as an Exception carrying that reply.
     */
    void uploadChunk(File zipfile, int beginpos, int readlen, byte[] tmpbuf, String fileuri, boolean finish) throws Exception {
        ClientRequest uploadRequest = new ClientRequest("npdatabridge.上传数据桥方案文件");
        ParamCommand paramcmd = new ParamCommand();
        uploadRequest.addCommand(paramcmd);
        paramcmd.addParam("withfile","true");
        paramcmd.addParam("length", String.valueOf(readlen));
        paramcmd.addParam("startpos", String.valueOf(beginpos));
        paramcmd.addParam("finished", finish ? "true":"false");

        paramcmd.addParam("fileuri", fileuri);

        //分块数据
        BinfileCommand bcmd = new BinfileCommand(tmpbuf,0, readlen);
        // Only readlen bytes are sent, so leftover bytes from an earlier, longer chunk in the
        // reused buffer are not included.
        uploadRequest.addCommand(bcmd);

        ServerResponse response = SendHelper.sendRequest(uploadRequest);
        StringCommand rcmd = (StringCommand)response.commandAt(0);
        String cmdstr = rcmd.getString();
        if (!cmdstr.startsWith("+OK")) {
            throw new Exception(cmdstr);
        }
    }

    /**
     * 在指定控件上屏蔽F8测试热键
     */
    void disableTestKey(JComponent comp)
    {
        // Maps F8 (key code 119) in comp's ancestor-of-focused map to the key "nothing"; no action
        // for that key is added to comp's action map here.
        InputMap aMap = comp.getInputMap(1);
        aMap.put(KeyStroke.getKeyStroke(119, 0, false), "nothing");



    }
}
