/*
 * Client screen model for a service's real entry parameters, in which only paramvalue is editable.
 * Inside the task manager frame, the reset button asks the task screen to regenerate parameters
 * for its selected task and service, then requeries. Before a save, a remote query refuses edits
 * while the owning task has usestatus 1.
 */
package com.callebex.bgtask.client.mag_engine.param;

import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.bgtask.client.mag_engine.BgtaskManagerFrame;
import com.callebex.bgtask.client.mag_engine.task.NP_task_ste;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

public class NP_task_service_realparam_ste extends CSteModelAp {

	BgtaskManagerFrame taskManagerFrame = null;
	NP_task_ste taskSte = null;

	public NP_task_service_realparam_ste(CFrame _cframe)
			throws HeadlessException {
		super(_cframe, "服务入口参数");
		if (_cframe instanceof BgtaskManagerFrame) {
			taskManagerFrame = (BgtaskManagerFrame) _cframe;
		}
	}

	public String getTablename() {
		return "NP_TASK_SERVICE_REALPARAM_v";
	}

	public String getSaveCommandString() {
		return "nptask:保存定时任务服务实际入口参数";
	}

	protected int on_actionPerformed(String command) {
		// Reset works only when this model is hosted in the manager frame and a task row is
		// selected. A reply not starting with +OK is raised and shown as an error, and the requery
		// runs either way.
		if ("重置参数".equals(command) && taskManagerFrame != null) {
			taskSte = taskManagerFrame.getNp_task_ste();
			int rowindex = taskSte.getRow();
			if (rowindex == -1) {
				return -1;
			}

			String taskid = taskSte.getItemValue(rowindex, "taskid");
			String serviceid = (taskSte.getItemValue(rowindex, "serviceid"));
			try {
				String command2 = taskSte.callGenRealParams(taskid,
						serviceid).getCommand();
				if (!command2.startsWith("+OK")) {
					throw new Exception("重置参数失败：" + command2);
				}
				infoMessage("提示", "重置参数成功！");
			} catch (Exception e) {
				errorMessage("错误!", e.getMessage());
				e.printStackTrace();
			}
			doRequery();
		}
		return super.on_actionPerformed(command);
	}

	public int on_beforesave() {
		RemotesqlHelper rh = new RemotesqlHelper();
		String taskid=getItemValue(getRow(),"taskid");
		String sql="select 1 from np_task where usestatus=1 and taskid="+taskid;
		DBTableModel dbtm = null;
		try {
			// Any returned row blocks the save with -1. If the query itself throws, the trace is
			// printed and the base save still runs.
			dbtm=rh.doSelect(sql,0,1);
			if(dbtm!=null && dbtm.getRowCount()>0){
				infoMessage(taskid, "任务ID:"+taskid+"为启动状态不能修改服务入口参数");
				return -1;
	}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.on_beforesave();
	}
	protected String getEditablecolumns(int r){
		return "paramvalue";
	}

	protected CStetoolbar createToolbar() {
		CStetoolbar tb = super.createToolbar();
		tb.addCommandbutton("重置参数", "重置参数");
		return tb;
	}
}
