/*
 * Tests the background task engine end to end against a live database and the in-process server.
 * setUp prepares a temporary home whose timer setting keeps the engine from pulsing on its own,
 * then finds or creates the sample service row and generates its parameter details. Each test
 * builds its own task rows with fixed negative ids through createTask and instance. refreshTasks
 * makes the engine reload them, then the test drives the engine by manager commands, by redoTask
 * or by calling the private pulse directly. Results are read back from np_task and
 * np_task_instance_doc.
 */
package com.callebex.bgtask.server.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.bgtask.server.SampleParamTask;
import com.callebex.bgtask.server.dao.BgtaskEngineDao;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.server.Testlogin;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The engine on the task manager's commands (启动, 停止, 手动执行), on its start-up redo and on its
 * pulse. The timer of this JVM's engine is held by nptimer.properties (starttimer=0) when this
 * class starts it; the pulse test calls the timer's step itself.
 */
class BgtaskEngineTest {
	/**
	 * Id of the np_task_service row for SampleParamTask, found or created once in setUp and used
	 * by every task the tests insert.
	 */
	static String serviceid;
	/**
	 * The engine singleton, taken after the home folder and its timer file exist.
	 */
	static BgtaskEngine engine;

	@BeforeAll
	static void setUp() throws Exception {
		Testlogin.login();
		// Builds a throwaway home holding only WEB-INF/conf/nptimer.properties with starttimer=0.
		File home = Files.createTempDirectory("nphome").toFile();
		new File(home, "WEB-INF/conf").mkdirs();
		FileWriter w = new FileWriter(new File(home, "WEB-INF/conf/nptimer.properties"));
		w.write("starttimer=0\n");
		w.close();
		// The property is set before getInstance so that, if this call creates the engine, it
		// reads this home's timer file.
		System.setProperty("nphome", home.getAbsolutePath());
		engine = BgtaskEngine.getInstance();
		// Looks the service up by class name first, so reruns reuse the same row instead of adding
		// one each time.
		try (Connection con = db()) {
			ResultSet rs = con.createStatement().executeQuery(
					"select serviceid from np_task_service where classname='" + SampleParamTask.class.getName() + "'");
			if (rs.next()) {
				serviceid = rs.getString(1);
			} else {
				// No row yet: the id is taken from the sequence first, so it is known for the
				// insert and for later use.
				rs = con.createStatement().executeQuery("select nextval('np_task_service_seq')");
				rs.next();
				serviceid = rs.getString(1);
				con.createStatement().executeUpdate("insert into np_task_service(serviceid,servicename,describ,classname,servicetype) values("
						+ serviceid + ",'参数测试服务','参数测试服务','" + SampleParamTask.class.getName() + "',0)");
			}
		}
		// Generates the service's default parameter rows from the class; createTask relies on them
		// to build each task's real parameters.
		assertEquals("+OK", send("nptask:自动生成服务参数细单", null, "serviceid", serviceid, "classname",
				SampleParamTask.class.getName()).getCommand());
	}

	/**
	 * Opens a direct JDBC connection from the np.db.* system properties, outside the pool; with
	 * the JDBC default autocommit, exec and value take effect at once.
	 */
	static Connection db() throws Exception {
		return DriverManager.getConnection(System.getProperty("np.db.url"), System.getProperty("np.db.user"),
				System.getProperty("np.db.password"));
	}

	/**
	 * Formats now plus the offset to the second, matching the to_char format used in the
	 * assertions; e.g. time(24 * 3600 * 1000L) is this moment tomorrow.
	 */
	static String time(long offsetmillis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offsetmillis));
	}

	/**
	 * params are name/value pairs read two at a time. With an action, the request is the command,
	 * a ParamCommand holding only action, then one with the pairs; e.g. action "BgtaskEngine.启动"
	 * and taskid -81 give three commands. Without an action it has two.
	 */
	static ServerResponse send(String command, String action, String... params) throws Exception {
		ClientRequest req = new ClientRequest();
		req.addCommand(new StringCommand(command));
		ParamCommand pc = new ParamCommand();
		if (action != null) {
			pc.addParam("action", action);
			req.addCommand(pc);
			pc = new ParamCommand();
		}
		for (int i = 0; i < params.length; i += 2)
			pc.addParam(params[i], params[i + 1]);
		req.addCommand(pc);
		return SendHelper.sendRequest(req);
	}

	/**
	 * First column of the first row, or null when the query returns nothing.
	 */
	static String value(String sql) throws Exception {
		try (Connection con = db()) {
			ResultSet rs = con.createStatement().executeQuery(sql);
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static void exec(String sql) throws Exception {
		try (Connection con = db()) {
			con.createStatement().executeUpdate(sql);
		}
	}

	/** A once-task of the sample service with its real parameters made as a task save makes them. */
	static void createTask(String taskid, String begintime, int usestatus, String validitytime) throws Exception {
		// The tmp rows are found through np_task_instance_doc, so they go first; deleting the docs
		// first would leave them unreachable.
		exec("delete from np_task_instance_doc_tmp where instanceid in (select instanceid from np_task_instance_doc where taskid=" + taskid + ")");
		exec("delete from np_task_instance_doc where taskid=" + taskid);
		exec("delete from np_task where taskid=" + taskid);
		// runtime is the time part of begintime, e.g. "12:30:00" from "2030-01-01 12:30:00".
		// nexttime starts equal to begintime, and validitytime sets how late a run may still
		// start.
		exec("insert into np_task(taskid,serviceid,taskname,usestatus,runtype,begintime,runtime,nexttime,redoflag,validitytime,validitydays)"
				+ " values(" + taskid + "," + serviceid + ",'task" + taskid + "'," + usestatus + ",1,'" + begintime + "','"
				+ begintime.split(" ")[1] + "','" + begintime + "',1,'" + validitytime + "',0)");
		assertEquals("+OK", send("nptask:根据服务创建实际参数表数据", null, "taskid", taskid, "serviceid", serviceid).getCommand());
		// Overrides the generated namelike value so each run's output can be recognised in
		// SampleParamTask.lastrun.
		exec("update np_task_service_realparam set paramvalue='糖%' where taskid=" + taskid
				+ " and paramid in (select paramid from np_task_service_defualtparam where paramname='namelike')");
	}

	/**
	 * Inserts an instance with the given run status plus its tmp row, and returns the new instance
	 * id.
	 */
	static String instance(String taskid, String runtime, String runstatus) throws Exception {
		String id = value("select nextval('np_task_instance_doc_seq')");
		exec("insert into np_task_instance_doc(instanceid,taskid,serviceid,runtime,runstatus) values(" + id + "," + taskid
				+ "," + serviceid + ",'" + runtime + "'," + runstatus + ")");
		exec("insert into np_task_instance_doc_tmp(instanceid) values(" + id + ")");
		return id;
	}

	/** The run status once it is expected (or after 10 s). */
	static String waitStatus(String instanceid, String expected) throws Exception {
		String status = null;
		// At most 100 reads 100 ms apart. The last status read is returned even when it never
		// matched, so the assertion shows what was found.
		for (int i = 0; i < 100; i++) {
			status = value("select runstatus from np_task_instance_doc where instanceid=" + instanceid);
			if (status.equals(expected))
				break;
			Thread.sleep(100);
		}
		return status;
	}

	static void refreshTasks() throws Exception {
		// The engine's task list is private; it is reloaded through reflection on a pooled
		// connection after the tests change np_task rows.
		Method m = BgtaskEngine.class.getDeclaredMethod("refreshTasks", Connection.class);
		m.setAccessible(true);
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			m.invoke(engine, con);
		}
	}

	@Test
	void startStopManualRunAndTheirRefusals() throws Exception {
		String taskid = "-81";
		// Run time one day ahead with usestatus 0, so nothing runs on its own during the test.
		String runtime = time(24 * 3600 * 1000L);
		createTask(taskid, runtime, 0, "00:10:00");
		String instanceid;
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			BgtaskEngineDao dao = new BgtaskEngineDao();
			instanceid = dao.tryToInsertInstance(con, taskid, serviceid, runtime, RunningStatus.Ready);
			assertNotNull(instanceid);
			// no second instance of the same run time, nor another while one waits
			assertNull(dao.tryToInsertInstance(con, taskid, serviceid, runtime, RunningStatus.Ready));
			assertNull(dao.tryToInsertInstance(con, taskid, serviceid, time(48 * 3600 * 1000L), RunningStatus.Ready));
			// The pooled connection is committed so the server commands, on their own connections,
			// see the instance.
			con.commit();
		}
		String cmd = BgtaskMangerProcessor.cmd;
		// Start sets usestatus 1 and keeps nexttime at the task's run time; a second start is
		// refused.
		assertEquals("+OK", send(cmd, "BgtaskEngine.启动", "taskid", taskid).getCommand());
		assertEquals("1", value("select usestatus from np_task where taskid=" + taskid));
		assertEquals(runtime, value("select to_char(nexttime,'yyyy-mm-dd hh24:mi:ss') from np_task where taskid=" + taskid));
		assertEquals("-RROR任务已启动", send(cmd, "BgtaskEngine.启动", "taskid", taskid).getCommand());

		// Stop sets usestatus 0 and marks the waiting instance -2; a second stop is refused.
		assertEquals("+OK", send(cmd, "BgtaskEngine.停止", "taskid", taskid).getCommand());
		assertEquals("0", value("select usestatus from np_task where taskid=" + taskid));
		assertEquals("-2", value("select runstatus from np_task_instance_doc where instanceid=" + instanceid));
		assertEquals("-RROR任务已停止", send(cmd, "BgtaskEngine.停止", "taskid", taskid).getCommand());

		// A manual run needs an instanceid and is refused without one.
		assertEquals("-RROR实例ID不能为空", send(cmd, "BgtaskEngine.手动执行", "taskid", taskid).getCommand());
		refreshTasks();
		// Cleared so the check below sees only this run's parameters.
		SampleParamTask.lastrun = "";
		assertEquals("+OK", send(cmd, "BgtaskEngine.手动执行", "taskid", taskid, "instanceid", instanceid).getCommand());
		assertEquals("2", waitStatus(instanceid, "2"));
		// The output joins namelike from createTask and maxrows, whose value 10 also appears in
		// the logged parameters below.
		assertEquals("糖%,10", SampleParamTask.lastrun);
		// the instance log that op 47 shows
		assertEquals("namelike=糖%,maxrows=10", value("select message from np_task_instance_dtl_v where instanceid="
				+ instanceid + " and message like 'namelike%'"));
		// A run started by the manual command is logged with ismanual 1.
		assertEquals("1", value("select ismanual from np_task_instance_dtl where instanceid=" + instanceid + " limit 1"));
	}

	@Test
	void redoRunsAnInstanceInItsValidityElseMarksItAndSwitchesTheOnceTaskOff() throws Exception {
		// Both tasks were due 30 minutes ago. For -82 that is within its one-hour validity, so
		// redo runs it. For -83 it is past its ten minutes, so redo only marks it.
		String runtime = time(-30 * 60 * 1000L);
		createTask("-82", runtime, 1, "01:00:00");
		// Instances are inserted with runstatus 1 for redoTask to pick up.
		String valid = instance("-82", runtime, "1");
		createTask("-83", runtime, 1, "00:10:00");
		String expired = instance("-83", runtime, "1");
		refreshTasks();
		SampleParamTask.lastrun = "";
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			engine.redoTask(con, "-82");
			engine.redoTask(con, "-83");
			con.commit();
		}
		assertEquals("2", waitStatus(valid, "2"));
		assertEquals("糖%,10", SampleParamTask.lastrun);
		// After its run, the once-task -82 is switched off.
		assertEquals("0", value("select usestatus from np_task where taskid=-82"));
		// The expired instance is marked -4 and its once-task also switched off.
		assertEquals("-4", value("select runstatus from np_task_instance_doc where instanceid=" + expired));
		assertEquals("0", value("select usestatus from np_task where taskid=-83"));
	}

	@Test
	void aDueInstanceWhoseServiceClassDidNotLoadRunsOnALaterPulse() throws Exception {
		String taskid = "-85";
		// Due one minute ago and active, so the first pulse considers it at once.
		String runtime = time(-60 * 1000L);
		createTask(taskid, runtime, 1, "00:10:00");
		Method pulse = BgtaskEngine.class.getDeclaredMethod("executeInstances", Connection.class);
		pulse.setAccessible(true);
		try {
			// Service -1 has no class to load, so the first pulse must leave the instance at 0 for
			// a later pulse.
			exec("update np_task set serviceid=-1 where taskid=" + taskid);
			String instanceid = instance(taskid, runtime, "0");
			refreshTasks();
			try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
				pulse.invoke(engine, con);
			}
			assertEquals("0", value("select runstatus from np_task_instance_doc where instanceid=" + instanceid));
			// With the real service back and the tasks reloaded, the next pulse runs the same
			// instance through to 2.
			exec("update np_task set serviceid=" + serviceid + " where taskid=" + taskid);
			refreshTasks();
			try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
				pulse.invoke(engine, con);
			}
			assertEquals("2", waitStatus(instanceid, "2"));
		} finally {
			// Always switched off, so the engine does not keep finding this task active after the
			// test.
			exec("update np_task set usestatus=0 where taskid=" + taskid);
		}
	}

	@Test
	void aServiceReturningNoResultEndsItsInstanceAsFailed() throws Exception {
		String taskid = "-84";
		String runtime = time(24 * 3600 * 1000L);
		createTask(taskid, runtime, 0, "00:10:00");
		// namelike '无结果' makes SampleParamTask produce no result for this task.
		exec("update np_task_service_realparam set paramvalue='无结果' where taskid=" + taskid
				+ " and paramid in (select paramid from np_task_service_defualtparam where paramname='namelike')");
		// The instance starts stopped (-2), and the manual command still runs it; a run with no
		// result ends at -1.
		String instanceid = instance(taskid, runtime, "-2");
		refreshTasks();
		assertEquals("+OK", send(BgtaskMangerProcessor.cmd, "BgtaskEngine.手动执行", "taskid", taskid, "instanceid", instanceid).getCommand());
		assertEquals("-1", waitStatus(instanceid, "-1"));
	}
}
