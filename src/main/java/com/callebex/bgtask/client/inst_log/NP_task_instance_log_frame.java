/*
 * Window for the background task run log. It builds on Steframe and uses a log model with this
 * frame as its parent; main opens the window standalone.
 */
package com.callebex.bgtask.client.inst_log;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

/**
 * 后台任务运行日志维护窗口
 *
 */
public class NP_task_instance_log_frame extends Steframe {
    public NP_task_instance_log_frame() throws HeadlessException {
        super("后台任务运行日志");
    }

    @Override
    protected CSteModel getStemodel() {
        return new NP_task_instance_log_ste(this);
    }
    
    /**
     * Sets the debug and develop flags and the debug database connection values in DefaultNPParam
     * before the frame is created, then packs the frame and shows it.
     */
    public static void main(String[] argv){
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
         DefaultNPParam.debugdbip="203.0.113.245"; 
             DefaultNPParam.debugdbsid="orcl";
            DefaultNPParam.debugdbusrname="dbuser" ;
            DefaultNPParam.debugdbpasswd="dbpassword" ; 
        NP_task_instance_log_frame f = new NP_task_instance_log_frame();
        f.pack();
        f.setVisible(true);
   }
}
