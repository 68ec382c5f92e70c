/*
 * Handles the one client command that starts, stops or manually runs a background task. All
 * database work for a request uses one connection, which is committed after a "+OK" reply or
 * rolled back on any exception, whose message is sent back instead. Starting first recomputes the
 * task's next run time. It then checks that the task is not already on and, for stored-procedure
 * services, that exactly one matching procedure with no input parameters exists, before turning
 * the task on in the engine. Stopping requires the task not to be stopped already, turns it off
 * and cancels its waiting instances, while a manual run needs an instance ID and hands it to the
 * engine.
 */
package com.callebex.bgtask.server.engine;

import com.callebex.bgtask.comm.entity.Setting;
import com.callebex.bgtask.comm.triger.Trigger;
import com.callebex.bgtask.comm.triger.TriggerFactor;
import com.callebex.bgtask.server.dao.BgtaskEngineDao;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class BgtaskMangerProcessor extends RequestProcessorAdapter {
	private static final Logger logger = Logger
			.getLogger(BgtaskMangerProcessor.class);
	/**
	 * Engine shared by every processor instance, fetched lazily on the first request.
	 */
	public static BgtaskEngine be = null;
	public static final String cmd = "nptask:控制后台定时任务命令";
	public static final String cmdStart = "BgtaskEngine.启动";
	public static final String cmdStop = "BgtaskEngine.停止";
	public static final String cmdManualRun = "BgtaskEngine.手动执行";

	@Override
	public int process(Userruninfo userinfo, ClientRequest req,
			ServerResponse resp) throws Exception {

		String reqCommand = req.getCommand();
		String command = cmd;

		if (be == null) {
			be = BgtaskEngine.getInstance();
		}

		// Any other command gets -1 without touching the database.
		if (reqCommand.equals(command)) {
			Connection connection = null;
			try {
				connection = getConnection();
				// The action comes from the second command in the request, and the task and
				// instance IDs from the third; with fewer commands they default to empty, and an
				// empty task ID aborts the request before any action runs.
				String action = req.getCommandcount() > 1 ? ((ParamCommand) req
						.commandAt(1)).getValue("action") : "";
				boolean readParamCommand = req.getCommandcount() > 2;
				ParamCommand paramcmd = readParamCommand ? (ParamCommand) req
						.commandAt(2) : null;
				String taskId = paramcmd != null ? paramcmd.getValue("taskid")
						: "";
				String instanceid = paramcmd != null ? paramcmd
						.getValue("instanceid") : "";
				if (taskId.equals(""))
					throw new Exception("任务ID不能为空");
				// An action matching none of the three constants does nothing, yet still replies
				// "+OK" and commits.
				if (action.equals(cmdStart)) {// 启动
					// Runs before the start check but in the same transaction, so a failing check
					// rolls the new next time back as well.
					updateNextRunTime(connection, taskId);// 更新一下任务的nexttime
					taskTakeOnCheck(connection, taskId);
					be.setTaskOn(taskId, connection);
				} else if (action.equals(cmdStop)) {// 停止
					ensureTaskNotStopped(taskId, connection);
					be.setTaskOff(taskId, connection);
					// Runs after setTaskOff in the same transaction; the codes -2 and 0 equal the
					// Disable and Ready values of RunningStatus, so only instances still in the
					// Ready state are changed.
					cancelPendingInstances(taskId, connection);
				} else if (action.equals(cmdManualRun)) {// 手动执行
					if (instanceid == null || instanceid.equals(""))
						throw new Exception("实例ID不能为空");
					be.startRightNow(instanceid, taskId, connection);
				}
				resp.addCommand("+OK");
				connection.commit();
			} catch (Exception e) {
				logger.error("error", e);
				if (null != connection)
					connection.rollback();
				resp.addCommand("-RROR" + e.getMessage());
			} finally {
				close(connection);
			}
			// Reached on success and on failure alike, since errors are reported through the
			// response rather than thrown.
			return super.process(userinfo, req, resp);
		}
		return -1;
	}

	/**
	 * A usestatus of "0" counts as stopped, the same value TaskerWraper writes when a non-cyclic
	 * task finishes.
	 */
	private void ensureTaskNotStopped(String taskId, Connection connection)
			throws Exception {
		if (getTaskUseStatus(taskId, connection).equals("0"))
			throw new Exception("任务已停止");
	}

	/**
	 * Returns the first column of the first row; a task with no row raises an exception naming the
	 * ID instead of returning null.
	 */
	private String getTaskUseStatus(String taskId, Connection connection)
			throws Exception {
		SelectHelper helper = new SelectHelper(
				"select usestatus from np_task where taskid=? ");
		helper.bindParam(taskId);
		DBTableModel result1 = helper.executeSelect(connection);
		if (result1 != null && result1.getRowCount() > 0)
			return result1.getItemValue(0, 0);
		throw new Exception("任务ID:" + taskId + "不存在");
	}

	/**
	 * Builds a trigger from the task's view row with an empty base time and stores its trigger
	 * time as the task's next run time; an unknown task ID leaves everything unchanged and raises
	 * no error.
	 */
	private void updateNextRunTime(Connection connection, String taskId)
			throws Exception {
		DBTableModel tasktable = null;
		SelectHelper helper = new SelectHelper(
				"select * from np_task_v where taskid=?");
		helper.bindParam(taskId);
		tasktable = helper.executeSelect(connection);
		if (tasktable != null && tasktable.getRowCount() > 0) {
			Setting setting = Setting.createSetting(tasktable, 0);
			Trigger trigger = TriggerFactor.buildTrigger(setting, "");
			new BgtaskEngineDao().updateTaskNexttime(connection, taskId,
					trigger.getTriggerTime());
		}
	}

	private void cancelPendingInstances(String taskId, Connection connection)
			throws Exception {
		String sql = "update np_task_instance_doc t set runstatus=-2 where  t.taskid=?  and runstatus=0";
		UpdateHelper up = new UpdateHelper(sql);
		up.bindParam(taskId);
		up.executeUpdate(connection);
	}

	/**
	 * Rejects a task whose usestatus is already "1", then reads the service type from the task's
	 * real parameters; only type "1", a stored procedure, is checked further, and any other type
	 * passes.
	 */
	public void taskTakeOnCheck(Connection con, String taskid) throws Exception,
			SQLException {
		// 首先检查任务是否已经启动-正常情况是不能的，
		if (getTaskUseStatus(taskid, con).equals("1"))
			throw new Exception("任务已启动");
		SelectHelper helper = new SelectHelper(
				"select * from NP_TASK_SERVICE_REALPARAM_V where taskid=?");
		helper.bindParam(taskid);
		DBTableModel realParamTable = helper.executeSelect(con);
		String strType = "";
		if (realParamTable != null && realParamTable.getRowCount() > 0) {
			strType = realParamTable.getItemValue(0, "servicetype");
		}
		if ("1".equals(strType)) {// 存储过程类型要检查是否符合无参数条件--不符合不可以启动。
			String catalog = "";
			String procedureName = "";
			// The connection's user name is used as the schema pattern, so only procedures in that
			// user's schema are found.
			String procedureOwner = con.getMetaData().getUserName();
			ResultSet procedureResult = null;
			ResultSet procudures = null;
			// Exactly two parameter rows are expected: the catalog row and the procedureName row
			// looked up next.
			if (realParamTable.getRowCount() != 2) {
				throw new Exception("存储过程服务未找到对应参数，任务无法启动！");
			}
			// 取参数名CATALOG和procedureName 的具体值
			int nCatalogIndex = realParamTable.searchColumnvalue("paramname",
					"catalog");
			catalog = realParamTable.getItemValue(nCatalogIndex, "paramvalue");
			int nProcedureNameIndex = realParamTable.searchColumnvalue(
					"paramname", "procedureName");
			procedureName = realParamTable.getItemValue(nProcedureNameIndex,
					"paramvalue");
			if ("".equals(catalog)) {// 空的catalog按null处理
				// In JDBC metadata calls a null catalog means the catalog is not used to narrow
				// the search, unlike an empty string.
				catalog = null;
			}
			try {
				procedureResult = con.getMetaData().getProcedureColumns(
						catalog, procedureOwner, procedureName, null);
				procudures = con.getMetaData().getProcedures(catalog,
						procedureOwner, procedureName);
				int intProcedures = 0;
				// Counting the rows separates a missing procedure from a name that matches several
				// procedures.
				while (procudures.next()) {
					intProcedures++;
				}
				if (intProcedures == 0) {
					throw new Exception("未检索到对应存储过程");
				} else if (intProcedures > 1) {
					throw new Exception("检索到多个存储过程");
				} else {
					// 检测入口参数
					int nProcedureColumns = 0;
					int nInParametorCount = 0;// 是否存在入口参数
					// COLUMN_TYPE 1 and 2 are the JDBC procedureColumnIn and procedureColumnInOut
					// kinds, and any such column blocks the start; an empty column list is
					// reported as a procedure that is missing or not compiled.
					while (procedureResult.next()) {
						nProcedureColumns = 1;
						if (procedureResult.getInt("COLUMN_TYPE") == 2
								|| procedureResult.getInt("COLUMN_TYPE") == 1)
							nInParametorCount = 1;
					}
					if (nProcedureColumns == 0) {
						throw new Exception("存储过程包：" + catalog + "存储过程名："
								+ procedureName + "不存在或者未编译");
					} else if (nInParametorCount != 0) {
						throw new Exception("存储过程包：" + catalog + "存储过程名："
								+ procedureName + "存在入口参数无法调用");
					}
				}
			} finally {
				// Both metadata result sets are closed even when a check throws.
				if (procedureResult != null) {
					procedureResult.close();
				}
				if (procudures != null) {
					procudures.close();
				}
			}
		} else if ("2".equals(strType)) {// java 服务暂不检查

		}
	}
}
