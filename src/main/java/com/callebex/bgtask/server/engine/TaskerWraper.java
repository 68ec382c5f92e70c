/*
 * Runs one scheduled or manual instance of a background task on its own thread. A scheduled run
 * first waits until its planned time, then confirms the task is still on and locks the instance's
 * row in the tmp table. It then loads the service class through the shared JAR class loader,
 * injects the service's parameters from the database by reflection and calls it. The outcome,
 * times and next run time are written back on the same connection and committed, while on_begin
 * commits the start time separately. When an exception escapes, the status changes only in memory
 * and the logs and the connection is rolled back; a service that merely returns a non-success
 * result is still written back as Error.
 */
package com.callebex.bgtask.server.engine;

import com.callebex.bgtask.comm.entity.BgServiceEntity;
import com.callebex.bgtask.comm.entity.BgtaskEntity;
import com.callebex.bgtask.comm.entity.ServiceParameter;
import com.callebex.bgtask.comm.entity.Setting;
import com.callebex.bgtask.comm.triger.Trigger;
import com.callebex.bgtask.comm.triger.TriggerFactor;
import com.callebex.bgtask.comm.utils.DateHelper;
import com.callebex.bgtask.comm.utils.JARClassLoader;
import com.callebex.bgtask.server.dao.BgtaskEngineDao;
import com.callebex.bgtask.server.log.CLogger;
import com.callebex.bgtask.server.log.CQueueLogger;
import com.callebex.bgtask.server.service.Service;
import com.callebex.bgtask.server.service.ServiceResult;
import com.callebex.bgtask.server.service.ServiceUtil;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Category;

public class TaskerWraper extends Tasker {

	static Category logger = Category.getInstance(TaskerWraper.class);

	/**
	 * 服务ID
	 */
	private String serviceId = "";
	/**
	 * 实例ID
	 */
	private String instanceId = "";
	/**
	 * 任务名称
	 */
	private String taskName = "";
	/**
	 * 实际开始时间
	 */
	private String startTime = "";
	/**
	 * 实际完成时间
	 */
	private String lastFinishTime = "";
	/**
	 * 实例运行完成结果信息
	 */
	private String resultMessage = "";
	/**
	 * 此任务设置为可重跑
	 */
	private boolean redoFlag = false;

	/**
	 * 记录当前的状态
	 */
	private RunningStatus runningStatus = RunningStatus.Init;

	/**
	 * 日志记录
	 */
	private CLogger taskLogger = null;
	
	/** 
	 * 传给服务运行使用的日志
	 */
	private CLogger dbLogger = null;

	/** 任务实体类，包括有关于定时器 */
	public BgtaskEntity task;
	
	BgtaskEngineDao dao;
	/**
	 * Starts as error, so a run that stops before the service returns still holds a failing
	 * result.
	 */
	ServiceResult result = ServiceResult.error;
	/**
	 * Planned start for a scheduled run; run sleeps until this time, and manual runs ignore it.
	 */
	private long realRuntime = 0;// 真实运行时间戳---不是任务实体里面的nexttime
	private ConcurrentHashMap<String, String> runningInstanceMap = null;

	/**
	 * reCreate copies the IDs from the entity and marks the wrapper Ready; dblog is handed to the
	 * service and destroyed when run ends.
	 */
	public TaskerWraper(BgtaskEntity task, String instanceid, CLogger dblog,
			ConcurrentHashMap<String, String> runninginstancemap) {
		reCreate(task, instanceid);
		if (dao == null) {
			dao = new BgtaskEngineDao();
		}
		this.dbLogger = dblog;
		this.runningInstanceMap = runninginstancemap;
	}

	/** 初始化日志文件 */
	private void initialize() {
		taskLogger = CQueueLogger.getInstance(task.getTaskName());

		this.markReady();
	}

	private void markReady() {
		runningStatus = RunningStatus.Ready;
		taskLogger.info("[" + this.taskName + "]" + "初始化完成！");
	}

	/**
	 * 任务开始执行
	 */
	public void on_begin() throws Exception {
		runningStatus = RunningStatus.Running;
		taskLogger.info("[" + this.taskName + "]" + "开始执行任务序列！");
		// 记录开始时间
		this.startTime = DateHelper.getDateString();
		Connection con = null;
		try {
			con = TaskerWraper.getConnection();
			dao.updateInstanceAfterBegin(this.instanceId, this.startTime,
					this.runningStatus.value, con);
			con.commit();
		} catch (Exception e) {
			logger.error("Error", e);
			if (con != null)
				con.rollback();
		} finally {
			if (con != null)
				con.close();
		}
	}

	/**
	 * 中断
	 */
	public void afterInterrupt() {
		runningStatus = RunningStatus.Disable;
		resultMessage = "任务被手动中断！";
		taskLogger.info("[" + this.taskName + "]" + "强制停止！");
	}

	/**
	 * 执行异常
	 */
	public void afterError(Exception e) {
		logger.error("error", e);
		runningStatus = RunningStatus.Error;
		resultMessage = "执行出错：" + e.getMessage();
		taskLogger.error("[" + this.taskName + "]" + "执行异常！" + e.getMessage());
	}

	@Override
	public void run() {
		Connection con = null;
		try {
			logger.error("开始运行定时任务instanceid=" + this.instanceId + ",taskid="
					+ this.getTaskID());
			if (!isManual) {
				// For a run planned 5000 ms from now the thread sleeps 5000 ms; a time already
				// past gives zero or less, and the run starts immediately.
				long before = realRuntime - DateHelper.getTime();
				if (before > 0) {
					Thread.sleep(before);
				}
			}
			con = this.getConnection();
			// A scheduled run is dropped if the task was switched off while it waited; manual runs
			// skip this check.
			if (!isManual && !dao.isTaskOn(taskID, con)) {
				throw new InterruptedException("实例不存在或者被手动停止！");
			}
			// With nowait the row lock fails at once when another session holds it, and that
			// failure becomes an interruption, so a second run of the same instance gives up
			// instead of waiting.
			String selsectsql = "select * from NP_TASK_INSTANCE_DOC_tmp t where t.instanceid=? for update nowait";
			SelectHelper sh = new SelectHelper(selsectsql);
			sh.bindParam(instanceId);
			DBTableModel tm = null;
			try {
				tm = sh.executeSelect(con);
			} catch (Exception e) {
				logger.error("error", e);
				throw new InterruptedException("定时任务已在执行,锁定失败.instanceid="
						+ instanceId);
			}
			if (tm.getRowCount() == 0) {// 实例不存在或者被手动停止--放弃运行
				con.rollback();
				throw new InterruptedException("实例不存在或者被手动停止！");
			}

			// 获取服务名和参数
			BgServiceEntity service = dao.getBgServiceEntity(taskID, con);
			// 开始运行
			this.on_begin();
			Service serviceboj = loadService(service.getClassname(), con);
			result = serviceboj.run(dbLogger);
			// A null result counts as an error. The rollback ends the transaction, which releases
			// the row lock, before finishInstance records the failure and the commit stores it.
			if (result == null || result != ServiceResult.success) {
				if (result == null)
					result = ServiceResult.error;
				runningStatus = RunningStatus.Error;
				con.rollback();
				logger.error("服务运行结果为失败，具体信息查看服务日志");
				runningStatus = RunningStatus.Error;
				resultMessage = "服务运行结果为失败，具体信息查看服务日志";
				taskLogger.error("[" + this.taskName + "]" + "执行异常！");
				this.finishInstance(con);
				con.commit();
				return;
			}
			result = ServiceResult.success;
			runningStatus = RunningStatus.Success;
			resultMessage = "任务成功完成！";
			taskLogger.info("[" + this.taskName + "]" + "执行完成！");
			this.finishInstance(con);
			con.commit();
		} catch (InterruptedException e) {
			// Interruptions, including a lock failure and a switched-off task, end as Disable; any
			// other exception ends as Error through afterError.
			this.afterInterrupt();
			if (con != null) {
				try {
					con.rollback();
				} catch (SQLException e1) {
				}
			}
			logger.error("后台任务—", e);
			dbLogger.error(e);
		} catch (Exception e) {
			logger.error("任务已执行中,instanceid=" + this.instanceId, e);
			this.afterError(e);

			if (con != null) {
				try {
					con.rollback();
				} catch (SQLException e1) {
				}
			}

			logger.error("后台任务—", e);
			dbLogger.error(e);
		} finally {
			// The service logger is destroyed after every run, and errors from closing the
			// connection are ignored.
			if (dbLogger != null) {
				dbLogger.destroy();
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * The next run time is computed from the finish time, not from the planned time. The tmp row
	 * is updated only on success, and a non-cyclic trigger sets usestatus to "0", so a one-off
	 * task is stopped after its single run whatever the result.
	 */
	private void finishInstance(Connection con) throws Exception {
		this.lastFinishTime = DateHelper.getDateString();
		Trigger trigger = TriggerFactor.buildTrigger(task.getSetting(),
				this.lastFinishTime);
		String nexttime = trigger.getTriggerTime();
		dao.updateInstanceAfterFinish(this.lastFinishTime, runningStatus,
				instanceId, con);
		if (runningStatus == RunningStatus.Success)
			dao.updateInstanceTmpAfterFinish(this.instanceId, con);
		dao.updateTaskResult(taskID, nexttime, this.startTime,
				this.lastFinishTime, result.value, this.resultMessage, con);
		if (!trigger.getTriggerType().isCyclic())
			dao.updateTaskStatus(con, taskID, "0");

		// The duration is the difference of the two time strings parsed with the pattern
		// yyyy-MM-dd HH:mm:ss, so it has whole-second precision: a start of 10:00:00 and a finish
		// of 10:00:03 log 3000.
		logger.info("后台任务——任务名：【"
				+ taskName
				+ "】 任务ID:"
				+ taskID
				+ "实例ID:"
				+ this.instanceId
				+ " 执行结果："
				+ this.resultMessage
				+ "耗时："
				+ (DateHelper.getTime(this.lastFinishTime,
						"yyyy-MM-dd HH:mm:ss") - DateHelper.getTime(
						startTime, "yyyy-MM-dd HH:mm:ss")) + "(毫秒)"
				+ " 实际运行时间：" + this.startTime + " 当前完成时间："
				+ this.lastFinishTime + " 下次运行时间:" + nexttime);
	}

	/**
	 * 加载并注入服务
	 * 
	 * @throws Exception
	 */
	private Service loadService(String classname, Connection con)
			throws Exception {
		// Any failure, including a class that does not implement Service, sets the result to error
		// and is rethrown to run.
		try {
			JARClassLoader loader = ServiceUtil.getDefaultClassLoader();
			Class bgService = null;
			try {
				bgService = loader.loadClass(classname);
			} finally {
				// The loader is released right after loading, whether or not the class was found.
				loader.release();
			}
			if (ServiceUtil.isInterface(bgService, Service.class)) {
				Service service = (Service) bgService.newInstance();
				Vector<ServiceParameter> serviceParameters = ServiceUtil
						.getServiceParameters(this.serviceId, classname);
				DBTableModel serviceRealParams = dao.getServiceRealParams(
						this.serviceId, this.getTaskID(), con);
				injectParams(bgService, service, serviceParameters,
						serviceRealParams);
				return service;
			}
			throw new Exception("classname:" + classname + "没有实现Service接口无法执行");
		} catch (Exception e) {
			this.result = ServiceResult.error;
			throw e;
		}
	}

	/**
	 * 参数注入
	 * 
	 * @param bgService
	 * @param service
	 * @param serviceParameters
	 * @param serviceRealParams
	 * @throws NoSuchFieldException
	 * @throws Exception
	 * @throws IllegalAccessException
	 */
	private void injectParams(Class bgService, Service service,
			Vector<ServiceParameter> serviceParameters,
			DBTableModel serviceRealParams) throws NoSuchFieldException,
			Exception, IllegalAccessException {
		// For each declared parameter, every real-parameter row with the same name is applied, so
		// with duplicate names the last row wins. getDeclaredField finds only fields declared by
		// the service class itself, not inherited ones, and throws NoSuchFieldException for any
		// other name.
		for (ServiceParameter sp : serviceParameters) {
			for (int i = 0; i < serviceRealParams.getRowCount(); i++) {
				if (serviceRealParams.getItemValue(i, "paramname").equals(
						sp.getParamname())) {
					Field serviceParam = bgService.getDeclaredField(sp
							.getParamname());
					serviceParam.setAccessible(true);
					String paramvalue = serviceRealParams.getItemValue(i,
							"paramvalue");
					serviceParam.set(service, convertParamValue(serviceParam
							.getType().toString(), paramvalue));
				}
			}
		}
	}

	/**
	 * 将字符串参数转为目标类型
	 * 
	 * @param type
	 * @param paramvalue
	 * @throws Exception
	 */
	static Object convertParamValue(String type, String paramvalue)
			throws Exception {
		// The type is Class.toString output, so primitives appear as "int" and classes as "class
		// java.lang.String". A boxed field such as Integer gives "class java.lang.Integer" and is
		// rejected as unsupported. Parse errors propagate, and a char taken from an empty string
		// throws.
		Object result = null;
		if (type.equals("int")) {
			result = Integer.valueOf(paramvalue);
		} else if (type.equals("long")) {
			result = Long.valueOf(paramvalue);
		} else if (type.equals("double")) {
			result = Double.valueOf(paramvalue);
		} else if (type.equals("short")) {
			result = Short.valueOf(paramvalue);
		} else if (type.equals("char")) {
			result = Character.valueOf(paramvalue.charAt(0));
		} else if (type.equals("float")) {
			result = Float.valueOf(paramvalue);
		} else if (type.equals("byte")) {
			result = Byte.valueOf(paramvalue);
		} else if (type.equals("class java.lang.String")) {
			result = paramvalue;
		} else if (type.equals("class java.util.Date")) {
			result = DateHelper.getDate(paramvalue);
		} else {
			throw new Exception("不支持的入口参数格式");
		}
		return result;
	}

	/**
	 * Returns null when the pool throws, after logging the error.
	 */
	public static Connection getConnection() {
		Connection con = null;
		try {
			con = DBConnectPoolFactory.getInstance().getConnection();
		} catch (Exception e) {
			Category.getInstance(TaskerWraper.class).error("error", e);
		}
		return con;
	}

	public BgtaskEntity getMasterTask() {
		return this.task;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getLastFinishTime() {
		return lastFinishTime;
	}

	public void setLastFinishTime(String lastFinishTime) {
		this.lastFinishTime = lastFinishTime;
	}

	public void setRedoflag(boolean redoflag) {
		this.redoFlag = redoflag;
	}

	public String getTaskID() {
		return taskID;
	}

	public boolean isManual() {
		return isManual;
	}

	public String getTaskName() {
		return this.getMasterTask().getTaskName();
	}

	public Setting getSetting() {
		return this.getMasterTask().getSetting();
	}

	public void setLog(CLogger log) {
		this.taskLogger = log;
	}

	public RunningStatus getRunningStatus() {
		return runningStatus;
	}

	public void setRunningStatus(RunningStatus runningStatus) {
		this.runningStatus = runningStatus;
	}

	// 再次创建task
	public void reCreate(BgtaskEntity masterTask, String instanceid) {
		this.task = masterTask;
		taskID = task.getTaskID();
		taskName = task.getTaskName();
		serviceId = task.getServiceid();
		this.instanceId = instanceid;
		initialize();
	}

	public void setManual(boolean isManual) {
		this.isManual = isManual;
	}

	public boolean isRedoflag() {
		return redoFlag;
	}

	public String getServiceid() {
		return serviceId;
	}

	public void setServiceid(String serviceid) {
		this.serviceId = serviceid;
	}

	public String getInstanceid() {
		return instanceId;
	}

	public void setInstanceid(String instanceid) {
		this.instanceId = instanceid;
	}

	public void setRealRuntime(long runtimes) {
		this.realRuntime = runtimes;
	}

}
