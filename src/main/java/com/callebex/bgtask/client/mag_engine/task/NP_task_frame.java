/*
 * Desktop window hosting the scheduled task list. getStemodel supplies an NP_task_ste bound to
 * this frame, and main sets local debug and development flags before packing and showing it.
 */
package com.callebex.bgtask.client.mag_engine.task;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class NP_task_frame extends Steframe
{

    public NP_task_frame() throws HeadlessException
    {
        super("定时任务列表");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.callebex.np.gui.ste.Steframe#getStemodel()
     */
    @Override
    protected CSteModel getStemodel()
    {
        // The model keeps this frame as its dialog owner only if it is a BgtaskManagerFrame;
        // otherwise the model's frame field stays null.
        return new NP_task_ste(this);
    }

    public static void main(String[] argv)
    {

        // These static settings are assigned before the frame is constructed, so anything reading
        // them during construction sees the debug values.
        DefaultNPParam.debug = 1; // 是否本地调试
        DefaultNPParam.develop = 1; // 是否开发版
        DefaultNPParam.debugdbip = "203.0.113.10"; // 本地调试的数据库ip
        DefaultNPParam.debugdbsid = "orcl"; // 本地调试的数据库实例名
        DefaultNPParam.debugdbusrname = "<db_user>"; // 本地调试的数据库用户
        DefaultNPParam.debugdbpasswd = "<db_password>"; // 本地调试数据库的密码

        NP_task_frame frm = new NP_task_frame();
        frm.pack();
        frm.setVisible(true);

    }

}
