/*
 * Runs database-driven background tasks on a timer, as a singleton whose constructor starts a
 * daemon timer thread. That thread may wait on a starttimer switch in an optional
 * nptimer.properties file. It then does one startup pass on a pooled connection: delete temporary
 * instance rows, load the task map, and catch up or mark overdue instances. After that it loops
 * once per pulse: reload tasks, create instances for enabled tasks, interrupt threads of disabled
 * ones, and launch ready or running instances that are due. runTask is the single launch path for
 * timer, redo and manual runs. It shares runningInstances, taskThreads and errorCounters with the
 * loop.
 */
package com.callebex.bgtask.server.engine;

import com.callebex.bgtask.comm.entity.BgtaskEntity;
import com.callebex.bgtask.comm.entity.Setting;
import com.callebex.bgtask.comm.triger.TriggerFactor;
import com.callebex.bgtask.comm.triger.TriggerType;
import com.callebex.bgtask.comm.utils.DateHelper;
import com.callebex.bgtask.comm.utils.JARClassLoader;
import com.callebex.bgtask.server.dao.BgtaskEngineDao;
import com.callebex.bgtask.server.log.BgtaskInstanceDBLogger;
import com.callebex.bgtask.server.log.CLogger;
import com.callebex.bgtask.server.service.ServiceUtil;
import com.callebex.np.env.Configer;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 后台定时任务引擎
 */
public class BgtaskEngine
{
    protected Log logger = LogFactory.getLog(BgtaskEngine.class);
    /**
     * Maps a task id to the latest non-manual TaskerThread launched for it; createInstances and
     * setTaskOff interrupt threads found here, and put overwrites any earlier thread for the same
     * task.
     */
    private ConcurrentHashMap<String,TaskerThread> taskThreads= new ConcurrentHashMap<String,TaskerThread>(); 
    /**
     * Counts class-load failures per instance id; executeInstances trims it to the instance ids it
     * just listed and empties it entirely once it reaches errorCounterCacheMaxSize.
     */
    private ConcurrentHashMap<String,Integer> errorCounters = new ConcurrentHashMap<String,Integer>();

    private static BgtaskEngine instance = null; // 引擎单实例
    private BgtaskEngineDao dao = null; // 数据库访问成员
    /**
     * Replaced wholesale by each successful refreshTasks and null until the first one; redoTasks,
     * createInstances and runTask all read task entities from it.
     */
    private ConcurrentHashMap<String,BgtaskEntity> taskMap = null;  // 数据库后台定时任务表所有记录计划数据表
    private Thread timerThread = null; // 定时任务
    /**
     * Holds ids of instances already launched (key and value are the same id), so executeInstances
     * does not start them again on later pulses; the map itself is handed to every TaskerWraper.
     */
    private ConcurrentHashMap<String,String> runningInstances = new ConcurrentHashMap<String,String>(); // 正在运行的后台任务实例缓存
    
    /**
     * 预处理临时表中垃圾数据
     */
    private void cleanTmpInstances(Connection connection){
        try
        {
            // Exceptions are logged and swallowed so the startup pass continues with refreshTasks
            // even if the cleanup fails.
            dao.deleteInstanceTmp(connection,BgtaskEngineConfig.canManualDays);
        }
        catch (Exception e) {
            logger.error("后台任务——",e);
        }
    }
    /**
     * 刷新任务列表
     */
    private void refreshTasks(Connection connection){
        try {
            // On failure taskMap keeps its previous value, which is still null if the very first
            // load fails.
            taskMap=dao.getTaskMap(connection);
        } catch (Exception e) {
            logger.error("error",e);
        }
    }
    /**
     * 补做
     * @param connection
     */
    private void redoTasks(Connection connection){
        // Each task is handled on its own: an exception rolls back that task's uncommitted work on
        // the shared connection and the loop moves on to the next task id.
        for(String taskid:taskMap.keySet())
        {
            try
            {
                redoTask(connection, taskid);
            }
            catch (Exception e)
            {
                logger.error("error",e);
                try
                {
                    connection.rollback();
                }
                catch (SQLException e1)
                {
                }
            }
        }        
    }

    /**
     * Only tasks with use status "1" are touched. A next time already in the past is advanced
     * first. Once-run tasks get an instance created if none is listed, and each overdue row is
     * either relaunched (when canRedo allows) or marked failed and its task switched off.
     * Recurring tasks only have their overdue rows marked.
     */
    protected void redoTask(Connection con,String taskid) throws ParseException, Exception, SQLException
    {
        BgtaskEntity entity = taskMap.get(taskid);
        long lastTime=0L;
        if ("1".equals(entity.getUseStatus()))
        {
            if(DateHelper.getTime()>DateHelper.getDate(entity.getNextTime()).getTime()){
                // The DAO returns the recomputed next time and it is written back into the cached
                // entity, so the instance insert below uses the new value.
                entity.setNextTime(dao.updateTaskNexttime(con, taskid));
            }
            if(entity.getSetting().getRunType().equals(TriggerType.once.getValue()))//一次性
            {
                DBTableModel redoInstanceModel = dao.getRedoInstanceModel(con, taskid);
                // With no row to catch up, a Ready instance is inserted at the task's next time
                // and the query is rerun so the loop below can see the new row.
                if(redoInstanceModel.getRowCount()==0){//create instance
                        String serviceid = entity.getServiceid();
                        String nextTime = entity.getNextTime();
                        String newInstanceId=dao.tryToInsertInstance(con, taskid, serviceid, nextTime, RunningStatus.Ready);
                        if(newInstanceId!=null){
                            System.out.println("后台任务——创建一条任务实例：任务名：【"+taskMap.get(taskid).getTaskName()+"】任务ID:"+taskid+"服务ID:"+serviceid+"实例ID:"+newInstanceId+" 预计运行时间:"+nextTime);
                            redoInstanceModel = dao.getRedoInstanceModel(con, taskid);
                        }else{
                            System.out.println("创建实例失败！");
                        }
                }
                for(int i=0;i<redoInstanceModel.getRowCount();i++){
                    try
                    {
                        String instanceId = redoInstanceModel.getItemValue(i, "instanceid");
                        String runTime = redoInstanceModel.getItemValue(i, "runtime");
                        String taskName = redoInstanceModel.getItemValue(i, "taskname");
                        String runStatus = redoInstanceModel.getItemValue(i, "runstatus");
                        String redoFlag = redoInstanceModel.getItemValue(i, "redoflag");
                        String validityDays = redoInstanceModel.getItemValue(i, "validitydays");
                        String validityTime = redoInstanceModel.getItemValue(i, "validitytime");
                        
                        long time = DateHelper.getTime();
                        // A row counts as overdue only once a full pulse has passed since its run
                        // time. With TIME_PULSE_MILLIS 10000 and run time 10:00:00, it is overdue
                        // from 10:00:10 on; later rows are left to executeInstances.
                        if(DateHelper.getDate(runTime).getTime() + BgtaskEngineConfig.TIME_PULSE_MILLIS <= time){
                            if(canRedo(instanceId, redoFlag, runTime, runStatus, validityDays, validityTime, time))
                            {
                                logger.info("后台任务——补做策略：任务名：【"+taskName+"】 实例id："+instanceId+"需要补做！");
                                // Relaunched with redoflag true and real runtime 0, unlike timer
                                // launches, which pass the parsed run time.
                                runTask(con, instanceId, taskid, false, true, 0L);
                                //TODO 应该判断一下是否执行成功？
                            }
                            else
                            {
                                // Ready becomes Overdue and Running becomes Abnormal, then the
                                // task gets status "0", the same value setTaskOff writes.
                                RunningStatus status = null;
                                if (runStatus.equals(RunningStatus.Ready.value)) {
                                    status = RunningStatus.Overdue;
                                }   
                                if (runStatus.equals(RunningStatus.Running.value)) {
                                    status = RunningStatus.Abnormal;
                                }                       
                                dao.updateInstanceAfterStart(status.value, instanceId, con);
                                dao.updateTaskStatus(con, taskid, "0");
                            }
                        }
                    }catch(Exception e){
                        // A failure on one row is swallowed so the remaining rows are still
                        // processed.
                        ;//单条记录的异常不影响当前处理流程
                    }
                }
                freeTableModel(redoInstanceModel);
            }
            else
            {
                //循环产生任务
                DBTableModel redoInstanceModel = dao.getRedoInstanceModel(con, taskid);
                for(int i=0;i<redoInstanceModel.getRowCount();i++){
                    try
                    {
                        String instanceId = redoInstanceModel.getItemValue(i, "instanceid");
                        String runTime = redoInstanceModel.getItemValue(i, "runtime");
                        String runStatus = redoInstanceModel.getItemValue(i, "runstatus");
                        
                        long time = DateHelper.getTime();
                        // Recurring tasks never relaunch a missed instance; the overdue row only
                        // has its status changed, and later runs come from fresh instances created
                        // each pulse.
                        if(DateHelper.getDate(runTime).getTime() + BgtaskEngineConfig.TIME_PULSE_MILLIS <= time){
                            RunningStatus status = null;
                            if (runStatus.equals(RunningStatus.Ready.value)) {
                                status = RunningStatus.Overdue;
                            }   
                            if (runStatus.equals(RunningStatus.Running.value)) {
                                status = RunningStatus.Abnormal;
                            }                       
                            dao.updateInstanceAfterStart(status.value, instanceId, con);
                        }
                    }catch(Exception e){
                        ;//单条记录的异常不影响当前处理流程
                    }
                }
                
                freeTableModel(redoInstanceModel);
            }

        }
    }
    
    /**
     * 定时器线程
     */
    class TimerThread extends Thread
    {
        public TimerThread()
        {
            this.setName("npservertimer");
            // A daemon thread does not keep the JVM alive, which is why main loops forever.
            this.setDaemon(true);
        }

        public void run()
        {
            // The switch file is looked up under WEB-INF/conf of the directory CurrentappHelper
            // guesses for the application.
            File confDir = new File(CurrentappHelper.guessAppdir(),"WEB-INF/conf").getAbsoluteFile();
            File timerConfigFile = new File(confDir,"nptimer.properties").getAbsoluteFile();
            Connection connection=null;
            try
            {
                // Makes the startup wait log its "disabled" message only once, while the file is
                // re-read every 10 seconds.
                boolean isWaitingMsg=false;
                while (true)
                {
                    // No file means the timer runs; if the file exists, starttimer must be "1" or
                    // "true".
                    if (timerConfigFile.exists()) {
                                //如果配置文件存在，且starttimer!=true,则定时任务不执行！
                        Configer configer = new Configer(timerConfigFile);
                        String value = configer.get("starttimer");
                        if (!("1".equals(value) || "true".equals(value)))
                        {
                            if(!isWaitingMsg){
                                logger.error("starttimer=false,不运行后台定时任务,配置文件=" + timerConfigFile.getAbsolutePath());
                                isWaitingMsg=true;
                            }
                            Thread.sleep(10000);
                            continue;
                        }
                        logger.info("starttimer=true,开始运行定时任务。配置文件="+timerConfigFile.getAbsolutePath());
                    }
                    // The startup steps each commit separately, and the redo step needs the task
                    // map that refreshTasks loads just before it.
                    try{
                        connection = getConnection();
                        cleanTmpInstances(connection);
                        connection.commit();
                        refreshTasks(connection);
                        connection.commit();
                        redoTasks(connection);
                        connection.commit();
                        connection.close();
                        connection=null;
                    }catch (Exception ex){
                        // After any failure the connection is rolled back and closed, and after 10
                        // seconds the outer loop repeats the whole startup pass, including the
                        // switch check.
                        logger.error("Error",ex);
                        if (connection != null)
                        {
                            try
                            {
                                connection.rollback();
                            }
                            catch (Exception ex2)
                            {
                            }
                            try
                            {
                                connection.close();
                            }
                            catch (Exception ex1)
                            {
                            }
                            connection = null;
                        }
                        Thread.sleep(10000);//出现异常后等待一下再重试
                        continue;
                    }
                    // Runs until the thread is interrupted; unlike the startup wait, the switch
                    // file is re-read and logged on every pulse.
                    while (!interrupted())
                    {
                        if (timerConfigFile.exists()) {
                                        //如果配置文件存在，且starttimer!=true,则定时任务不执行！
                                        Configer configer = new Configer(timerConfigFile);
                                        String value = configer.get("starttimer");
                                        logger.info("启动定时任务,配置文件="+timerConfigFile.getAbsolutePath());
                            if (!("1".equals(value) || "true".equals(value))) {
                                            logger.error("starttimer=false,不运行后台定时任务,配置文件=" + timerConfigFile.getAbsolutePath());
                            Thread.sleep(10000);
                            continue;
                        }
                                }

                        try
                        {
                            logger.info("begin getConnection()");
                            // Each pulse takes a fresh pooled connection, and the finally block
                            // below closes it.
                            connection = getConnection();
                            logger.info("begin refresh()");
                                refreshTasks(connection);
                            logger.info("begin on_createInstance()");
                            // createInstances commits or rolls back after each insert itself; this
                            // commit covers anything left open.
                            createInstances(connection);
                            logger.info("begin commit");
                            connection.commit();
                            logger.info("begin on_executeInstance()");
                            // Runs after the new instances are committed, so the listing query
                            // includes them.
                            executeInstances(connection);
                            logger.info("after on_executeInstance begin commit");
                            connection.commit();
                            logger.info("loop end commit");
                        }
                        catch (RuntimeException ex)
                        {
                            // Runtime and checked exceptions are handled the same way: roll back,
                            // close in finally, sleep, and continue with the next pulse.
                            logger.error("npservertimer-RuntimeException",ex);
                            if (connection != null)
                            {
                                try
                                {
                                    connection.rollback();
                                }
                                catch (Exception ex2)
                                {
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            logger.error("Error",e);
                            if (connection != null)
                            {
                                try
                                {
                                    connection.rollback();
                                }
                                catch (Exception ex2)
                                {
                                }
                            }
                        }
                        finally
                        {
                            if (connection != null)
                            {
                                try
                                {
                                    connection.close();
                                    connection = null;
                                }
                                catch (Exception ex1)
                                {
                                }
                            }
                        }

                        logger.info("begin sleep " + BgtaskEngineConfig.TIME_PULSE);

                        // TIME_PULSE is read on each iteration, so a value set through
                        // setPulseTime takes effect at the next sleep.
                        Thread.sleep(BgtaskEngineConfig.TIME_PULSE * 1000);
                        logger.info("end sleep");
                    }
                    // Reached only after interruption; leaving the outer loop ends the thread.
                    break;
                }
            }
            catch (Exception ex)
            {
                // An InterruptedException from any sleep lands here and stops the timer thread for
                // good.
                logger.error("Error",ex);        
                if (connection != null)
                {
                    try
                    {
                        connection.rollback();
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            finally
            {
                if (connection != null)
                {
                    try
                    {
                        connection.close();
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            logger.error("定时任务thread退出!");
        }
    }
    
    /**
     * Walks every cached task. Enabled tasks get a Ready instance inserted at their next time,
     * committed per task on success and rolled back when the DAO returns null. Any other status
     * removes the task's tracked thread and interrupts it if it is a live non-manual thread.
     */
    private void createInstances(Connection connection) throws Exception{
                logger.debug("on_createInstance begin,tasks.size=" + taskMap.keySet().size());
        for (String taskid : taskMap.keySet())
        {
            logger.debug("on_createInstance taskid=" + taskid);

            BgtaskEntity entity=taskMap.get(taskid);
            logger.debug("on_createInstance taskid=" + taskid + ",usestatus="+entity.getUseStatus());
            
            if ("1".equals(entity.getUseStatus())){//开启状态
                        String nextTime = entity.getNextTime();
                Setting setting = entity.getSetting();
                String lastFinishTime = entity.getLastFinishTime();
                logger.debug("on_createInstance taskid=" + taskid + ",getNextTime="+nextTime);

                // An empty next time is computed from the task's trigger setting, its run time and
                // its last finish time.
                if (nextTime.equals("")) {
                    nextTime = TriggerFactor.buildTrigger(setting, setting.getRunTime(), lastFinishTime).getTriggerTime();
                    logger.debug("on_createInstance taskid=" + taskid + ",buildTrigger,runtime="+nextTime);
                }
                String serviceid = entity.getServiceid();
                logger.debug("on_createInstance taskid=" + taskid + ",call tryToInsertInstance,serviceid="+serviceid+"，runtime＝"+nextTime);

                String instanceId = dao.tryToInsertInstance(connection, taskid, serviceid, nextTime, RunningStatus.Ready);
                if(instanceId!=null){
                    connection.commit();
                    logger.info("创建实例成功:taskid="+taskid+",instanceid="+instanceId+",runtime="+nextTime);
                }
                else {
                    connection.rollback();
                    logger.info("创建实例失败:taskid="+taskid+",runtime="+nextTime);                }
            }else{//不是开启状态
            		logger.info("!!!!!!!!!!!!关闭taskid="+taskid);
            		try {
                			// Removing the entry means a disabled task's thread is interrupted on
                			// only one pulse; manual threads are never stored here, because
                			// launchTasker skips them.
                			TaskerThread taskerThread = taskThreads.remove(taskid);
                			logger.info("!!!!!!!!!!!!关闭taskid="+taskid+",thread="+taskerThread);
                			if (taskerThread != null && !taskerThread.manual && taskerThread != null && taskerThread.isAlive()) {
            				try {
            					taskerThread.interrupt();
            				} catch (Exception e) {
            					e.printStackTrace();
            				}
            				taskerThread = null;
            			}
                		} catch (Exception e) {
            				logger.error("Error",e);
            			}        		
            }
        }
    }
    
    /**
     * Lists instances through the DAO using the pulse and the running-check hours. Any instance
     * whose run time falls before now plus one pulse, and whose status is "0" or "1", is launched
     * through runTask unless runningInstances already holds it. Error counters for instances not
     * in the listing are then dropped.
     */
    private void executeInstances(Connection connection) throws Exception{
                logger.debug("on_executeInstance begin");
        DBTableModel instanceModel = dao.getInstanceModel(connection, BgtaskEngineConfig.TIME_PULSE, BgtaskEngineConfig.RUNNING_CHECK_HOURS);
                logger.info("后台任务——就绪和执行中实例数量："+instanceModel.getRowCount());
        
                // Collects every listed instance id, due or not, so clearErrorCounters keeps
                // counters only for instances still listed.
                Set set= new HashSet();//for clearErrorCounterCache
        for(int i=0;i<instanceModel.getRowCount();i++){
            String instanceId = instanceModel.getItemValue(i, "instanceid");
            set.add(instanceId);//for clearErrorCounterCache
            String taskId = instanceModel.getItemValue(i, "taskid");
            String runTime = instanceModel.getItemValue(i, "runtime");
            String runStatus = instanceModel.getItemValue(i, "runstatus");
            logger.debug("taskid="+taskId+",runtime="+runTime);
            // Due means earlier than one pulse ahead. With now 10:00:00 and a 10-second pulse,
            // 10:00:09 is launched now, while 10:00:10 waits for the next pulse.
            if (DateHelper.timeCompare(runTime,DateHelper.getTime()+BgtaskEngineConfig.TIME_PULSE_MILLIS) < 0)
            {
                            //这里只处理ready 和 running
                            if (runStatus.equals("0") || runStatus.equals("1"))
                {
                    try
                    {
                        // The parsed run time in milliseconds is passed on as the wrapper's real
                        // runtime.
                        long time = DateHelper.getTime(runTime, "yyyy-MM-dd HH:mm:ss");
                        // The id is reserved before launching and released in the finally block
                        // only if runTask did not start a thread; after a successful launch it
                        // stays in the map.
                        if(runningInstances.get(instanceId)==null){
                            runningInstances.put(instanceId, instanceId);
                            logger.debug("tryToExecute taskid="+taskId+",instanceid="+instanceId);
                            boolean launched = false;
                            try
                            {
                                launched = runTask(connection, instanceId, taskId, false, false, time);
                            }
                            finally
                            {
                                if (!launched) runningInstances.remove(instanceId);
                            }
                            logger.debug("启动线程结束 taskid="+taskId+",instanceid="+instanceId);
                                    }
                    }
                    catch (Exception e)
                    {
                                    logger.error("Error",e);
                        // A failure on one instance rolls back and logs, then the loop continues
                        // with the next row.
                        connection.rollback();
                                    logger.error("后台任务—— 任务名：【"+taskMap.get(taskId).getTaskName()+"】 任务ID"+taskId+"执行失败！"+e);
                    }
                }
            }
        }
                logger.debug("begin clearErrorCounterCache ");
                clearErrorCounters(set);
        freeTableModel(instanceModel);
                logger.debug("end on_executeInstance");

    }
    
    /**
     * retainAll drops counters for instances no longer listed. The passed set is then cleared, and
     * all counters are wiped if their number is still at or above errorCounterCacheMaxSize.
     */
    private void clearErrorCounters(final Collection c)
    {
        if(c==null) return;
        errorCounters.keySet().retainAll(c);
        c.clear();
        if(errorCounters.size()>=BgtaskEngineConfig.errorCounterCacheMaxSize)clearMap(errorCounters);
    }
    private void clearMap(Map m){
        if(m!=null){
            m.clear();
            m=null;
        }
    }
    private void freeTableModel(DBTableModel tableModel){
        // A null model is ignored, so callers can free whatever the DAO returned.
        if(tableModel==null){return;}
        tableModel.freeMemory();
        tableModel=null;
    }
    /**
     * 立即执行一个任务实例
     * @param instanceid
     * @param taskid
     * @param con
     * @throws Exception
     */
    protected boolean startRightNow(String instanceid,String taskid,Connection con)throws Exception{
        // Manual launch: runTask additionally asks canExecuteManual, passes runtime 0, and does
        // not register the thread in taskThreads.
        return runTask(con, instanceid, taskid, true, false, 0);
    }
    
    /**
     * Synchronized, so manual starts and timer launches go through it one at a time. It checks
     * that the service class loads through the default JAR class loader, counting a failure
     * against the instance and returning false. Manual runs are also checked with
     * canExecuteManual. It then builds a TaskerWraper and starts its thread, and returns true only
     * when a thread was launched.
     */
    private synchronized boolean runTask(Connection connection, String instanceid, String taskid, boolean manual,boolean redoflag,long runtime) throws Exception
    {
        boolean started=false;
        CLogger newLogger = getNewLogger(instanceid, manual);
        String taskName = taskMap.get(taskid).getTaskName();
        try
        {
            boolean executable = true;
            String classname=dao.getBgServiceEntity(taskid, connection).getClassname();
            JARClassLoader loader = null;
            try
            {
                loader = ServiceUtil.getDefaultClassLoader();
                // The class is loaded only to prove it is available, and the loader is released in
                // the finally block either way.
                loader.loadClass(classname);
            }catch(Exception ex){
                                logger.error("加载类失败"+classname,ex);
                                newLogger.error(ex.getMessage()+"请检查服务器端包含类名为："+classname+"的JAR包是否存在!!");
                this.error_counter_add(instanceid);
                return false;
            }finally{
                if(loader!=null)loader.release();
            }
            if(manual){
                try
                {
                    // A DAO failure is written to the instance log and rethrown; a false result
                    // skips the launch and returns false.
                    executable = dao.canExecuteManual(instanceid, connection);
                }catch (Exception e) {
                    newLogger.error(e.getMessage());
                    throw e;
                }
            }
            if(executable)
            {
                try
                {
                    BgtaskEntity entity = taskMap.get(taskid);
                    if(entity==null){throw new Exception("任务名：【"+taskName+"】 任务ID:"+taskid+" 对应记录不存在！");}
                    TaskerWraper wraper = new TaskerWraper(entity, instanceid, newLogger,runningInstances);
                    wraper.setInstanceid(instanceid);
                                wraper.setRedoflag(redoflag);
                    wraper.setManual(manual);
                    wraper.setRealRuntime(runtime);
                    launchTasker(wraper);
                    // Once launched, the logger belongs to the wrapper, so the finally block must
                    // not destroy it.
                    started=true;
                    return true;
                }catch (Exception e)
                {
                                logger.error("Error",e);
                    newLogger.error(e);
                    throw e;
                }
            }
            else
            {
                System.out.println("后台任务——实例ID"+instanceid+"是否可以手工执行："+executable);
                return false;
            }
            
        }
        finally{
            if(!started){
                // Any path that did not launch a thread, including exceptions, destroys the
                // per-instance logger created above.
                newLogger.destroy();
            }
        }
        
        
    }

    /**
     * 记录一次错误，达到最大错误允许次数时记录错误日志
     * @param instanceid
     */
    protected void error_counter_add(String instanceid){
        // The first failure stores 1; with errorMaxTime 10, the tenth and every later failure of
        // the same instance is logged as over the limit.
        Integer counter=errorCounters.get(instanceid);
        if(counter==null){
            counter = new Integer(0);
            errorCounters.put(instanceid,counter);
        }
        int c=counter.intValue()+1;
        errorCounters.put(instanceid,c);
        if(c>=BgtaskEngineConfig.errorMaxTime){
            logger.error("错误"+c+"次,已超过最大错误允许次数:"+BgtaskEngineConfig.errorMaxTime);
            //Todo:通知管理员
        }
    }
    
    /**
     * 重置实例的错误计数
     * @param instanceid
     */
    protected void error_counter_reset(String instanceid){
        errorCounters.remove(instanceid);
    }
    
    /**
     * Each launch gets a new database logger bound to the instance id and the manual flag.
     */
    public CLogger getNewLogger(String instanceid, boolean isManual) throws Exception
    {
        return new BgtaskInstanceDBLogger(instanceid, isManual);
    }

    public void launchTasker(Tasker tasker) throws Exception
    {
        TaskerThread runningthread = new TaskerThread(tasker);
        //用于关闭定时任务实例时关闭对应任务的thread
        if(!tasker.isManual){
            // Only timer and redo launches are recorded, so disabling a task never interrupts a
            // manual run.
            taskThreads.put(tasker.taskID, runningthread);
        }
        runningthread.start();
    }
    
    class TaskerThread extends Thread
    {
        boolean manual=false;
        /**
         * The tasker runs as the thread's Runnable; the name uses the thread id, and the manual
         * flag is copied so createInstances can skip manual threads.
         */
        public TaskerThread(Tasker tasker)
        {
            super(tasker);
            setDaemon(true);
            setName("bgtask-thread-"+getId());
            manual=tasker.isManual;
        }
    }
    
        /**
         * return true，可以补做
         * @param instanceid
         * @param redoflag
         * @param runtime
         * @param runstatus
         * @param validitydays
         * @param validitytime
         * @param now:大约的当前时间
         * @return
         */
        private boolean canRedo(String instanceid,String redoflag,String runtime,String runstatus,String validitydays,String validitytime,long now){
            //待启动，执行中
            try
        {
            if ("1".equals(redoflag)) {
                // Redo is allowed only when the redo flag is "1", the status is ready ("0") or
                // running ("1"), and the time since the run time is within validity days plus
                // validity time, as DateHelper converts them to milliseconds; any parse error
                // yields false.
                if ((("0".equals(runstatus))||("1".equals(runstatus)))&& ((now-DateHelper.getTime(runtime,"yyyy-MM-dd HH:mm:ss")) <= (DateHelper.getTime(validitydays, "天")+DateHelper.getTime(validitytime, "HH:mm:ss")))) {
                    return true;
                }
            }
        }catch (Exception ex)
        {
            logger.error("后台任务——",ex);
        }

            return false;
        }
    
    /**
     * 设置后台任务 为开启 状态
     * @param taskid
     * @param con
     */
    protected void setTaskOn(String taskid, Connection con) throws Exception
    {
            // Only the database row changes; the cached entity picks up the new status at the next
            // refreshTasks.
            dao.updateTaskStatus(con, taskid, "1");
    }

    /**
         * 设置后台任务 为 关闭 状态
     * @param taskid
     * @param con
     */
    protected void setTaskOff(String taskid, Connection con)  throws Exception
    {
        try
        {
            // Interrupts a live tracked thread but leaves it in taskThreads; any failure is logged
            // and rethrown wrapped in a new Exception.
            TaskerThread taskerThread=taskThreads.get(taskid);
            if (taskerThread != null && taskerThread.isAlive()) {
                taskerThread.interrupt();
                }
            dao.updateTaskStatus(con, taskid, "0");
                }catch(Exception ex){
                logger.error("后台任务——",ex);
                throw new Exception("后台任务——停止任务失败:"+ex.getMessage());
            }

    }
    
    protected Thread removeThread(String taskid)
    {
        // Returns the removed thread without interrupting it.
        return taskThreads.remove(taskid);
    }
    
    private BgtaskEngine()
    {
        // Construction starts the timer thread immediately, so the DAO must be set before the
        // thread first runs.
        this.dao = new BgtaskEngineDao();
        this.timerThread = new TimerThread();
        this.timerThread.start(); // 定时器线程
    }

    /**
     * 获取引擎单实例
     * @return
     */
    public static synchronized BgtaskEngine getInstance()
    {
        // Synchronized lazy creation ensures only one engine, and so only one timer thread, comes
        // from this path.
        if (instance == null)
        {
            instance = new BgtaskEngine();
            LogFactory.getLog(BgtaskEngine.class).info("后台任务——后台定时任务引擎启动！！！！！！！");
        }
        return instance;
    }

    /**
     * 设置任务调度脉冲时间
     * @param pulseTime
     */
    public void setPulseTime(int pulseTime)
    {
        // Writes the shared static setting, which affects every engine and every later sleep.
        BgtaskEngineConfig.TIME_PULSE = pulseTime;
    }

    /**
     * 获取任务调度脉冲时间
     * @return
     */
    public int getPulseTime()
    {
        return BgtaskEngineConfig.TIME_PULSE;
    }
    
    /**
     * 获取数据库连接
     * @return
     */
    Connection getConnection()throws Exception
    {
            return DBConnectPoolFactory.getInstance().getConnection();
    }
    
    /**
     * Sets static debug and database parameters, then builds an engine directly rather than
     * through getInstance, and sleeps forever, because the timer thread is a daemon and would
     * otherwise die with the JVM.
     */
    public static void main(String[] args)
    {
        //变为运行状态：0:debug 1:release
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        //设定连接的数据库
        DefaultNPParam.debugdbsid = "orcl";
        DefaultNPParam.debugdbip = "203.0.113.10";
        DefaultNPParam.debugdbusrname = "db_user";
        DefaultNPParam.debugdbpasswd = "db_password";
        DefaultNPParam.prodcontext = "npserver";
        
        BgtaskEngine engine = new BgtaskEngine();
        while (true)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }
}
