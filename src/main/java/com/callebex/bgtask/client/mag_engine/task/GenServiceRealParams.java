/*
 * Rebuilds a task's actual parameter rows from its service's default parameters when the server
 * receives the matching request. process checks the command text and reads serviceid and taskid
 * from the second command. It then runs genServiceRealParams in one transaction, committing on
 * success and rolling back on any exception. genServiceRealParams locks the defaults, deletes the
 * task's existing rows for that service, then inserts one row per default, so repeated calls
 * replace the rows rather than add to them.
 */
package com.callebex.bgtask.client.mag_engine.task;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.InsertHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;

import java.sql.Connection;

/**
 * 创建实际参数表，默认参数值
 */
public class GenServiceRealParams extends RequestProcessorAdapter
{
    public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception
    {
        // Returning -1 tells the caller this processor does not handle the request.
        if (!req.getCommand().equals("nptask:根据服务创建实际参数表数据"))
        {
            return -1;
        }

        Connection con = null;
        try
        {
            con = this.getConnection();
            // Index 1 holds the parameters because index 0 is the command string matched above.
            ParamCommand cmd = (ParamCommand) req.commandAt(1);
            String serviceid = cmd.getValue("serviceid");
            String taskid = cmd.getValue("taskid");

            genServiceRealParams(con, serviceid, taskid);

            // The helper never commits, so committing here makes the delete and all inserts
            // succeed or fail together.
            con.commit();
            resp.addCommand("+OK");
        }
        catch (Exception e)
        {
            if (con != null)
            {
                con.rollback();
            }
            resp.addCommand("-ERROR");
        }
        finally
        {
            if (con != null)
            {
                con.close();
            }
        }
        return super.process(userinfo, req, resp);

    }

    /**
     * 
     * 根据服务的默认参数创建任务的实际参数表数据
     * 
     * @param con
     * @param serviceid
     * @param taskid
     */
    public synchronized static void genServiceRealParams(Connection con,
            String serviceid, String taskid) throws Exception
    {
        // 'for update nowait' locks the default rows and fails at once if another session holds
        // them; that failure reaches the rollback in process and the reply is -ERROR.
        String sql = "select * from NP_TASK_SERVICE_DEFUALTPARAM where serviceid=? for update nowait";
        String delsql = "delete from NP_TASK_SERVICE_REALPARAM t where t.taskid=? and t.serviceid=?";
        SelectHelper sh = new SelectHelper(sql);

        sh.bindParam(serviceid);
        DBTableModel dm = sh.executeSelect(con);

        // 先删除此任务此服务在NP_TASK_SERVICE_REALPARAM表中的参数
        UpdateHelper uh = new UpdateHelper(delsql);
        uh.bindParam(taskid);
        uh.bindParam(serviceid);
        uh.executeUpdate(con);

        // 按默认参数插入实际参数
        for (int row = 0; row < dm.getRowCount(); row++)
        {
            InsertHelper ih = new InsertHelper("NP_TASK_SERVICE_REALPARAM");
            // Each inserted row takes its seqid from the sequence; with no default rows the loop
            // inserts nothing and the task is left with no actual parameters.
            ih.bindSequence("seqid", "NP_TASK_SERVICE_REALPARAM_seq");
            ih.bindParam("PARAMID", dm.getItemValue(row, "paramid"));
            ih.bindParam("SERVICEID", serviceid);
            ih.bindParam("TASKID", taskid);
            ih.bindParam("PARAMVALUE", dm.getItemValue(row, "paramvalue"));
            ih.executeInsert(con);

        }

    }
}
