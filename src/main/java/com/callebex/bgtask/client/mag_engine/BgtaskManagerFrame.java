/*
 * Main window for background task maintenance. It is a multi-tab master/detail frame whose master
 * model is NP_task_ste, with the service parameter and task instance models as details. Both
 * details are linked to the master through the taskid field. The master model is created lazily
 * and shared by getStemodel and getNp_task_ste, so both return the same instance. The detail
 * fields stay null until createStes has run.
 */
package com.callebex.bgtask.client.mag_engine;

import com.callebex.bgtask.client.mag_engine.instance.NP_task_instance_ste;
import com.callebex.bgtask.client.mag_engine.param.NP_task_service_realparam_ste;
import com.callebex.bgtask.client.mag_engine.task.NP_task_ste;
import com.callebex.bgtask.ui.MultiTabMdeFrame;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DefaultNPParam;

import org.apache.log4j.Category;

/**
 * 服务参数维护主表
 *
 */
public class BgtaskManagerFrame extends MultiTabMdeFrame {
	 Category logger = Category.getInstance(BgtaskManagerFrame.class);
	
	private static final long serialVersionUID = 1L;
	
	
	public NP_task_ste np_task_ste = null;
	public NP_task_service_realparam_ste service_realparam_ste = null;
	public NP_task_instance_ste instance_ste = null;


    @Override
    protected void createStes() {
       // The same column name is passed for both linking arguments of each detail.
       String keyfield = "taskid";
        service_realparam_ste = new NP_task_service_realparam_ste(this);
        addDetailste(service_realparam_ste,keyfield,keyfield );
    	instance_ste = new NP_task_instance_ste(this);
    	addDetailste(instance_ste,keyfield,keyfield);
    }

    
	@Override
    protected CSteModel getStemodel() {
		// Creates the master only while the field is null, so a model set through setNp_task_ste
		// is returned instead.
		if(np_task_ste == null ){
            np_task_ste = new NP_task_ste(this);
        }
        return np_task_ste;
	}
    public NP_task_ste getNp_task_ste()
    {
        if(np_task_ste == null ){
            np_task_ste = new NP_task_ste(this);
        }
        return np_task_ste;
    }

    /**
     * Replacing the master here changes what later getStemodel and getNp_task_ste calls return.
     */
    public void setNp_task_ste(NP_task_ste np_task_ste)
    {
        this.np_task_ste = np_task_ste;
    }


    /**
     * @return the service_realparam_ste
     */
    public NP_task_service_realparam_ste getService_realparam_ste() {
        return service_realparam_ste;
    }

    /**
     * @param service_param_ste the service_realparam_ste to set
     */
    public void setService_realparam_ste(
            NP_task_service_realparam_ste service_param_ste) {
        this.service_realparam_ste = service_param_ste;
    }

    /**
     * @return the instance_ste
     */
    public NP_task_instance_ste getInstance_ste() {
        return instance_ste;
    }

    /**
     * @param instance_ste the instance_ste to set
     */
    public void setInstance_ste(NP_task_instance_ste instance_ste) {
        this.instance_ste = instance_ste;
    }

    /**
     * Standalone launch with the debug and develop flags switched on in DefaultNPParam.
     */
    public static void main(String[] args) {
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        BgtaskManagerFrame f = new BgtaskManagerFrame();
        f.pack();
        f.setVisible(true);
        
    }

}
