/*
 * Table model for the task instance log. It reads from the NP_TASK_INSTANCE_DTL_v view and saves
 * through the nptask command string.
 */
package com.callebex.bgtask.client.inst_log;

import com.callebex.np.gui.control.CFrame;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

public class NP_task_instance_log_ste extends CSteModelAp {
    public NP_task_instance_log_ste(CFrame parent) throws HeadlessException {
        super(parent, "后台任务运行日志");
    }

    @Override
    public String getTablename() {
        // This is the view name, while the paired processor writes to NP_TASK_INSTANCE_DTL.
        return "NP_TASK_INSTANCE_DTL_v";
    }

    @Override
    public String getSaveCommandString() {
        return "nptask:保存定时任务实例日志";
    }

}
