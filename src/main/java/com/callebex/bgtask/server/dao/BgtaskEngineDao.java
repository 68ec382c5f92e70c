/*
 * Data access for the background-task engine over NP_TASK and NP_TASK_INSTANCE_DOC: it loads the
 * task list into a map, selects runnable and redo instances, creates instances and writes status,
 * time and result columns back. Creating an instance inserts a NP_TASK_INSTANCE_DOC row and
 * registers its id in NP_TASK_INSTANCE_DOC_tmp. The redo queries and the active-instance check
 * join on that tmp table, so an instance stays eligible for redo until
 * updateInstanceTmpAfterFinish or deleteInstanceTmp removes its entry. Every method works on a
 * Connection supplied by the caller and leaves it open.
 */
package com.callebex.bgtask.server.dao;

import com.callebex.bgtask.comm.entity.BgServiceEntity;
import com.callebex.bgtask.comm.entity.BgtaskEntity;
import com.callebex.bgtask.comm.entity.ServiceParameter;
import com.callebex.bgtask.comm.entity.Setting;
import com.callebex.bgtask.comm.triger.TriggerFactor;
import com.callebex.bgtask.server.engine.RunningStatus;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.DeleteHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.sql.postgres.ToPostgres;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Category;

/**
 * 任务列表服务的数据操作
 *
 */
public class BgtaskEngineDao extends BaseDao{
	/**
	 * Log4j category under this class's name; the methods here log through it.
	 */
	private static final Category engineLogger = Category
            .getInstance(BgtaskEngineDao.class);
	
	/**
	 * Oracle-style sequence read by getSeqValue to number the instances created in
	 * tryToInsertInstance.
	 */
	private static String instanceSeqName="NP_TASK_INSTANCE_DOC_seq";

	/**
	 * Unfiltered task list read by getTaskMap, so tasks with a usestatus other than 1 are loaded
	 * too.
	 */
	private static String taskListSql="select * from np_task ";
	
	/**
	 * getInstanceModel SQL
	 */
	
	private static String runnableInstancesSql="select a.* from NP_TASK_INSTANCE_DOC a, np_task b"
		+ " where  a.TASKID=b.taskid and b.usestatus=1 "
		+ " and ( a.RUNSTATUS=0 or  a.RUNSTATUS=1 and a.RUNTIME<sysdate-1/24 ) ";
	
	/**
	 * 手动补做的实例选择：
	 * 查询np_task_instance_doc_tmp中登记的、运行状态为0或1的实例
	 */
	private static String redoInstancesSql="select a.*,b.redoflag,b.validitytime,b.validitydays,b.runtype,b.taskname"
			+ " from NP_TASK_INSTANCE_DOC_tmp t,NP_TASK_INSTANCE_DOC_V a, np_task b"
			+ " where t.instanceid=a.instanceid and a.TASKID=b.taskid and RUNSTATUS in(0,1)";

	/**
	 * 手动补做的实例选择（按任务）：
	 * 查询np_task_instance_doc_tmp中登记的、指定任务下运行状态为0或1的实例
	 */
	private static String redoInstancesByTaskSql="select a.*,b.redoflag,b.validitytime,b.validitydays,b.runtype,b.taskname"
			+ " from NP_TASK_INSTANCE_DOC_tmp t,NP_TASK_INSTANCE_DOC_V a, np_task b"
			+ " where t.instanceid=a.instanceid and a.TASKID=b.taskid and RUNSTATUS in(0,1) and a.taskid = ?";	

	/**
	 * canCreateInstance SQL
	 */
	
	private static String instanceExistsSql = "select 1 from NP_TASK_INSTANCE_DOC t where t.taskid=? "
			+ "and t.serviceid= ? and t.runtime=to_date(?,'yyyy-mm-dd hh24:mi:ss')";
    
	/**
	 * updateTaskStatus SQL
	 */
	
    private static String updateTaskUseStatusSql="update NP_TASK t set t.usestatus=? where t.taskid=?";
        
    /**
     * updateInstanceAfterStart SQL
     */
    
    private static String updateInstanceAfterStartSql="update NP_TASK_INSTANCE_DOC set runstatus=?  where instanceid=? ";
    
    /**
     * updateTaskAfterEngineStart SQL
     */
    
    private static String updateTaskAfterEngineStartSql="update NP_TASK t set t.nexttime=to_date(?,'yyyy-mm-dd hh24:mi:ss'),t.resultstatus=?,t.resultmsg=? where t.taskid=?";

    /**
     * updateTaskResult SQL
     */
    
    private static String updateTaskResultSql="update NP_TASK t set t.nexttime=to_date(?,'yyyy-mm-dd hh24:mi:ss')," +
    		"t.lasttime=to_date(?,'yyyy-mm-dd hh24:mi:ss')," +
    		"t.lastfinishtime=to_date(?,'yyyy-mm-dd hh24:mi:ss')," +
    		"t.resultstatus=?,t.resultmsg=? where t.taskid=?";
    
	/**
	 * updateInstanceAfterFinish SQL
	 */
	
	private static String updateInstanceAfterFinishSql="update NP_TASK_INSTANCE_DOC set runstatus=? ,finishtime=to_date(?,'yyyy-mm-dd hh24:mi:ss') where instanceid=?";
    
	/**
	 * Plain runstatus change used by updateInstanceStatus; unlike the begin and finish variants it
	 * sets no time column.
	 */
	private static String updateInstanceStatusSql="update NP_TASK_INSTANCE_DOC set runstatus=? where instanceid=?";
	
	/**
	 * Same value as BaseDao.MAXInteger, which it hides; passed as the row limit to executeSelect
	 * so those selects are effectively unbounded.
	 */
	public static final int MAXInteger = Integer.MAX_VALUE - 1;
	
	/**
	 * 开始执行实例后
	 * @param runStatus
	 * @param instanceid
	 * @param con
	 * @throws Exception
	 */
    public void updateInstanceAfterStart(String runStatus,String instanceid,Connection con) throws Exception {
        // Bind order must follow the placeholders: runstatus first, then instanceid.
        UpdateHelper uh=new UpdateHelper(updateInstanceAfterStartSql);
        uh.bindParam(runStatus);
        uh.bindParam(instanceid);
        uh.executeUpdate(con);
    }

    public void updateTaskAfterEngineStart(String taskid,String nexttime,String result,String resultmsg,Connection con) throws Exception {
		 // Sets nexttime (a yyyy-mm-dd hh24:mi:ss string parsed by to_date) and the result fields,
		 // leaving lasttime and lastfinishtime alone, unlike updateTaskResult.
		 UpdateHelper uh=new UpdateHelper(updateTaskAfterEngineStartSql);
		 uh.bindParam(nexttime);
	     uh.bindParam(result);
	     uh.bindParam(resultmsg);
	     uh.bindParam(taskid);
	     uh.executeUpdate(con);
    }
	
	/**
	 * 获得可以运行的实例列表
	 * @return
	 */
	public DBTableModel getInstanceModel(Connection con,int presetTime,int checkHours) {
		DBTableModel model=null;
		// Picks instances of enabled tasks (usestatus 1) whose runstatus is 0, or is 1 with a
		// runtime more than an hour old (sysdate-1/24). AND binds tighter than OR, so the age test
		// applies only to status 1. Example: a status-1 instance scheduled 30 minutes ago is
		// skipped, one scheduled 2 hours ago is picked.
		SelectHelper sh=new SelectHelper(runnableInstancesSql);
		try {
			model = sh.executeSelect(con, 0, MAXInteger);
		} catch (Exception e) {
			// A failed query is logged, not thrown, so the method returns null and callers must
			// check for it.
			engineLogger.error("err", e);
		}
		return model;
	}
	
	/**
	 * 获取待补做的、未完成的实例列表
	 * @param con
	 * @return
	 */
	public DBTableModel getRedoInstanceModel(Connection con){
		DBTableModel model=null;
		// Instances still registered in the tmp table with runstatus 0 or 1, joined with the
		// task's redo, validity, run type and name columns from np_task.
		SelectHelper sh=new SelectHelper(redoInstancesSql);
		try {
			model = sh.executeSelect(con, 0, MAXInteger);
		} catch (Exception e) {
			// As in getInstanceModel, a query failure yields null rather than an exception.
			engineLogger.error("定任务补做查询出错：", e);
		}
		return model;
	}

	public DBTableModel getRedoInstanceModel(Connection con,String taskid){
		DBTableModel model=null;
		// Same selection as the one-argument overload, narrowed to one task; taskid fills the
		// single trailing placeholder.
		SelectHelper sh=new SelectHelper(redoInstancesByTaskSql);
		sh.bindParam(taskid);
		try {
			model = sh.executeSelect(con, 0, MAXInteger);
		} catch (Exception e) {
			engineLogger.error("定任务补做查询出错：", e);
		}
		return model;
	}
	
	/**
	 * Creates one instance and returns its new id, or null when a pending instance exists, the
	 * same runtime was already created, or any step fails. The two checks differ:
	 * hasNoActiveInstance blocks on any status 0/1 instance registered in tmp for this task and
	 * service within three days, while canCreateInstance blocks only on an exact
	 * taskid/serviceid/runtime match. Example: a status-0 instance from yesterday still in tmp
	 * makes the call return null even for a new runtime.
	 */
	public String tryToInsertInstance(Connection con,String taskid,String serviceid,String runtime,RunningStatus runningStatus){
		engineLogger.debug("begin call insertInstanceCheck()");
		boolean noActiveInstance = hasNoActiveInstance(con,taskid,serviceid);
		engineLogger.debug("insertInstanceCheck result=" + noActiveInstance);
		if(!noActiveInstance){
			return null;
		}
		String insertInstanceSql="insert into NP_TASK_INSTANCE_DOC " +
				"(instanceid,taskid,serviceid,runtime,runstatus)" +
				"VALUES(?,?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),?)";
		// Registering the id here is what makes the instance visible to the redo queries and to
		// hasNoActiveInstance.
		String insertTmpSql = "insert into NP_TASK_INSTANCE_DOC_tmp (instanceid) VALUES(?)";
		try {
			engineLogger.debug("call canCreateInstance,taskid="+taskid+",serviceid="+serviceid+",runtime="+runtime);
			if (canCreateInstance(taskid,serviceid,runtime,con)) {
				UpdateHelper uh = new UpdateHelper(insertInstanceSql);
				// The id is fetched before anything is written, so a sequence failure leaves both
				// tables untouched.
				String instanceid = getSeqValue(con, instanceSeqName);
				uh.bindParam(instanceid);
				uh.bindParam(taskid);
				uh.bindParam(serviceid);
				uh.bindParam(runtime);
				uh.bindParam(runningStatus.value);
				engineLogger.debug("begin insert NP_TASK_INSTANCE_DOC instanceid="+instanceid+",taskid="+taskid);
				uh.executeUpdate(con);
				
				engineLogger.debug("insert ok NP_TASK_INSTANCE_DOC instanceid="+instanceid+",taskid="+taskid);
				
				// The doc row is already written at this point; if this second insert throws, the
				// catch below logs it and null is returned while that row stays on the connection.
				uh = new UpdateHelper(insertTmpSql);
				uh.bindParam(instanceid);
				engineLogger.debug("begin insert NP_TASK_INSTANCE_DOC_tmp instanceid="+instanceid);
				uh.executeUpdate(con);
				
				engineLogger.error("CreateInstance ok,taskid=" + taskid + ",runtime="
						+ runtime + ",instanceid=" + instanceid);
				return instanceid;
			}
			// Reached only when canCreateInstance finds an instance with the same runtime; the
			// method then returns null.
			engineLogger.error("taskid=" + taskid + " rollback");
		} catch (Exception e) {
			engineLogger.error("Error",e);
		} 
		return null;
	}
	
	/**
	 * Counts instances still in the tmp table for this task and service with runstatus 0 or 1 and
	 * a runtime after sysdate-3, and returns true only when that count is not above zero. Example:
	 * a count of "1" compares above "0", giving false.
	 */
	private boolean hasNoActiveInstance(Connection con, String taskid, String serviceid) {
		try {
			SelectHelper sh = new SelectHelper("select count(*) ct from np_task_instance_doc a,NP_TASK_INSTANCE_DOC_tmp b where b.instanceid=a.instanceid\n" +
					"   and a.taskid = ? and a.serviceid = ? and a.runtime>sysdate-3 and runstatus in (0,1)");
			sh.bindParam(taskid);
			sh.bindParam(serviceid);
			String v = sh.executeSelect(con).getItemValue(0, 0);
			if (DecimalHelper.comparaDecimal(v, "0") > 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			engineLogger.error("error", e);
			// A failed check returns false, so tryToInsertInstance creates nothing when the check
			// cannot run.
			return false;
		}
	}

	/**
	 * Returns the next value of the named sequence as a string. The query is written in Oracle
	 * form (seq.nextval from dual) and rewritten by ToPostgres.toPGSql when the connection is
	 * PostgreSQL. Throws when no row comes back or the value is null or empty; each failure is
	 * logged at info level and rethrown.
	 */
	public static String getSeqValue(Connection con, String seqname)
		throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "";
		String result = "";
		try {
			sql = "select " + seqname + ".nextval myseq from dual";
			ps = con.prepareStatement(ToPostgres.isPostgres(con) ? ToPostgres.toPGSql(sql) : sql);
			rs = ps.executeQuery();
			if (rs.next()) {
				String value = rs.getString("myseq");
				if (value == null || "".equals(value)) {
					throw new Exception("序列号【" + seqname + "】的值竟然为空。请查找原因后再继续操作！");
				}
				result = value;
			} else {
				throw new Exception("取不到序列号【" + seqname + "】的值。请查找原因后再继续操作！");
			}
		} catch (Exception e) {
			engineLogger.info("取得序列号错误：" + e.getMessage(), e);
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		return result;
	}	
	/**
	 * True when no instance has this exact taskid, serviceid and runtime. A failed query also
	 * returns true, the opposite of hasNoActiveInstance, so on error creation goes on to the
	 * inserts.
	 */
	private boolean canCreateInstance
		(String taskid,String serviceid,String runtime,Connection con) {
		try {
			SelectHelper sh = new SelectHelper(instanceExistsSql);
			sh.bindParam(taskid);
			sh.bindParam(serviceid);
			sh.bindParam(runtime);
			DBTableModel model = sh.executeSelect(con);
			if (model == null || model.getRowCount() <= 0) {
				return true;
			}
			engineLogger.debug("实例已生成！taskid=" + taskid 
					+ ",serviceid=" + serviceid 
					+ ",runtime=" + runtime);
			return false;
		} catch (Exception e) {
			engineLogger.error("检查实例失败！",e);
			return true;
		}
	}
	
	/**
	 * Returns true only when the stored runstatus compares below 0. A missing instance or a status
	 * of 0 or more throws inside the try, is logged at info level and becomes false. Example:
	 * status "-1" gives true, while "0" or "2" gives false.
	 */
	public boolean canExecuteManual(String instanceid,Connection con) throws Exception{
		SelectHelper sh=new SelectHelper("select runstatus from NP_TASK_INSTANCE_DOC where instanceid=? ");
		sh.bindParam(instanceid);
		try {
			DBTableModel model=sh.executeSelect(con);
			if(model==null || model.getRowCount()<=0){
				throw new Exception("实例ID:"+instanceid+"不存在！");
			}
			String status=model.getItemValue(0, 0);
			if(DecimalHelper.comparaDecimal(status, "0")>=0){
				throw new Exception("实例ID："+instanceid+"不允许手动运行");
			}
			return true;
		} catch (Exception e) {
			engineLogger.info(e);
			return false;
		}
	}
	
    /**
     * 更新任务的状态
     * 
     * @param con
     * @param taskid
     * @param usestatus : 0-无效,1-有效
     * @throws Exception
     */
	public synchronized void updateTaskStatus(Connection con,String taskid,String usestatus)throws Exception {
    		// Synchronized on this DAO object, so status updates through the same instance run one
    		// at a time; usestatus is bound first to match the SET placeholder.
    		UpdateHelper uh=new UpdateHelper(updateTaskUseStatusSql);
    		uh.bindParam(usestatus);
    		uh.bindParam(taskid);
            uh.executeUpdate(con);
            System.out.println("更新任务ID："+taskid+"状态为"+usestatus);
    }
	
	/**
	 * Builds a fresh map keyed by taskid with one BgtaskEntity per np_task row, its Setting built
	 * from the same row; a repeated taskid keeps the last row. Static synchronized, so calls lock
	 * on the class. An error is logged and the map is returned with whatever rows were added
	 * before it, possibly none.
	 */
	public static synchronized ConcurrentHashMap<String,BgtaskEntity> getTaskMap(Connection con){
		ConcurrentHashMap<String,BgtaskEntity> _TaskMap = new ConcurrentHashMap<String,BgtaskEntity>();
        SelectHelper sh=new SelectHelper(taskListSql);
        DBTableModel model =null;
		try {
			model = sh.executeSelect(con,0,MAXInteger);
			for(int i=0;i<model.getRowCount();i++){
				BgtaskEntity task=new BgtaskEntity();
				String taskID=model.getItemValue(i, "taskid");
				String serviceID=model.getItemValue(i, "serviceid");
				String useStatus=model.getItemValue(i, "usestatus");
				String nextTime=model.getItemValue(i, "nextTime");
				
				task.setTaskID(taskID);
				task.setServiceid(serviceID);
				task.setTaskName(model.getItemValue(i, "taskName"));
				task.setUseStatus(useStatus);
				task.setLastTime(model.getItemValue(i, "lastTime"));
				task.setNextTime(nextTime);
				task.setResultstatus(model.getItemValue(i, "resultstatus"));
				task.setResultMsg(model.getItemValue(i, "resultMsg"));
				task.setLastFinishTime(model.getItemValue(i, "lastFinishTime"));
				
				Setting setting=Setting.createSetting(model,i);
				task.setSetting(setting);
				_TaskMap.put(taskID, task);
			}
		} catch (Exception e) {
			engineLogger.error("error", e);
		}finally{
			// Releases the model's data once the entities are built, also after an error.
			if(model!=null) model.freeMemory();
		}
		return _TaskMap;
	}
	
	/**
	 * 更新任务的nexttime
	 * @param con
	 * @param taskid
	 * @return
	 * @throws Exception
	 */
	public synchronized String updateTaskNexttime(Connection con,String taskid) throws Exception{
		// Recomputes the next trigger time from the task's Setting and lastfinishtime in np_task_v
		// and stores it through the three-argument overload. Returns null and writes nothing when
		// the task is not found.
		String nexttime = null;
		//更新任务的执行时间
		SelectHelper sh=new SelectHelper("select * from np_task_v where taskid=?");
		sh.bindParam(taskid);
		DBTableModel model=sh.executeSelect(con);
		if(model!=null && model.getRowCount()>0){
			String lastFinishtime=model.getItemValue(0, "lastfinishtime");
			nexttime=TriggerFactor.buildTrigger(Setting.createSetting(model,0), lastFinishtime).getTriggerTime();
			BgtaskEngineDao helper = new BgtaskEngineDao();
			helper.updateTaskNexttime(con, taskid, nexttime);
		}
		return nexttime;
	}
	
    /**
     * 更新任务的实例状态
     * 
     * @param instanceid
     * @param runStatus
     * @param con
     * @throws Exception
     */
	public synchronized void updateInstanceStatus(String instanceid,String runStatus,Connection con)throws Exception {
		// Binds runStatus then instanceid to match the placeholders, and prints the change to
		// standard output.
		UpdateHelper uh=new UpdateHelper(updateInstanceStatusSql);
		uh.bindParam(runStatus);
		uh.bindParam(instanceid);
        uh.executeUpdate(con);
        System.out.println("更新实例状态ID："+instanceid+"runStatus:"+runStatus);
    }
    
    /**
     * 获取任务对应的服务及其参数
     * @param taskid
     * @param con
     * @return
     */
    public BgServiceEntity getBgServiceEntity(String taskid,Connection con){
    	// Always returns a non-null entity; when the query fails or finds no row, its fields stay
    	// unset.
    	BgServiceEntity bgServiceEntity=new BgServiceEntity();
        SelectHelper sh=new SelectHelper("select a.serviceid,classname from NP_TASK a,np_task_service b where a.serviceid=b.serviceid and a.taskid=?");
        sh.bindParam(taskid);
        DBTableModel model=null;
		try {
			model = sh.executeSelect(con);
		} catch (Exception e) {
			engineLogger.error("error", e);
		}
		// The null check covers the logged query failure. Each row overwrites the same entity and
		// reloads the parameters, so with several rows the last one wins.
		for(int i=0;model!=null && i<model.getRowCount();i++){
			bgServiceEntity.setTaskid(taskid);
			bgServiceEntity.setServiceid(model.getItemValue(i, "serviceid"));
			bgServiceEntity.setClassname(model.getItemValue(i, "classname"));
			bgServiceEntity.setSp(getServiceParams(taskid,con));
		}
		
		return bgServiceEntity;
    }
    
    public void updateTaskResult(String taskid,String nexttime,String lasttime,String lastFinishTime,String result,String resultmsg,Connection con) throws Exception {
    	// Writes the next, last and last-finish times plus the result in one statement; all three
    	// times must be yyyy-mm-dd hh24:mi:ss strings for to_date.
    	UpdateHelper uh=new UpdateHelper(updateTaskResultSql);
    	uh.bindParam(nexttime);
        uh.bindParam(lasttime);
        uh.bindParam(lastFinishTime);
        uh.bindParam(result);
        uh.bindParam(resultmsg);
        uh.bindParam(taskid);
        uh.executeUpdate(con);
    }
    
    /**
     * 实例运行后修改状态、完成时间字段，最多尝试3次
     * @param finishtime
     * @param runningStatus
     * @param instanceid
     * @param con
     * @throws Exception
     */
	public void updateInstanceAfterFinish(String finishtime,RunningStatus runningStatus,String instanceid,Connection con) throws Exception{
		// Up to three attempts with no pause between them, and the first success returns. Attempts
		// are logged as 0, 1 and 2; only the third failure is rethrown.
		for (int i = 0; i < 3; i++) {
			try {
				UpdateHelper uh=new UpdateHelper(updateInstanceAfterFinishSql);
				uh.bindParam(runningStatus.value);
				uh.bindParam(finishtime);
				uh.bindParam(instanceid);
				engineLogger.debug("第" + i + "次执行:" + updateInstanceAfterFinishSql
						+ ",instanceid=" + instanceid);
				uh.executeUpdate(con);
				return;
			} catch (Exception e) {
				engineLogger.error("第" + i + "次执行", e);
				if (i == 2) {
					throw e;
				}
			}
		}
    }
	
	/**
	 * 获取手工的和默认的实参
	 * @param serviceid
	 * @param taskID
	 * @param con
	 * @return
	 * @throws Exception
	 */
	public DBTableModel getServiceRealParams(String serviceid,String taskID,Connection con)throws Exception{
    	// Reads this task's parameter values for the service from the view; unlike
    	// getServiceParams, query errors propagate to the caller.
    	SelectHelper sh=new SelectHelper("select * from NP_TASK_SERVICE_REALPARAM_V a where a.SERVICEID=? and a.TASKID=?");
    	sh.bindParam(serviceid);
    	sh.bindParam(taskID);
        return sh.executeSelect(con);
    }
    
    /**
     * 获取任务对应服务的实参列表
     * @param taskid
     * @param con
     * @return
     */
    private Vector<ServiceParameter> getServiceParams(String taskid,Connection con){
    	// Returns an empty vector, never null, when the task has no parameters or the query fails.
    	Vector<ServiceParameter> sp=new Vector();
    	DBTableModel model=null;
    	SelectHelper sh=new SelectHelper("select c.paramname,c.paramvalue,c.paramtype,c.nullable from NP_TASK a,np_task_service b"
        		+" ,np_task_service_realparam_v c where a.serviceid=b.serviceid and b.serviceid=c.SERVICEID and c.TASKID=a.taskid and a.taskid=?");
        sh.bindParam(taskid);

        try{
        	model=sh.executeSelect(con);
		} catch (Exception e) {
			engineLogger.error("error", e);
		}
        for(int i=0;model!=null && i<model.getRowCount();i++){
        	ServiceParameter tsp=new ServiceParameter();
        	tsp.setParamname(model.getItemValue(i, "paramname"));
        	tsp.setParamtype(model.getItemValue(i, "paramtype"));
        	tsp.setParamvalue(model.getItemValue(i, "paramvalue"));
        	tsp.setNullable(model.getItemValue(i, "nullable"));
        	sp.add(tsp);
        }
		return sp;
    }
    
    /**
     * 实例运行后删除tmp表中对应的记录
     * @param instanceid
     * @param con
     */
	public void updateInstanceTmpAfterFinish(String instanceid,Connection con){
		// Removing the tmp entry takes the instance out of the redo queries and stops it from
		// blocking hasNoActiveInstance. Failures are logged and not rethrown.
		UpdateHelper uh=new UpdateHelper("delete from NP_TASK_INSTANCE_DOC_TMP where instanceid=?");
		uh.bindParam(instanceid);
		try {
			uh.executeUpdate(con);
		} catch (Exception e) {
			engineLogger.error("Error", e);
		}
    }

	/**
	 * Returns the instance's scheduled runtime as the model's string value, or null when the
	 * instance does not exist.
	 */
	public String getInstanceStartTime(String instanceid,Connection con) throws Exception{
		SelectHelper sh=new SelectHelper("select t.runtime from np_task_instance_doc t where t.instanceid=?");
		sh.bindParam(instanceid);
		DBTableModel model=sh.executeSelect(con);
		if(model!=null && model.getRowCount()>0){
			return model.getItemValue(0, 0);
		}
		return null;
	}
    
    /**
     * 任务是否有效
     * @param taskID
     * @param con
     * @return
     * @throws Exception
     */
	public boolean isTaskOn(String taskID,Connection con)throws Exception{
    	// True when the task exists with usestatus 1; a missing task gives false.
    	SelectHelper sh=new SelectHelper("select 1 from np_task where taskid=? and usestatus=1");
    	sh.bindParam(taskID);
    	DBTableModel model=sh.executeSelect(con);
    	if(model!=null && model.getRowCount()>0){
    		return true;
    	}
    	return false;
    }
    
	/**
	 * 修改实例的开始时间
	 * @param instanceid
	 * @param realRuntime
	 * @param runstatus
	 * @param con
	 * @throws Exception
	 */
	public void updateInstanceAfterBegin(String instanceid,String realRuntime,String runstatus,Connection con)throws Exception{
		// Records the actual start time and the new runstatus in one update; bind order is
		// realruntime, runstatus, instanceid.
		UpdateHelper uh=new UpdateHelper(updateInstanceRealRuntimeSql);
		uh.bindParam(realRuntime);
		uh.bindParam(runstatus);
		uh.bindParam(instanceid);
		uh.executeUpdate(con);
	}
	
	/**
	 * Declared after its use, but static initialisation completes before any method of the class
	 * runs, so the value is set by then.
	 */
	private static String updateInstanceRealRuntimeSql="update NP_TASK_INSTANCE_DOC set realruntime=to_date(?,'yyyy-mm-dd hh24:mi:ss'), runstatus=? where instanceid=?";
	
    /**
     * 更新任务的执行时间
     * @param con
     * @param taskid
     * @param nexttime
     * @throws Exception
     */
    public void updateTaskNexttime(Connection con,String taskid,String nexttime) throws Exception {
        // Writes only nexttime; the two-argument overload computes the value and calls this.
        UpdateHelper uh = new UpdateHelper(updateTaskNexttimeSql);
        uh.bindParam(nexttime);
        uh.bindParam(taskid);
        uh.executeUpdate(con);
    }
    
    /**
     * Used only by the three-argument updateTaskNexttime.
     */
    private static String updateTaskNexttimeSql = "update NP_TASK t set t.nexttime= to_date(?,'yyyy-mm-dd hh24:mi:ss') where t.taskid=?";
    
    /**
     * 删除运行时间早于canManualDays天前的实例tmp表数据，出错时回滚
     * @param con
     * @param canManualDays
     * @throws Exception
     */
    public void deleteInstanceTmp(Connection con,int canManualDays)throws Exception{
    	try{
    		// Deletes tmp entries whose instance runtime is more than canManualDays days old; the
    		// number is concatenated into the SQL, so 7 gives tt.runtime<sysdate-7. Those
    		// instances then drop out of the redo queries.
    		String sql="delete np_task_instance_doc_tmp t " +
    				"  where exists ( " +
    				"     select 1 from np_task_instance_doc tt " +
    				"   where t.instanceid=tt.instanceid and tt.runtime<sysdate-"+canManualDays+")";
    		DeleteHelper delHelper=new DeleteHelper(sql);
    		delHelper.executeDelete(con);
    	}catch (Exception e) {
    		// Connection.rollback undoes every uncommitted change on this connection, not only
    		// this delete, before the error is rethrown.
    		con.rollback();
    		throw e;
    	}
    	
    }

}
