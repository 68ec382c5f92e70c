/*
 * Server-side save processor for NP_TASK rows edited through NP_task_ste. After each row is saved,
 * on_aftersave recomputes the next run time from that row's trigger settings. It writes the time
 * back through BgtaskEngineDao on the save's connection, before the base hook runs.
 */
package com.callebex.bgtask.client.mag_engine.task;

import com.callebex.bgtask.comm.entity.Setting;
import com.callebex.bgtask.comm.triger.Trigger;
import com.callebex.bgtask.comm.triger.TriggerFactor;
import com.callebex.bgtask.server.dao.BgtaskEngineDao;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;

import java.sql.Connection;

public class NP_task_dbprocess extends SteProcessor
{

    @Override
    protected CSteModel getSteModel()
    {
        return new NP_task_ste(null);
    }

    @Override
    protected String getTablename()
    {

        return "NP_TASK";
    }

    @Override
    public void on_aftersave(Connection con, Userruninfo userrininfo,
            DBTableModel saveddbmodel, int row) throws Exception
    {
        String taskid = saveddbmodel.getItemValue(row, "taskid");

        int status = saveddbmodel.getdbStatus(row);
        // Only rows that are not deleted and have a non-empty runtype get a next time; a row with
        // no runtype has no trigger settings to compute from.
        String runtype = saveddbmodel.getItemValue(row, "runtype");
        // 状态3为删除行
        if (status != 3 && runtype.equals("") == false)
            updateNextTime(con, saveddbmodel, row, taskid);

        super.on_aftersave(con, userrininfo, saveddbmodel, row);
    }

    private void updateNextTime(Connection con, DBTableModel saveddbmodel,
            int row, String taskid) throws Exception
    {
        // The trigger is built from the values in the saved row itself, so the next time reflects
        // what was just saved.
        Trigger trigger = TriggerFactor.buildTrigger(Setting.createSetting(
                saveddbmodel, row), "");

        BgtaskEngineDao bed = new BgtaskEngineDao();

        bed.updateTaskNexttime(con, taskid, trigger.getTriggerTime());
    }

}
