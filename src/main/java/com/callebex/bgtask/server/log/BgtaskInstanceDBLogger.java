/*
 * Writes task log lines as rows of the task instance detail table, using the parent database
 * logger's insert flow. Each write runs the parent's init and message and level binding.
 * addCommonCol then adds the creation date, the running instance id, a 1/0 manual flag and the
 * host as ip:port. The host string is worked out once per logger object and kept in hostAddress.
 */
package com.callebex.bgtask.server.log;

import com.callebex.bgtask.comm.utils.DateHelper;
import com.callebex.bgtask.comm.utils.GetAddressTool;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.server.sysproc.ClusterManager;
import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.io.File;

/**
 * 任务日志
 */
public class BgtaskInstanceDBLogger extends CDBLogger {
	
	private static String instanceTable = "NP_TASK_INSTANCE_DTL";
	private static String logIdColumn = "LOGID";
	private static String seqName = "NP_TASK_INSTANCE_DTL_SEQ";
	//debug info error 存放的列
	private static String levelColumn = "LOGLEVEL";
	//message存放的列
	private static String messageColumn = "message";

	//当前运行实例Id
	private String instanceId = "";
	
	//标识是从主页面手动执行还是定时器定时执行
	private boolean manual = false;
	
	//运行实例所在机器地址(ip:端口)
	private String hostAddress = "";

	public BgtaskInstanceDBLogger(String table, String pk, String seq,
			String msg_colname) {
		super(table,pk,seq);
	}

	/**
	 * Sets the table, key column, sequence and the level and message column names that every
	 * insert from this logger uses.
	 */
	public BgtaskInstanceDBLogger(String instanceid) {
		super(instanceTable,logIdColumn,seqName);
		this.instanceId = instanceid;
		this.setLevel_colname(this.levelColumn);
		this.setMsg_colname(this.messageColumn);
	}

	public BgtaskInstanceDBLogger(String instanceid, boolean isManual) {
		this(instanceid);
		this.manual = isManual;
	}

	public void addCommonCol() {
		super.addCommonCol();
		this.ih.bindDateParam("credate", DateHelper.getDateString());
		this.ih.bindParam("instanceid", this.instanceId);
		this.ih.bindParam("isManual", this.manual ? "1" : "0");
		this.ih.bindParam("HOST", this.getHostPort());
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean isManual) {
		this.manual = isManual;
	}

	/**
	 * Each Exception overload writes the full stack trace to the log4j logger at error level,
	 * whatever the chosen level. It then stores only e.toString() in the database at that level.
	 */
	@Override
	public void info(Exception e) {
		this.logger.error("error", e);
		this.info(e.toString());
	}

	@Override
	public void debug(Exception e) {
		this.logger.error("error", e);
		this.debug(e.toString());
	}

	@Override
	public void error(Exception e) {
		this.logger.error("error", e);
		this.error(e.toString());
	}
	
	/**
	 * 获取当前IP:port形式主机地址
	 */
	String getHostPort(){
		// After the first call the value holds at least the ':' and the port, so later calls
		// return it without looking it up again.
		if(hostAddress!=null&&hostAddress.length()>0){
			return hostAddress;
		}
		hostAddress = GetAddressTool.getIPAddress();
		hostAddress = hostAddress + ":";
        File home = CurrentappHelper.getTomcatHomeDir(); 
        if (DefaultNPParam.develop == 1) {
            home = new File("c:\\tomcat66");
        }  
        int connectport = ClusterManager.getConnectport(home.getAbsolutePath());   
        hostAddress = hostAddress + String.valueOf(connectport);
        return hostAddress;
	}
}
