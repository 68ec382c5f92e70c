/*
 * Client-side editor for scheduled tasks over the NP_TASK_v view. Its toolbar commands add tasks
 * from a service picker, edit trigger settings, and start or stop tasks. Setting changes are
 * written into the current row and saved silently. After each save, on_aftersave asks the server
 * to build the task's actual parameters if none exist yet, then requeries and restores the
 * selected row. Start checks the row and its actual parameters before sending a control command.
 * The useStatus value "1", as reported by createAutoRefreshPanel, decides which commands are
 * allowed.
 */
package com.callebex.bgtask.client.mag_engine.task;

import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.bgtask.client.mag_engine.BgtaskManagerFrame;
import com.callebex.bgtask.client.mag_engine.SettingDialog;
import com.callebex.bgtask.client.reg_service.ServiceHov;
import com.callebex.bgtask.comm.entity.Setting;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CTimeSteModel;
import com.callebex.np.util.SendHelper;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Toolkit;

import org.apache.log4j.Logger;

/**
 * 定时任务ste
 */
public class NP_task_ste extends CTimeSteModel
{
    private static final Logger logger = Logger.getLogger(NP_task_ste.class);

    /**
     * Stays null unless the constructor receives a BgtaskManagerFrame; it is the owner passed to
     * the service picker and the setting dialog.
     */
    public BgtaskManagerFrame frame = null;

    public NP_task_ste(CFrame frame) throws HeadlessException
    {
        super(frame, "任务管理");
        if (frame instanceof BgtaskManagerFrame)
        {
            this.frame = (BgtaskManagerFrame) frame;
        }
    }

    @Override
    public String getTablename()
    {
        return "NP_TASK_v";
    }

    @Override
    public boolean isShowformonly()
    {
        return false;
    }

    @Override
    protected void on_retrieved()
    {
        super.on_retrieved();
        // The form is hidden after every retrieve, so the grid stays the visible view.
        doHideform();
    }

    @Override
    public void on_doubleclick(int row, int col)
    {
        // Editing is allowed only when useStatus is not "1"; a confirmed dialog's setting is
        // applied to the current row and saved at once.
        SettingDialog dia = showSettingDialog(!createAutoRefreshPanel());

        if (dia.isOk())
        {
            applySetting(this.getRow(), dia.getSetting());
        }
        else
        {
            System.out.println("取消！");
        }
    }

    /**
     * Null, "" and whitespace-only text are all treated as empty; for example "  " counts as
     * empty.
     */
    static boolean isEmpty(String str)
    {
        if (str == null)
            return true;

        if (str.trim().equals(""))
            return true;

        return false;
    }

    public String getSaveCommandString()
    {
        return "nptask:保存定时任务";
    }

    public synchronized void doRequery()
    {
        // When no earlier select exists, this falls back to selecting the whole view, so a requery
        // before any retrieve still loads rows.
        if (this.lastselectsql == null || this.lastselectsql.length() == 0)
        {
            this.lastselectsql = " select * from " + getTablename();
        }
        super.doRequery();
    }

    protected int on_checkrow(int row, DBTableModel saveddbmodel)
    {
        // Returning -1 rejects the row before it is saved; otherwise the base class checks apply.
        if (saveddbmodel.getItemValue(row, "serviceid").equals(""))
        {
            this.infoMessage("提示", "服务ID不能为空");
            return -1;

        }
        return super.on_checkrow(row, saveddbmodel);
    }

    boolean isNewRow(int row)
    {
        // Start and stop proceed only for rows whose dbStatus is 0.
        return (this.getdbStatus(row) == 0);
    }

    protected int on_actionPerformed(String actioncommand)
    {
        if (actioncommand.equals("启动"))
        {
            // -1 means no row is selected, so nothing is sent.
            if (this.getRow() == -1)
                return -1;
            if (!isNewRow(this.getRow()))
            {
                this.infoMessage("提示", "请先保存！");
                return -1;
            }

            // useStatus "1" counts as already running, so start is refused.
            if (createAutoRefreshPanel())
            {
                this.infoMessage("提示", "任务已经是启动状态！");
                return -1;
            }

            // 检查
            // 1、 taskid和serviceid 是否为空
            // 2、 runtype 是否为空
            // 3、 nexttime 是否为空
            // 4、 服务参数值是否为空
            String taskid = getItemValue(getRow(), "taskid");
            String serviceid = getItemValue(getRow(), "serviceid");
            String runtype = getItemValue(getRow(), "runtype");
            String nexttime = getItemValue(getRow(), "nexttime");

            if (isEmpty(taskid))
            {
                this.infoMessage("提示", "任务ID为空无法启动任务,请先保存任务！");
                return -1;
            }

            if (isEmpty(serviceid))
            {
                this.infoMessage("提示", "服务ID为空无法启动任务,请先选择服务！");
                return -1;
            }

            if (isEmpty(runtype))
            {
                this.infoMessage("提示", "启动类别为空无法启动任务，请先对任务进行触发设置！");
                return -1;
            }

            if (isEmpty(nexttime))
            {
                this.infoMessage("提示", "下次执行时间为空无法启动任务，请先对任务进行触发设置！");
                return -1;
            }
            // 查询实际参数表
            String sql = "select * from NP_TASK_SERVICE_REALPARAM_V where taskid="
                    + sqlLiteral(taskid) + " and serviceid = "
                    + sqlLiteral(serviceid);
            RemotesqlHelper helper = new RemotesqlHelper();
            DBTableModel param_dm = null;
            try
            {
                // Reads up to 9999 rows; if the query throws, param_dm stays null and the loop
                // below is skipped, so start continues without parameter checks.
                param_dm = helper.doSelect(sql, 0, 9999);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // 遍历实际参数表 nullable为1的参数值(paramvalue)不能为空
            boolean isLogService = getServiceType(serviceid).equals("2");
            // Service type "2" turns on the extra levels check, and a failed type lookup yields
            // "", which skips it. The first row that breaks a rule stops the start with a message
            // naming that parameter.
            for (int i = 0; param_dm != null && i < param_dm.getRowCount(); i++)
            {
                if (param_dm.getItemValue(i, "nullable").equals("1")
                        && param_dm.getItemValue(i, "paramvalue").equals(""))
                {
                    this.infoMessage("提示", "服务入口参数:"
                            + param_dm.getItemValue(i, "paramname") + "不能为空");
                    return -1;
                }
                if (isLogService)
                {
                    // Only a parameter named levels is checked, and only for type "2" services;
                    // validateLevels defines the accepted form.
                    if (param_dm.getItemValue(i, "paramname").equals("levels")
                            && !validateLevels(param_dm.getItemValue(i,
                                    "paramvalue")))
                    {
                        this.infoMessage("提示",
                                "请输入正确日志级别格式，删除多个级别格式如：1,2 ");
                        return -1;
                    }
                }
            }

            // Reached only after every check above has passed.
            this.sendControlCommand("BgtaskEngine.启动");
        }
        else if (actioncommand.equals("停止"))
        {
            if (this.getRow() == -1)
                return -1;
            if (!isNewRow(this.getRow()))
            {
                this.infoMessage("提示", "请先保存！");
                return -1;
            }

            // Stop requires useStatus "1"; otherwise the task is reported as already stopped.
            if (createAutoRefreshPanel() == false)
            {

                this.infoMessage("提示", "任务已经是停止状态！");
                return -1;
            }

            this.sendControlCommand("BgtaskEngine.停止");
        }
        else if (actioncommand.equals("新增任务"))
        {
            // Each service row selected in the picker becomes a new appended row; taskname and
            // taskdescrib default to the service's describ when blank.
            ServiceHov hov = new ServiceHov();
            hov.showDialog(this.frame, actioncommand);

            if (hov.isHovdlgok())
            {
                // 结果集
                DBTableModel hovdm = hov.getTablemodel();

                // 哪些行被选中了
                int[] rows = hov.getDlgtable().getSelectedRows();
                // 添加到dbtablemodel中
                for (int row : rows)
                {
                    DBTableModel dbdm = this.getDBtableModel();
                    dbdm.appendRow();

                    // appendRow adds at the end, so the new row's index is rowCount - 1.
                    int newRow = dbdm.getRowCount() - 1;
                    dbdm.setItemValue(newRow, "serviceid", hovdm.getItemValue(
                            row, "serviceid"));
                    dbdm.setItemValue(newRow, "servicename", hovdm
                            .getItemValue(row, "servicename"));
                    dbdm.setItemValue(newRow, "servicedescrib", hovdm
                            .getItemValue(row, "describ"));
                    dbdm.setItemValue(newRow, "classname", hovdm.getItemValue(
                            row, "classname"));
                    if (this.getItemValue(newRow, "taskname").trim().equals(""))
                        dbdm.setItemValue(newRow, "taskname", hovdm
                                .getItemValue(row, "describ"));

                    if (this.getItemValue(newRow, "taskdescrib").trim()
                            .equals(""))
                        dbdm.setItemValue(newRow, "taskdescrib", hovdm
                                .getItemValue(row, "describ"));
                }
                // The view is refreshed once after all appends. Then the last added row is
                // selected and an editable setting dialog opens for that row only; other rows
                // added in the same pick keep empty settings.
                tableChanged();
                setRow(this.getRowCount() - 1);
                SettingDialog dia = showSettingDialog(true);

                if (dia.isOk())
                {
                    applySetting(this.getRow(), dia.getSetting());
                    setRow(getRow());
                }
                else
                {
                    System.out.println("取消！");
                }
            }
        }
        else if (actioncommand.equals("设置"))
        {
            if (getRow() == -1)
                return -1;
            // Settings cannot be changed while useStatus is "1".
            if (createAutoRefreshPanel())
            {
                this.infoMessage("提示", "启动状态无法改变设置,请先停止任务");
                return -1;
            }

            SettingDialog dia = showSettingDialog(true);

            if (dia.isOk())
            {
                applySetting(this.getRow(), dia.getSetting());
                setRow(getRow());
            }
            else
            {
                System.out.println("取消！");
            }

        }

        return super.on_actionPerformed(actioncommand);
    }

    private SettingDialog showSettingDialog(boolean canEdit)
    {
        // The dialog starts from the current row's stored settings; with canEdit false it only
        // shows them.
        Setting oldSetting = Setting.createSetting(this.getDBtableModel(),
                this.getRow());

        SettingDialog dia = new SettingDialog(frame, oldSetting, "任务设置", true);
        dia.setCanEdit(canEdit);
        dia.pack();
        centered(dia);
        dia.setVisible(true);
        return dia;
    }

    /**
     * Accepts a comma-separated list in which every trimmed item parses as a number, and rejects
     * null. "1,2" passes, while "1,,2" and "1,2," fail, because the -1 split limit keeps empty
     * items and an empty string does not parse.
     */
    private boolean validateLevels(String levels)
    {
        if (levels == null)
            return false;
        try
        {
            for (String level : levels.split(",", -1))
            {
                new java.math.BigDecimal(level.trim());
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static String sqlLiteral(String value)
    {
        // Quotes a value as an SQL string literal by doubling embedded single quotes, so a'b
        // becomes 'a''b' and null becomes ''.
        return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
    }

    /**
     * Reads servicetype from the first matching row, fetching at most one row; returns "" when the
     * lookup fails or finds nothing.
     */
    private String getServiceType(String serviceid)
    {
        RemotesqlHelper helper = new RemotesqlHelper();
        String sql = "select servicetype from np_task_service where serviceid="
                + sqlLiteral(serviceid);
        DBTableModel serviceType = null;
        String serviceTypeValue = "";
        try
        {
            serviceType = helper.doSelect(sql, 0, 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (serviceType != null && serviceType.getRowCount() > 0)
        {
            serviceTypeValue = serviceType.getItemValue(0, 0);
        }
        return serviceTypeValue;
    }

    private boolean createAutoRefreshPanel()
    {
        // Checks useStatus of the current row; start, stop, settings and double-click all treat
        // "1" as the running state.
        return this.getItemValue(this.getRow(), "useStatus").equals("1");
    }

    /**
     * Writes the dialog's trigger fields into the given row, then saves without prompting.
     */
    private void applySetting(int row, Setting dia)
    {
        getDBtableModel().setItemValue(row, "beginTime", dia.getBeginTime());
        getDBtableModel().setItemValue(row, "runType", dia.getRunType());
        getDBtableModel().setItemValue(row, "runTime", dia.getRunTime());
        getDBtableModel().setItemValue(row, "intervaltime",
                dia.getIntervaltime());
        getDBtableModel().setItemValue(row, "weeks", dia.getWeeks());
        getDBtableModel().setItemValue(row, "days", dia.getDays());
        getDBtableModel().setItemValue(row, "redoFlag", dia.getRedoflag());
        getDBtableModel().setItemValue(row, "validitytime",
                dia.getValiditytime());
        getDBtableModel().setItemValue(row, "validitydays",
                dia.getValiditydays());

        doSaveSlient();
    }

    public static void centered(Container w)
    {
        // Centres the window on the default screen using its current size, so it must be called
        // after pack. For example, a 400x300 dialog on a 1920x1080 screen is placed at (760, 390).
        Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
        int w_w = w.getWidth();
        int w_h = w.getHeight();

        w.setBounds((s.width - w_w) / 2, (s.height - w_h) / 2, w_w, w_h);
    }

    /**
     * Builds a three-part request: the control command string, the action, and the taskid, plus
     * instanceid for 手动执行. A missing reply or one not starting with +OK is shown as an error and
     * logged. On success the list is requeried and the previous row index reselected. The method
     * returns null when sending fails.
     */
    private ServerResponse sendControlCommand(String action)
    {
        ServerResponse result = null;
        ParamCommand cmd = null;
        ClientRequest req = new ClientRequest();
        try
        {
            cmd = new ParamCommand();
            cmd.addParam("action", action);

            req.addCommand(new StringCommand("nptask:控制后台定时任务命令"));
            req.addCommand(cmd);

            cmd = new ParamCommand();

            cmd.addParam("taskid", getItemValue(getRow(), "taskid"));
            if (action.equals("手动执行"))
            {
                cmd.addParam("instanceid", getItemValue(getRow(), "instanceid"));
            }

            req.addCommand(cmd);

            result = SendHelper.sendRequest(req);

            if (result == null)
            {
                throw new Exception("返回resp=null!!");

            }
            else
            {
                String command = result.getCommand();
                if (!command.startsWith("+OK"))
                {
                    throw new Exception("启动\\停止失败" + command);
                }
                else
                {
                    // An action ending in 启动 is reported as started; every other success is
                    // reported as stopped.
                    if (action.endsWith("启动"))
                    {
                        this.infoMessage("提示", "启动成功！");

                    }
                    else
                    {
                        this.infoMessage("提示", "停止成功！");
                    }
                }
            }

            // Requery reloads the rows, so the index is saved first and reapplied afterwards.
            int row = this.getRow();
            this.doRequery();
            this.setRow(row);
        }
        catch (Exception err)
        {
            this.errorMessage("错误！", err.getMessage());
            logger.error(err);
        }
        return result;
    }

    public void setRow(int r)
    {
        // 设置当前行时取消表格所有行的选择
        getTable().clearSelection();
        super.setRow(r);
    }

    /**
     * Runs the same query as the start check: up to 9999 actual parameter rows for the task and
     * service, or null if the query fails.
     */
    private DBTableModel queryRealParams(String taskid, String serviceid)
    {
        // 查询实际参数表
        String sql = "select * from NP_TASK_SERVICE_REALPARAM_V where taskid="
                + sqlLiteral(taskid) + " and serviceid = "
                + sqlLiteral(serviceid);
        RemotesqlHelper helper = new RemotesqlHelper();
        DBTableModel realTabModel = null;
        try
        {
            realTabModel = helper.doSelect(sql, 0, 9999);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return realTabModel;
    }

    /**
     * Returns true when the task has no actual parameter rows, including when the query fails; a
     * true result makes on_aftersave ask the server to generate them.
     */
    private boolean onAutoRefreshToggled()
    {
        DBTableModel realTabModel = queryRealParams(getItemValue(getRow(),
                "taskid"), getItemValue(getRow(), "serviceid"));
        if (realTabModel != null && realTabModel.getRowCount() > 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    protected void on_aftersave()
    {
        // 查询实际参数表 如果无实际参数表记录的话调用创建
        if (onAutoRefreshToggled())
        {

            // 创建原因是尚无参数表
            try
            {
                // The server deletes and re-inserts the rows from the service defaults; a failure
                // here is only printed, so the save itself still stands.
                callGenRealParams(getItemValue(getRow(), "taskid"),
                        getItemValue(getRow(), "serviceid"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // The row index is captured before the base hook and the requery so that the selection
        // returns to it.
        int row = this.getRow();
        super.on_aftersave();
        this.doRequery();
        this.setRow(row);
    }

    public ServerResponse callGenRealParams(String taskid, String serviceid)
            throws Exception
    {
        ParamCommand cmd = null;
        ClientRequest req = new ClientRequest();
        ServerResponse resp = null;

        try
        {
            cmd = new ParamCommand();
            // The server processor matches this exact command text and reads taskid and serviceid
            // from the command at index 1.
            req.addCommand(new StringCommand("nptask:根据服务创建实际参数表数据"));
            req.addCommand(cmd);
            cmd.addParam("taskid", taskid);
            cmd.addParam("serviceid", serviceid);
            req.addCommand(cmd);
            resp = SendHelper.sendRequest(req);

        }
        catch (Exception err)
        {
            logger.error(err);
            err.printStackTrace();
            // Rethrown with only the message, so callers lose the original exception type.
            throw new Exception(err.getMessage());
        }
        return resp;
    }

    /**
     * The button texts match the strings on_actionPerformed compares against.
     */
    protected CStetoolbar createToolbar() {
        CStetoolbar tb = super.createToolbar();
        tb.addCommandbutton("新增任务", "新增任务");
        tb.addCommandbutton("设置", "设置");
        tb.addCommandbutton("启动", "启动");
        tb.addCommandbutton("停止", "停止");
        return tb;
    }
}
