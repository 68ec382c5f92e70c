/*
 * Lists the running cluster servers and sends them control commands. The list is fetched from the
 * server with svrrun.querysvrinfo rather than read directly from the table. Toolbar buttons
 * trigger three actions: an immediate library sync and reboot copied from the selected host, a
 * scheduled sync and reboot set up in ReboottimerDlg, and logging out every session. Each action
 * sends one ClientRequest through SendHelper and treats any reply not starting with +OK as an
 * error. That error is logged and shown to the user.
 */
package com.callebex.npserver.cluster.setup;

import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

import org.apache.log4j.Category;

public class Hostrun_ste extends CSteModelAp {
    Category logger = Category.getInstance(Hostrun_ste.class);

    public Hostrun_ste(CFrame frame) throws HeadlessException {
        super(frame, "主机运行管理");
    }

    public String getTablename() {
        return "np_cluster_hosts";
    }

    public String getSaveCommandString() {
        // An empty save command string; this screen only reads data and sends run commands.
        return "";
    }

    public void onstartRun() {
        // After the base start-up, the host list is loaded straight away.
        super.onstartRun();
        doRetrieve("");
    }

    protected int on_actionPerformed(String command) {
        if ("syncreboot".equals(command)) {
            syncReboot();
        } else if ("syncreboottimer".equals(command)) {
            syncRebootTimer();
        } else if ("removeallsession".equals(command)) {
            removeAllSession();
        }
        // The three toolbar commands are handled here, but every command, including those three,
        // is still passed on to the base class.
        return super.on_actionPerformed(command);
    }

    void syncReboot() {
        // With zero or one row there is no other server to sync, so the method returns before any
        // request.
        if (dbmodel.getRowCount() <= 1) {
            errorMessage("", "两台以上服务器组成集群才有意义。");
            return;
        }
        int[] rows = table.getSelectedRows();
        if (rows == null || rows.length == 0) {
            errorMessage("", "选一个或多个服务器再同步重启");
            return;
        }
        // Only the first selected row is used; it is the source server that the other servers copy
        // from.
        int row = rows[0];
        String ip = dbmodel.getItemValue(row, "ip");
        String port = dbmodel.getItemValue(row, "port");
        String fromsvrinstanceid = dbmodel.getItemValue(row, "svrinstanceid");
        String svrhp = ip + ":" + port;
        // Nothing is sent unless the user confirms in the warning dialog.
        boolean yes = YesnoDialog.yesno("重启警告"
                , "其它服务器都从" + svrhp + "复制文件，并重新启动tomcat服务器，继续？");
        if (!yes) {
            return;
        }
        ClientRequest req = new ClientRequest("svrrun.synclib");
        ParamCommand cmd = new ParamCommand();
        req.addCommand(cmd);
        // The source is identified by its svrinstanceid, while ip:port appears only in the
        // confirmation text.
        cmd.addParam("copyfromsvrinstanceid", fromsvrinstanceid);
        cmd.addParam("synclib", "true");
        cmd.addParam("reboot", "true");
        try {
            ServerResponse res = SendHelper.sendRequest(req);
            // A null response, or a response with no command, is reported as sent rather than as a
            // failure.
            if (res == null || res.getCommand() == null) {
                infoMessage("成功", "更新重启指令已发出");
                return;
            }
            // Any reply not starting with +OK is thrown so that the catch below logs it and shows
            // its text.
            if (!res.getCommand().startsWith("+OK")) {
                throw new Exception(res.getCommand());
            }
            infoMessage("成功", "更新重启指令已发出");
        } catch (Exception e) {
            logger.error("error", e);
            errorMessage("error", e.getMessage());
        }

    }

    public void doRetrieve(String wheres) {
        // The where clause is ignored; every retrieve reloads the full host list from the server.
        loadHosts();
    }

    void loadHosts() {
        ClientRequest req = new ClientRequest("svrrun.querysvrinfo");
        try {
            setWaitCursor();
            ServerResponse res = SendHelper.sendRequest(req);
            if (!res.getCommand().startsWith("+OK")) {
                throw new Exception(res.getCommand());
            }
            // The DataCommand holding the rows is read from command index 1 of the response.
            DataCommand dcd = (DataCommand) res.commandAt(1);
            DBTableModel dm = dcd.getDbmodel();
            // The local rows are cleared before the fetched model is bound, so reloading replaces
            // the list instead of appending to it.
            this.dbmodel.clearAll();
            this.dbmodel.bindMemds(dm);
            // Each bound row's status is reset to 0, the unchanged state, before the table is
            // redrawn.
            for (int r = 0; r < this.dbmodel.getRowCount(); r++) {
                this.dbmodel.setdbStatus(r, 0);
            }
            tableChanged();
            // Row 0 is selected before the sort, so after sorting the selection may sit on a
            // different host.
            if (this.dbmodel.getRowCount() > 0) {
                table.changeSelection(0, 0, false, false);
            }
            // Sorts by ip ascending, then by port ascending.
            this.dbmodel.sort("ip:asc:port:asc");
            sumdbmodel.fireDatachanged();
        } catch (Exception e) {
            logger.error("error", e);
            errorMessage("error", e.getMessage());
        } finally {
            // The wait cursor is restored even when the request or the binding fails.
            setDefaultCursor();
        }

    }

    public void doQuery() {
        // A query ignores any conditions and does the same full reload as a retrieve.
        loadHosts();
    }

    void removeAllSession() {
        if (!YesnoDialog.yesno(Clientframe.getClientframe(), "警告", "本服务所有已登录用户下线，如果使用redis集群，所有服务器用户下线,继续？")) {
            return;
        }
        // The request carries an empty ParamCommand with no parameters.
        ClientRequest req = new ClientRequest("svrrun.removeallsession");
        ParamCommand cmd = new ParamCommand();
        req.addCommand(cmd);
        try {
            ServerResponse res = SendHelper.sendRequest(req);
            if (!res.getCommand().startsWith("+OK")) {
                throw new Exception(res.getCommand());
            }
            infoMessage("成功", "所有用户已下线");
        } catch (Exception e) {
            logger.error("error", e);
            errorMessage("error", e.getMessage());
        }
    }

    void syncRebootTimer() {
        // Passes the whole host model and the current row, so the dialog can list every host and
        // preselect the current one.
        ReboottimerDlg d = new ReboottimerDlg(Clientframe.getClientframe(), title, dbmodel, getRow());
        d.pack();
        // The dialog is modal, so setVisible blocks here until it is closed.
        d.setVisible(true);
        // If the dialog was cancelled, no request is sent.
        if (!d.isOk()) return;
        String copyfromip = d.getCopyfromip();
        String strategy = d.getStrategy();
        String reboothour = d.getReboothour();
        String rebootminute = d.getRebootminute();
        // The four values from the dialog are sent as strings, exactly as it returns them.
        ClientRequest req = new ClientRequest("svrrun.synclibtimer");
        ParamCommand cmd = new ParamCommand();
        req.addCommand(cmd);
        cmd.addParam("copyfromip", copyfromip);
        cmd.addParam("strategy", strategy);
        cmd.addParam("reboothour", reboothour);
        cmd.addParam("rebootminute", rebootminute);
        try {
            ServerResponse res = SendHelper.sendRequest(req);
            if (!res.getCommand().startsWith("+OK")) {
                throw new Exception(res.getCommand());
            }
            infoMessage("成功", "定时更新重启指令已发出");
        } catch (Exception e) {
            logger.error("error", e);
            errorMessage("error", e.getMessage());
        }
    }

    protected CStetoolbar createToolbar() {
        // Each button's command string matches a branch in on_actionPerformed.
        CStetoolbar tb = super.createToolbar();
        tb.addCommandbutton("同步重启", "syncreboot", "同步重启");
        tb.addCommandbutton("定时同步重启", "syncreboottimer", "定时同步重启");
        tb.addCommandbutton("所有用户下线", "removeallsession", "所有用户下线");
        return tb;
    }
}
