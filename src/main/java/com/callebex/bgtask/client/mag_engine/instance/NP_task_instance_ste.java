/*
 * Client screen model for task-run instances, which reads the instance view and saves through a
 * named server command. Inside the task manager frame, it limits queries to the task selected
 * there; elsewhere it only caps rows at 100. Double-click and the detail button open the
 * instance-log screen for one instance. The manual-run button sends a control command and
 * re-retrieves that instance on success.
 */
package com.callebex.bgtask.client.mag_engine.instance;

import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.bgtask.client.mag_engine.BgtaskManagerFrame;
import com.callebex.bgtask.comm.utils.DateHelper;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

import org.apache.log4j.Logger;

public class NP_task_instance_ste extends CSteModelAp {
	
	private static final Logger logger = Logger.getLogger(NP_task_instance_ste.class);

	BgtaskManagerFrame taskManagerFrame;

	public NP_task_instance_ste(CFrame _cframe) throws HeadlessException {
		super(_cframe, "任务实例");
		if (_cframe instanceof BgtaskManagerFrame) {
			taskManagerFrame = (BgtaskManagerFrame) _cframe;
		}
	}
	
	protected Querycond getQuerycond() {
		Querycond querycond = super.getQuerycond();
		//默认时间区间为当天
		String starttime = DateHelper.getDateString(DateHelper.getCurDayBegin());
		// Condition index 2 gets today's begin as its lower value and today's end as its upper
		// value, so the default query covers the current day.
		querycond.get(2).setValue(starttime);
		String endtime = DateHelper.getDateString(DateHelper.getCurDayEnd());
		querycond.get(2).setValue1(endtime);
		
		return querycond;

	}
	
	public String getTablename() {
		return "NP_TASK_INSTANCE_DOC_v";
	}

	@Override
	public String getSaveCommandString() {
		return "nptask:保存定时任务实例";
	}

	protected String getOtherWheres() {
		if (taskManagerFrame == null) {
			//最多显示100条
			return "rownum<=100 ";
		}
		// The values come from the selected task row and are spliced in unquoted. For example,
		// taskid 5 and serviceid 7 give "taskid = 5 and serviceid = 7 and rownum<=100 ".
		DBTableModel dbtm = taskManagerFrame.getNp_task_ste().getDBtableModel();
		int rIndex = taskManagerFrame.getNp_task_ste().getRow();
		String taskid = dbtm.getItemValue(rIndex, "taskid");
		String serviceid = dbtm.getItemValue(rIndex, "serviceid");
		//最多显示100条
		return "taskid = " + taskid + " and serviceid = " + serviceid
				+ " and rownum<=100 ";
	}
	
	public void on_doubleclick(int r, int c) {
		String id = getItemValue(r, "instanceid");
		runOp_instanceLog(id);
	};
	
	//选中行
	int selectedRow = 0;
	
	protected int on_actionPerformed(String command) {
		// When no row is selected, both buttons return -1 without reaching the base handler.
		// Otherwise every command ends in super.on_actionPerformed.
		selectedRow = getRow();
		//查看明细
		if(command.equals("查看明细")) {
			if(getRow()==-1)
				return -1;
			
            String id = getItemValue( selectedRow,"instanceid");
			runOp_instanceLog(id);
		}
		//手动执行
		if(command.equals("手动执行")) {
			if(getRow()==-1)
				return -1;

            String taskid = getItemValue( selectedRow,"taskid");
            String id = getItemValue( selectedRow,"instanceid");
            String runstatus = getItemValue( selectedRow,"runstatus");
            // Manual runs are refused for runstatus 0, 1 and 2, the ready, running and succeeded
            // states named in the warnings; any other value proceeds.
            if(runstatus.equals("0")){
            	warnMessage("提示", "就绪状态实例不允许手动执行");
            	return -1;
            }
            if(runstatus.equals("1")){
            	warnMessage("提示", "正在运行状态实例不允许手动执行");
            	return -1;
            }
            if(runstatus.equals("2")){
            	warnMessage("提示", "运行成功状态实例不允许手动执行");
            	return -1;
            }
            
            try{
            	ServerResponse sr = sendControlCommand("BgtaskEngine.手动执行",taskid,id);
            	if(sr!=null) {
        			// A reply starting with +OK means the run was accepted, and the list is
        			// re-retrieved for this instance alone. A null reply shows nothing.
        			if(sr.getCommand().startsWith("+OK")) {
        				infoMessage("提示", "实例ID"+id+"已开始执行，点击【查看明细】可以查看实例运行记录！");
        				doRetrieve("instanceid="+id);
        			}
        			else {
        				errorMessage("错误", "手动开始执行实例失败！："+sr.getCommand());
        			}
        		}
            }catch(Exception e){
            	logger.error(e);
				e.printStackTrace();
            }
		}
			
        return super.on_actionPerformed(command);
    }

	public void runOp_instanceLog(String instanceid) {
		// Opens a fixed client operation as a Steframe and queries its CSteModelAp model by
		// instance id.
		Steframe sFrame = (Steframe)Clientframe.getClientframe().runOp("47",false);
		CSteModelAp ste =(CSteModelAp)sFrame.getCreatedStemodel();
		ste.doQuery(" instanceid ="+instanceid);
	}
	
	/*先清除已有选中，再选中指定行*/
    public void setRow(int r){
    	getTable().clearSelection();
        super.setRow(r);     
    }
    
  //与服务器通信
	private ServerResponse sendControlCommand(String action,String taskid,String instanceid) throws Exception {
		// The request carries three commands in order: the control-command name, the action, then
		// taskid with the instanceid of the currently selected row. Any failure is logged and
		// rethrown carrying only its message.
		ServerResponse serverrsp = null;
		ClientRequest clirequest = new ClientRequest();
		try {
			// 发送 nptask:控制后台定时任务命令，参数为action
			ParamCommand cmd = new ParamCommand();
			clirequest.addCommand(new StringCommand("nptask:控制后台定时任务命令"));
			cmd.addParam("action",action);
			clirequest.addCommand(cmd);
			
			cmd = new ParamCommand();
			cmd.addParam("taskid", taskid);
			cmd.addParam("instanceid", getItemValue(getRow(), "instanceid"));
			clirequest.addCommand(cmd);
			
			serverrsp = SendHelper.sendRequest(clirequest);
		}catch(Exception e){
			logger.error(e);
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
		return serverrsp;
	}

	protected CStetoolbar createToolbar() {
		CStetoolbar tb = super.createToolbar();
		tb.addCommandbutton("查看明细", "查看明细");
		tb.addCommandbutton("手动执行", "手动执行");
		return tb;
	}
}
