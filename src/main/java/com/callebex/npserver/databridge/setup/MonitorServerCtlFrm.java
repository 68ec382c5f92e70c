/*
 * Runs a Swing window for controlling monitor servers, with a server tree on the left and tabs on
 * the right for the selected server's run status and its data bridges. At construction it loads
 * the server list once through a request, then starts a daemon poller that fetches run status
 * every five seconds and copies it into the shared servers object. The poller then refreshes the
 * tree, the status panel and the data-bridge table on the event thread. Start, stop, refresh and
 * reset actions notify the shared lock so the poller polls again at once instead of waiting out
 * its five seconds.
 */
package com.callebex.npserver.databridge.setup;

import com.google.gson.Gson;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.databridge.wrapper.DatabridgeMonitorSvrWrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeMonitorSvrsWrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeMonitorWrap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

/**
 * 监控服务器
 */
public class MonitorServerCtlFrm extends COpframe{
    private DBTableModel tableModel;
    private CEditableTable table;
    private MonitorsvrMenutree menuTree;
    /**
     * Holds the server list that the tree, the table, save and the poller all read; loadServers
     * replaces it, and the poller updates its status fields in place.
     */
    private DatabridgeMonitorSvrsWrap servers=null;
    private JSplitPane splitPane;
    private DatabridgeMonitorSvrWrap selectedServer;
    /**
     * Not read or written anywhere in this class.
     */
    HashMap<String,String> statusMap=new HashMap<>();
    private JTabbedPane tabbedPane;
    Category logger= Category.getInstance(MonitorServerCtlFrm.class);
    private StatusPanel statusPanel;
    /**
     * Monitor the poller waits on for up to 5000 ms; any notifyAll on it cuts that wait short so a
     * fresh status poll follows right after a user action.
     */
    Object lock= new Object();
    private MonitorPoller poller;
    /**
     * These four components are built inside StatusPanel but kept on the frame so that the
     * poller's event-thread update can reach them directly.
     */
    private CPlainTextField statusField;
    private JButton startButton;
    private JButton stopButton;
    private JTextArea runInfoArea;

    /**
     * The order matters: initLayout calls loadServers, so servers and the UI components exist
     * before the poller thread first reads them.
     */
    public MonitorServerCtlFrm()
        throws HeadlessException {
        servers=new DatabridgeMonitorSvrsWrap();
        initLayout();
        bindSaveKey();
        poller=new MonitorPoller();
        Thread th=new Thread(poller);
        // As a daemon the poller thread does not keep the JVM alive once the window is gone.
        th.setDaemon(true);
        th.start();
    }

    void initLayout() {
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(createToolBar(), BorderLayout.NORTH);

        splitPane=new JSplitPane();
        contentPane.add(splitPane,BorderLayout.CENTER);

        menuTree=new MonitorsvrMenutree();
        menuTree.addTreeSelectionListener(new TreeSelectionHandler());
        splitPane.setLeftComponent(menuTree);
        splitPane.setDividerLocation(300);

        tabbedPane=new JTabbedPane();
        splitPane.setRightComponent(tabbedPane);

        statusPanel=new StatusPanel();
        tabbedPane.add("服务器运行状态",statusPanel);

        // The returned scroll pane is not used; only the table field set inside createTablePane is
        // wrapped again below.
        createTablePane();
        JScrollPane scrollPane = new JScrollPane(table);
        tabbedPane.add("相关数据桥",scrollPane);

        loadServers();
    }

    /**
     * Builds the column metadata for the data-bridge table, where name, plan and timestamp are
     * read-only and the use-status column is shown as a checkbox, then creates the model and a
     * read-only table over it.
     */
    JScrollPane createTablePane() {
        Vector tblMeta = new Vector();
        DBColumnDisplayInfo dcd;
        dcd = new DBColumnDisplayInfo("databridgename","varchar", "数据桥名");
        dcd.setReadonly(true);
        dcd.setTablecolumnwidth(200);
        tblMeta.add(dcd);

        dcd = new DBColumnDisplayInfo("planname", "varchar", "数据桥方案");
        dcd.setReadonly(true);
        dcd.setTablecolumnwidth(120);
        tblMeta.add(dcd);
        dcd = new DBColumnDisplayInfo("timestampvalue", "varchar", "时间戳");
        dcd.setReadonly(true);
        dcd.setTablecolumnwidth(120);
        tblMeta.add(dcd);

        dcd = new DBColumnDisplayInfo("usestatus", "number", "启用");
        dcd.setEditcomptype("checkbox");
        tblMeta.add(dcd);

        tableModel = new DBTableModel(tblMeta);
        table = new CEditableTable(new Sumdbmodel(
                tableModel));
        table.setReadonly(true);
        return new JScrollPane(table);
    }

    private Component createToolBar() {
        JPanel toolBar=new JPanel();
        toolBar.setLayout(new FlowLayout(FlowLayout.LEADING));

        toolBar.add(new JLabel("启动、关闭服务。"));

        JButton btn;
        btn = new JButton(new AbstractAction("全部启动") {
            public void actionPerformed(ActionEvent evt) {
                startAll();
            };
        });
        toolBar.add(btn);

        btn = new JButton(new AbstractAction("全部停止") {
            public void actionPerformed(ActionEvent evt) {
                stopAll();
            };
        });
        toolBar.add(btn);

        btn = new JButton(new AbstractAction("重置时间戳") {
            public void actionPerformed(ActionEvent evt) {
                resetTimestamp();
            };
        });
        toolBar.add(btn);

        return toolBar;
    }

    /**
     * Stops every known server in one request; the names are joined with ':' in list order, so
     * servers "a" and "b" are sent as "a:b". On a +OK reply it wakes the poller so the new status
     * shows at once; any other reply or error goes to an error dialog.
     */
    protected void stopAll() {
        ClientRequest cq = new ClientRequest("npdatabridge.关闭数据桥服务器");
        ParamCommand cmd=new ParamCommand();
        cq.addCommand(cmd);
        StringBuffer sb=new StringBuffer();
        for (DatabridgeMonitorSvrWrap server:servers.mservers){
            if (sb.length()>0){
                sb.append(":");
            }
            sb.append(server.servername);
        }
        cmd.addParam("mservername",sb.toString());
        try {
            ServerResponse response = SendHelper.sendRequest(cq);
            if (!response.getCommand().startsWith("+OK")) {
                throw new Exception(response.getCommand());
            }
            synchronized (lock){
                lock.notifyAll();
            }
        } catch (Exception e1) {
            CMessageDialog.errorMessage((Frame) null,"错误",e1.getMessage());
        }
    }

    /**
     * Same as stopAll but sends the start request; the colon-joined name list and the poller
     * wake-up work identically.
     */
    protected void startAll() {
        ClientRequest cq = new ClientRequest("npdatabridge.启动数据桥服务器");
        ParamCommand cmd=new ParamCommand();
        cq.addCommand(cmd);
        StringBuffer sb=new StringBuffer();
        for (DatabridgeMonitorSvrWrap server:servers.mservers){
            if (sb.length()>0){
                sb.append(":");
            }
            sb.append(server.servername);
        }
        cmd.addParam("mservername",sb.toString());
        try {
            ServerResponse response = SendHelper.sendRequest(cq);
            if (!response.getCommand().startsWith("+OK")) {
                throw new Exception(response.getCommand());
            }
            synchronized (lock){
                lock.notifyAll();
            }
        } catch (Exception e1) {
            CMessageDialog.errorMessage((Frame) null,"错误",e1.getMessage());
        }
    }

    /**
     * A server node selects that server and shows the status tab (index 0); a Monitorservers child
     * node takes its parent node's server and shows the data-bridge tab (index 1). Any other node
     * type leaves the current server and tabs as they are.
     */
    class TreeSelectionHandler implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent event) {
            TreePath path=menuTree.getSelectionPath();
            if (path==null) return;
            Object selcomp;
            selcomp = path.getLastPathComponent();
            if (selcomp==null){
                return;
            }
            clearSelection();
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) selcomp;
            Object obj=node.getUserObject();
            if (obj instanceof DatabridgeMonitorSvrWrap){
                selectedServer = (DatabridgeMonitorSvrWrap) obj;
                statusPanel.setServer(selectedServer);
                loadMonitors(selectedServer);
                tabbedPane.setSelectedIndex(0);
            }else if(obj instanceof DatabridgeMonitorSvrWrap.Monitorservers){
                DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) node.getParent();
                selectedServer = (DatabridgeMonitorSvrWrap) parentnode.getUserObject();
                loadMonitors(selectedServer);
                statusPanel.setServer(selectedServer);
                tabbedPane.setSelectedIndex(1);
            }
        }
    }

    void clearSelection() {
    }

    /**
     * Rebuilds the table from the server's monitor list in list order; r is read before appendRow,
     * so with 2 rows already present the new row gets index 2. usestatus becomes a string through
     * concatenation. After the model is filled, tableChanged makes the view redraw, and the first
     * cell is selected only when at least one row exists.
     */
    void loadMonitors(DatabridgeMonitorSvrWrap selectedServer) {
        tableModel.clearAll();
        for (DatabridgeMonitorWrap monitor:selectedServer.databridgemonitors){
            int r=tableModel.getRowCount();
            tableModel.appendRow();
            tableModel.setItemValue(r,"planname",monitor.planname);
            tableModel.setItemValue(r,"databridgename",monitor.databridgename);
            tableModel.setItemValue(r,"timestampvalue",monitor.timestampvalue);
            tableModel.setItemValue(r,"usestatus",monitor.usestatus+"");
        }
        table.tableChanged(new TableModelEvent(tableModel));
        int r=tableModel.getRowCount();
        if (r>0) {
            table.changeSelection(0, 0, false, false);
        }
    }

    /**
     * stopEdit runs first so an edit still open in a cell is ended before sending. The whole
     * servers object, status fields merged by the poller included, is sent as JSON under
     * "gstring", and the outcome is shown in a success or error dialog.
     */
    void saveMonitors() {
        table.stopEdit();
        clearSelection();
        ClientRequest cq = new ClientRequest("npdatabridge.保存数据桥监控");
        ParamCommand cmd=new ParamCommand();
        cq.addCommand(cmd);
        cmd.addParam("gstring", new Gson().toJson(servers));
        try {
            ServerResponse response = SendHelper.sendRequest(cq);
            if (!response.getCommand().startsWith("+OK")) {
                throw new Exception(response.getCommand());
            }
            CMessageDialog.infoMessage((Frame) null,"成功","保存成功");
        } catch (Exception e) {
            CMessageDialog.errorMessage((Frame) null,"错误",e.getMessage());
        }
    }

    void loadServers() {
        ClientRequest cq = new ClientRequest("npdatabridge.查询数据桥监控");
        try {
            ServerResponse response = SendHelper.sendRequest(cq);
            // A reply that is not +OK is shown, and the servers set stays as it was before.
            if (!response.getCommand().startsWith("+OK")) {
                throw new Exception(response.getCommand());
            }
            // The server list arrives as JSON in the "gstring" parameter of the second command of
            // the reply.
            ParamCommand cmd = (ParamCommand) response.commandAt(1);
            servers=new Gson().fromJson(cmd.getValue("gstring"), DatabridgeMonitorSvrsWrap.class);
            menuTree.bind(servers);
            menuTree.expandAll();
            // On an empty list no server is made active, and the status panel stays without a
            // server until the user picks one.
            if (servers.mservers.size()>0) {
                menuTree.activeByobject(servers.mservers.get(0));
            }
        } catch (Exception e) {
            logger.error("error",e);
            CMessageDialog.errorMessage((Frame) null,"错误",e.getMessage());
        }
    }

    /**
     * Binds F9 to saving whenever focus is anywhere inside the content pane, not only when the
     * pane itself holds focus.
     */
    void bindSaveKey() {
        JComponent c=(JComponent) getContentPane();
        c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9,0,false),"save");
        c.getActionMap().put("save",new AbstractAction() {
            public void actionPerformed(ActionEvent actionevent) {
                saveMonitors();
            }
        });
    }

    /**
     * 状态面板。
     */
    class StatusPanel extends JPanel {
        /**
         * The server whose status is shown; the poller reads it on every cycle, and null means
         * nothing has been chosen yet.
         */
        DatabridgeMonitorSvrWrap server;
        private JButton refreshButton;
        private JLabel statusLabel;

        public StatusPanel() {
            setLayout(new BorderLayout());
            Component controls=createControls();
            add(controls,BorderLayout.NORTH);
            // Assigns the frame's runInfoArea field, so the poller writes run info into this
            // panel's text area.
            runInfoArea =new JTextArea();
            runInfoArea.setEditable(false);
            add(new JScrollPane(runInfoArea),BorderLayout.CENTER);
        }

        JPanel createControls() {
            JPanel toolBar=new JPanel();
            toolBar.setLayout(new FlowLayout(FlowLayout.LEADING));
            statusLabel=new JLabel("状态");
            toolBar.add(statusLabel);
            statusLabel.setPreferredSize(new Dimension(300,30));
            statusField =new CPlainTextField();
            toolBar.add(statusField);
            statusField.setPreferredSize(new Dimension(50,30));
            statusField.setEditable(false);

            startButton =new JButton(new AbstractAction("启动",loadIcon("switchon.png")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    startServer();
                }
            });
            toolBar.add(startButton);

            stopButton =new JButton(new AbstractAction("关闭",loadIcon("switchoff.png")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    stopServer();
                }
            });
            toolBar.add(stopButton);

            refreshButton=new JButton(new AbstractAction("刷新") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Refresh re-applies the current server, which updates the label and wakes the
                    // poller for an immediate status fetch.
                    if (server!=null) {
                        setServer(server);
                    }
                }
            });
            toolBar.add(refreshButton);
            return toolBar;
        }

        /**
         * Starts only the server shown in this panel and does nothing when none is selected; on
         * +OK it wakes the poller so the buttons and status field update.
         */
        void startServer() {
            if (server==null) return;
            ClientRequest cq = new ClientRequest("npdatabridge.启动数据桥服务器");
            ParamCommand cmd=new ParamCommand();
            cq.addCommand(cmd);
            cmd.addParam("mservername",server.servername);
            try {
                ServerResponse response = SendHelper.sendRequest(cq);
                if (!response.getCommand().startsWith("+OK")) {
                    throw new Exception(response.getCommand());
                }
                synchronized (lock){
                    lock.notifyAll();
                }
            } catch (Exception e1) {
                CMessageDialog.errorMessage((Frame) null,"错误",e1.getMessage());
            }
        }

        /**
         * Stops only the shown server; on +OK it calls setServer, which updates the label and
         * wakes the poller the same way startServer does.
         */
        void stopServer() {
            if (server==null) return;
            ClientRequest cq = new ClientRequest("npdatabridge.关闭数据桥服务器");
            ParamCommand cmd=new ParamCommand();
            cq.addCommand(cmd);
            cmd.addParam("mservername",server.servername);
            try {
                ServerResponse response = SendHelper.sendRequest(cq);
                if (!response.getCommand().startsWith("+OK")) {
                    throw new Exception(response.getCommand());
                }
                setServer(server);
            } catch (Exception e1) {
                CMessageDialog.errorMessage((Frame) null,"错误",e1.getMessage());
            }
        }

        /**
         * Must receive a non-null server, since its name is read at once; notifying the lock makes
         * the poller refresh the panel for the new server without waiting.
         */
        public void setServer(DatabridgeMonitorSvrWrap server) {
            this.server=server;
            statusLabel.setText(server.servername+"状态");
            synchronized (lock){
                lock.notifyAll();
            }
        }
    }

    /**
     * 轮询监控服务器。
     */
    class MonitorPoller implements Runnable{
        /**
         * Set by run so that stop can interrupt the thread blocked in lock.wait; while th is null,
         * stop only sets the flag.
         */
        Thread th;
        boolean stopped=false;

        @Override
        public void run() {
            th = Thread.currentThread();
            while (!stopped){
                ClientRequest cq = new ClientRequest("npdatabridge.查询数据桥服务器运行状态");
                ParamCommand cmd=new ParamCommand();
                cq.addCommand(cmd);

                try {
                    ServerResponse response = SendHelper.sendRequest(cq);
                    if (!response.getCommand().startsWith("+OK")) {
                        throw new Exception(response.getCommand());
                    }
                    StringCommand scmd = (StringCommand) response.commandAt(1);
                    String gstring=scmd.getString();

                    DatabridgeMonitorSvrsWrap mservers = new Gson().fromJson(gstring, DatabridgeMonitorSvrsWrap.class);
                    //只提取运行状态。
                    for (DatabridgeMonitorSvrWrap svr:mservers.mservers){
                        for (int i=0;i< servers.mservers.size();i++){
                            DatabridgeMonitorSvrWrap server= servers.mservers.get(i);
                            if (server.servername.equals(svr.servername)){
                                //同一监控服务器。
                                server.runningstatus=svr.runningstatus;
                                server.errorcount=svr.errorcount;
                                server.runinfos=svr.runinfos;
                                for (DatabridgeMonitorWrap rt_dbm:svr.databridgemonitors){       //回来的数据桥管控。
                                    for (int j=0;j<server.databridgemonitors.size();j++){
                                        DatabridgeMonitorWrap dbm=server.databridgemonitors.get(j);                //服务器端管控。
                                        if (dbm.databridgename.equals(rt_dbm.databridgename)){
                                            dbm.timestampvalue=rt_dbm.timestampvalue;
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                } catch (Exception e1) {
                    // the servers keep the last status, and the next poll tries again
                    logger.error("error",e1);
                }

                try {
                    // invokeAndWait makes the poller wait until the event thread has applied the
                    // update, so the UI is never more than one refresh behind; if this step fails,
                    // the poller thread ends.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            menuTree.invalidate();
                            menuTree.validate();
                            menuTree.repaint();
                            if (statusPanel.server !=null){
                                runInfoArea.setText(statusPanel.server.getRunstring());
                                // A runningstatus of 0 shows the server as closed and enables only
                                // start; any other value shows it as running and enables only
                                // stop.
                                if (statusPanel.server.runningstatus==0){
                                    statusField.setText("已关闭");
                                    startButton.setEnabled(true);
                                    stopButton.setEnabled(false);
                                }else{
                                    statusField.setText("运行中");
                                    startButton.setEnabled(false);
                                    stopButton.setEnabled(true);
                                }
                                // The table is rebuilt on every cycle so new timestamps appear,
                                // which also moves the table selection back to the first row.
                                loadMonitors(statusPanel.server);
                            }
                        }
                    });
                } catch (Exception e1) {
                    logger.error("error",e1);
                    return;
                }

                synchronized (lock){
                    try {
                        // Sleeps at most 5000 ms between polls; a notifyAll from a user action
                        // ends the wait early, and an interrupt from stop ends the thread.
                        lock.wait(5000);
                    } catch (InterruptedException e) {
                        logger.error("error",e);
                        return;
                    }
                }

            }
        }

        /**
         * Setting stopped ends the loop at its next check, and the interrupt wakes the thread out
         * of lock.wait so it can return without waiting out the 5000 ms.
         */
        public void stop() {
            stopped=true;
            if (th!=null){
                th.interrupt();
            }
        }
    }

    /**
     * When the window starts closing, the poller is stopped first so it makes no further requests
     * or UI updates, then default handling runs.
     */
    protected void processWindowEvent(WindowEvent evt) {
        if (evt.getID()==WindowEvent.WINDOW_CLOSING) {
            if (poller!=null){
                poller.stop();
            }
        }
        super.processWindowEvent(evt);
    }

    /**
     * Loads the image from an "images/" path relative to this class's package; a missing resource
     * gives a null stream, which ImageIO.read rejects with an exception, so the method returns
     * null and the button is shown without an icon.
     */
    ImageIcon loadIcon(String s) {
        InputStream is=null;
        try {
            is=getClass().getResourceAsStream("images/"+s);
            BufferedImage bufferedImage = ImageIO.read(is);
            return new ImageIcon(bufferedImage);
        } catch (Exception e) {
            logger.error("error load "+s,e);
            return null;
        }finally {
            if (is!=null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks for confirmation first, with a warning that the reset is only needed after the database
     * server's clock has been set back. On +OK it wakes the poller so new timestamps appear, and
     * it tells the user to restart the service.
     */
    void resetTimestamp(){
        if (!YesnoDialog.yesno("警告","只有将oracle服务器时间调慢后才需要重置，继续？")){
            return;
        }
        ClientRequest cq = new ClientRequest("npdatabridge.重置时间戳");
        ParamCommand cmd=new ParamCommand();
        cq.addCommand(cmd);
        try {
            ServerResponse response = SendHelper.sendRequest(cq);
            if (!response.getCommand().startsWith("+OK")) {
                throw new Exception(response.getCommand());
            }
            synchronized (lock){
                lock.notifyAll();
            }
            CMessageDialog.infoMessage((Frame) null,"成功","重置时间戳成功，请重新启动服务。");
        } catch (Exception e) {
            CMessageDialog.errorMessage((Frame) null,"错误",e.getMessage());
        }
    }

    /**
     * Sets the debug, develop and connection parameters before the frame is constructed, because
     * the constructor sends requests straight away.
     */
    public static void main(String[] args){
        DefaultNPParam.debug=1;
        DefaultNPParam.develop=1;
        DefaultNPParam.debugdbsid="orcl";
        DefaultNPParam.debugdbip="203.0.113.10";
        DefaultNPParam.debugdbusrname="dbuser";
        DefaultNPParam.debugdbpasswd="<db-password>";
        DefaultNPParam.prodcontext="npserver";
        MonitorServerCtlFrm np = new MonitorServerCtlFrm();
        np.pack();
        np.setVisible(true);
    }
}
