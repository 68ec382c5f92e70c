/*
 * Handles the "nptask:服务JAR管理" request, whose "action" parameter picks one of four jobs: list the
 * Service classes found in the uploaded task JARs, delete JAR files, receive a JAR in chunks, or
 * register the JAR's Service classes in np_task_service. Each job opens its own JARClassLoader
 * over ServiceUtil.taskServiceFileName and releases it when done. Registration then rebuilds
 * parameter rows through GenServiceDetailsProcessor and GenServiceRealParams and commits
 * everything at once. Each job reports back as a "+OK…" or "-ERROR…" string command, and some add
 * data models after it.
 */
package com.callebex.bgtask.client.reg_service;

import com.callebex.bgtask.client.mag_engine.task.GenServiceRealParams;
import com.callebex.bgtask.comm.utils.DateHelper;
import com.callebex.bgtask.comm.utils.JARClassLoader;
import com.callebex.bgtask.server.service.Service;
import com.callebex.bgtask.server.service.ServiceUtil;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 注册服务JAR管理 实现对服务JAR包上传、删除、JAR包分析等
 */
public class ServiceJarManageProcessor extends RequestProcessorAdapter{

	private static final Logger logger = Logger.getLogger(ServiceJarManageProcessor.class);
	
	/**
	 * The request command this processor accepts; any other command makes process return -1 so the
	 * request is left to other processors.
	 */
	public final static String cmd="nptask:服务JAR管理";
	public final static String action_query="查询";
	public final static String action_delete="删除";
	public final static String action_upload="上传";
	public final static String action_insertOrMidifyService="生成/更新服务列表";

	@Override
	public int process(Userruninfo userinfo, ClientRequest req,ServerResponse resp) throws Exception {
		// Command 1 of the request must be a ParamCommand carrying "action"; a missing or unknown
		// action returns -1 without touching the response.
		if(cmd.equals(req.getCommand())){
			try {
				ParamCommand pc=(ParamCommand)req.commandAt(1);
				String action=pc.getValue("action");
				if(action_query.equals(action))queryJars(userinfo,req,resp);
				else if(action_delete.equals(action))
				{
					// Runs only for deletion and only asks the JVM for a collection, which may not
					// have happened by the time deleteJar starts.
					System.gc();
					deleteJar(userinfo,req,resp);
				}
				else if(action_upload.equals(action))uploadJar(userinfo,req,resp);
				else if(action_insertOrMidifyService.equals(action))generateServiceList(userinfo,req,resp);
				else return -1;
			}catch(Exception e) {
				// Handlers catch their own errors and report them in the response, so this catch
				// only sees failures such as a wrong command type at index 1. In that case it logs
				// and still falls through to super.process.
				logger.error(e);
			}
			return super.process(userinfo, req, resp);
		}else return -1;
	}
	
	
	 /**
	 * 生成新注册服务列表
	 * @param request
	 * @param response
	 */
	private void generateServiceList(Userruninfo userruninfo,ClientRequest request,ServerResponse response){
		 // The loader reads the classes inside the JARs; the finally block releases it whether or
		 // not registration succeeds.
		 Connection connection = null;
		 JARClassLoader loader = new JARClassLoader(ServiceUtil.taskServiceFileName);
		 try {
			 connection = getConnection();
			 // Command 2 must be a DataCommand whose rows carry at least a "classname" column; the
			 // "servicetype" and "describ" cells of those rows are overwritten below.
			 DBTableModel tableModelFromClient = ((DataCommand)request.commandAt(2)).getDbmodel();
			 DBTableModel serviceListTableModel = creServiceDBTableModel();		
			 
			 for(int i=0;i<tableModelFromClient.getRowCount();i++){
				 Class<?> cls = loader.loadClass(tableModelFromClient.getItemValue(i, "classname"));
				
				 // Classes that do not implement Service are skipped silently and get no row in
				 // the result.
				 if(ServiceUtil.isInterface(cls, Service.class)){
					 // 2：已存在记录被更新；1：新插入记录
					 int dbStatus = 0;
					 // The class is instantiated with its no-argument constructor only so that its
					 // own getServiceType and getDescription can be copied into the client row
					 // before it is written.
					 Service service_new = (Service)cls.newInstance();
					 tableModelFromClient.setItemValue(i, "servicetype", new String(service_new.getServiceType()));
					 tableModelFromClient.setItemValue(i, "describ", new String(service_new.getDescription()));			 
					 String classname=null;
					 String serviceid=null;
					 SelectHelper sh = null;
					 sh = new SelectHelper("select serviceid from np_task_service where classname=?");
					 classname= tableModelFromClient.getItemValue(i, "classname");
					 sh.bindParam(classname);
					 DBTableModel tmm_sqlRlst = sh.executeSelect(connection);
					 // The lookup by classname decides update or insert. For example, a class
					 // already registered as serviceid 11 is updated and marked 2, while an
					 // unknown class gets a new sequence id and is marked 1.
					 if (tmm_sqlRlst != null && tmm_sqlRlst.getRowCount() > 0) {
						 serviceid = tmm_sqlRlst.getItemValue(0, 0);
						 updateServiceRow(tableModelFromClient,i,serviceid,userruninfo,connection);
						 dbStatus = 2;
					 }else{//新记录
						 serviceid = insertServiceRow(tableModelFromClient,i,userruninfo,connection);
						 dbStatus = 1;
					 }
					 // serviceListTableModel collects one row per registered class; it drives both
					 // the parameter save below and the model returned to the client.
					 serviceListTableModel.appendRow();
					 serviceListTableModel.setItemValue(serviceListTableModel.getRowCount()-1, "serviceid", serviceid);
					 serviceListTableModel.setItemValue(serviceListTableModel.getRowCount()-1, "classname", classname);
					 serviceListTableModel.setdbStatus(serviceListTableModel.getRowCount()-1, dbStatus);
				 }
			 }
			 
			 // Builds a comma list of the ids that already existed. For ids 11 and 12 it becomes
			 // "11,12,", and the trailing comma is then cut to give "11,12".
			 StringBuilder sb = new StringBuilder();
			 // 已经在数据库中存在的service
			 for(int i=0;i<serviceListTableModel.getRowCount();i++) {//当前服务已经存在！
				 if(serviceListTableModel.getdbStatus(i) != 2) continue;
				 sb.append(serviceListTableModel.getItemValue(i, "serviceid"));
				 sb.append(",");
			 }

			 String seqids = sb.toString();
			 DBTableModel realParams=new DBTableModel();
			 // Stays empty when every class was newly inserted; then no old tasks are read and no
			 // old parameter rows are locked or deleted.
			 if(seqids.length()>0){
				 //realParam是将要更新的参数实例
				 if(seqids.endsWith(",")){
					 seqids=seqids.substring(0,seqids.lastIndexOf(","));
				 }
				 String getTaskidAndServiceidSql="select taskid,serviceid from np_task where serviceid in ("+seqids+")";
				 SelectHelper sh = new SelectHelper(getTaskidAndServiceidSql);
				 // Collects every task that uses one of the updated services, so that each task's
				 // real parameters can be regenerated after the parameter definitions change.
				 realParams = sh.executeSelect(connection,0,9999999);	
				
				 //锁表
				 String lockRealParamsSql="select 1 from np_task_service_realparam where serviceid in  (select serviceid from np_task_service where np_task_service.serviceid in ("+seqids+")) for update nowait";
				 // With NOWAIT the lock fails at once if another session holds these rows. The
				 // failure becomes a general exception, so the whole registration is rolled back
				 // rather than left waiting.
				 try{
					 sh = new SelectHelper(lockRealParamsSql);
					 sh.executeSelect(connection);
				 }catch(Exception e){
					 e.printStackTrace();
					 throw new Exception("获取表记录：np_task_service_realparam 锁失败！");
				 }
				//删除老参数
				 String removeRealParamSql="delete from np_task_service_realparam where serviceid in  (select serviceid from np_task_service where np_task_service.serviceid in ("+seqids+"))";
				 
				 // Old real-parameter rows are deleted only after the lock succeeds. They are
				 // recreated per task in the loop after the parameter definitions are saved.
				 UpdateHelper uh=new UpdateHelper(removeRealParamSql);
				 uh.executeUpdate(connection);
			 }
			 
			 // Runs for new and updated services alike, deriving each service's parameter
			 // definitions from its class name and id.
			 for(int i=0;i<serviceListTableModel.getRowCount();i++)
			 {
				 //保存服务参数信息
				 GenServiceDetailsProcessor.saveToDB(ServiceUtil.getServiceParameters(serviceListTableModel.getItemValue(i, "serviceid"), serviceListTableModel.getItemValue(i, "classname")),connection);
			}
			 
			//将原来的参数赋给更新的参数表
			 for(int i=0;realParams!=null&&i<realParams.getRowCount();i++)
			 {
				 // Must run after saveToDB, since it rebuilds each task's real parameters against
				 // the definitions just written.
				 GenServiceRealParams.genServiceRealParams(connection, realParams.getItemValue(i, "serviceid"), realParams.getItemValue(i, "taskid"));
			}
			 
			 // The single commit covers the updates, inserts, deletions and regenerated
			 // parameters; any failure before it reaches a catch that calls rollback.
			 connection.commit();
			 
			 DataCommand dc = new DataCommand();
			 dc.setDbmodel(serviceListTableModel);
			 
			 DataCommand dc_real = new DataCommand();
			 dc_real.setDbmodel(realParams);
			 
			 // The reply order is fixed: status string, then the registered service list, then the
			 // taskid/serviceid pairs (empty when nothing was updated).
			 response.addCommand(new StringCommand("+OK"));
			 response.addCommand(dc);
			 response.addCommand(dc_real);
		 }catch(Exception e){
			 try {
				 connection.rollback();
			 } catch (SQLException e1) {
			 }
			 response.addCommand(new StringCommand("-ERROR 解析JAR文件生成服务列表失败：")+e.toString());
			 logger.error("-ERROR 解析JAR文件生成服务列表失败：", e);
		 }catch (NoClassDefFoundError e) {
			 try {
				 connection.rollback();
				 response.addCommand(new StringCommand("-ERROR 解析JAR文件生成服务列表失败：请重新编译JAR文件！")+e.toString());
			 } catch (SQLException e1) {
			 }
			 logger.error("-ERROR 解析JAR文件生成服务列表失败：请重新编译JAR文件！ ", e);
		 }catch(Error e){
			 try {
				 connection.rollback();
				 response.addCommand(new StringCommand("-ERROR 解析JAR文件生成服务列表失败：")+e.toString());
			 } catch (SQLException e1) {
			 }
			 logger.error("-ERROR 解析JAR文件生成服务列表失败：", e);
		 }finally{
			 // Runs on every path, so the loader is released and the connection closed even after
			 // a rollback.
			 try {
				 if(loader!=null){
					 loader.release();
					 loader=null;
				 }
			 }catch (Exception e) {
				 e.printStackTrace();
			 }
			 if (connection != null)
				 try {
					 connection.close();
				 }catch (SQLException e) {
				 }
		 }
	}
	/**
	 * 更新一条注册服务记录
	 * @param tableModel 存有需要更新的字段信息
	 * @param rowIndex tableModel指定行
	 * @param serviceid：要更新记录的serviceid
	 * @param userruninfo 当前操作人
	 * @param conn 数据库连接
	 * @throws Exception
	 */
	void updateServiceRow(DBTableModel tableModel,int rowIndex,String serviceid,Userruninfo userruninfo,Connection conn)
			throws Exception {
		// servicename and describ both receive the description text, and lastmodified takes the
		// database time instead of any value from the client.
		UpdateHelper uh = new UpdateHelper("update np_task_service set servicename=? , describ=?,lastmodified=sysdate ,servicetype=?,inputmanid=? where serviceid=?");
		String describ = tableModel.getItemValue(rowIndex, "describ");
		String serviceType = tableModel.getItemValue(rowIndex, "servicetype");
		String inputuserid=userruninfo.getUserid();
		uh.bindParam(describ);
		uh.bindParam(describ);
		uh.bindParam(serviceType);
		uh.bindParam(inputuserid);
		uh.bindParam(serviceid);
		uh.executeUpdate(conn);
	}

	/**
	 * 插入一条注册服务记录
	 * 
	 * @param tableModel
	 *            存有需要插入的字段信息
	 * @param rowIndex
	 *            tableModel指定行
	 * @param userruninfo
	 *            当前操作人
	 * @param conn
	 *            数据库连接
	 * @return serviceid：插入后的serviceid
	 * @throws Exception
	 */
	String insertServiceRow(DBTableModel tableModel, int rowIndex, Userruninfo userruninfo,
			Connection conn) throws Exception {
		UpdateHelper uh = new UpdateHelper(
				"insert into np_task_service (serviceid,servicename,describ,classname,inputmanid,credate,servicetype,lastmodified) values (?,?,?,?,?,sysdate,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'))");
		// The new serviceid is taken from the sequence before the insert, so the caller gets it
		// back without a second query.
		String serviceid = getSeqValue("NP_TASK_SERVICE_SEQ", conn);
		String describ = tableModel.getItemValue(rowIndex, "describ");
		String className = tableModel.getItemValue(rowIndex, "classname");
		String inputuserid=userruninfo.getUserid();
		String serviceType = tableModel.getItemValue(rowIndex, "servicetype");
		String lastmodified = tableModel.getItemValue(rowIndex, "lastmodified");
		uh.bindParam(serviceid);
		uh.bindParam(describ);
		uh.bindParam(describ);
		uh.bindParam(className);
		uh.bindParam(inputuserid);
		uh.bindParam(serviceType);
		uh.bindParam(lastmodified);
		uh.executeUpdate(conn);
		return serviceid;
	}

	/**
	 * 得到某个序列的下一个值
	 * @param seqName 序列名字
	 * @param con 数据库连接
	 * @return 序列的下一个值
	 * @throws Exception 
	 */
	public static String getSeqValue(String seqName, Connection con) throws Exception {
		 // Reads the sequence's next value from dual. The name is placed straight into the SQL, so
		 // it must be a real sequence name.
		 String sql ="select " +seqName + ".Nextval from dual";
		 SelectHelper sh = new SelectHelper(sql);
		 DBTableModel tmm = sh.executeSelect(con);
		 if (tmm != null && tmm.getRowCount() > 0) 
			 return tmm.getItemValue(0, 0);
		 // An empty string means the query returned no row; callers receive it as the id
		 // unchanged.
		 return "";
	 }

	/**
	 * 上传JAR服务集合 
	 * @param request
	 * @param response
	 */
	private void uploadJar(Userruninfo userruninfo,ClientRequest request,ServerResponse response){

		ParamCommand pc = (ParamCommand) request.commandAt(1);

		// A missing or unparseable startpos falls back to 0, which starts the file over.
		int startpos = 0;
		try{
			startpos = Integer.parseInt(pc.getValue("startpos"));
		}catch(Exception e){
		}
		// The chunk bytes come from command 2, which must be a BinfileCommand.
		byte[] data = ((BinfileCommand) request.commandAt(2)).getBindata();
		FileOutputStream fos  = null;
		
		try {
			File classesdir = CurrentappHelper.getClassesdir();
			String filename = pc.getValue("filename");
			// The JAR directory sits under the application's classes directory and is created with
			// mkdir only when absent.
			File file = new File(classesdir.getAbsolutePath()+File.separator+ServiceUtil.taskServiceFileName);
			System.out.println(file.isDirectory());
			System.out.println(file.exists());
			if (!file.exists()) {
				file.mkdir();
			}
			File newfile = new File(classesdir,ServiceUtil.taskServiceFileName + File.separator
					+ filename);
			System.out.println("file:" + newfile.getAbsolutePath());
			// Rejects file names that resolve outside the JAR directory, such as "../x.jar",
			// before any file is opened.
			if (!isInsideDir(file, newfile)) {
				throw new IOException("文件名无效:" + filename);
			}
			// Chunk 0 truncates and later chunks append, so a client must send chunks in order
			// with the first at startpos 0; the offset value itself is never used for seeking.
			if (startpos == 0) {
				fos = new FileOutputStream(newfile, false);
			} else {
				fos = new FileOutputStream(newfile, true);
			}
			fos.write(data);
			response.addCommand(new StringCommand("+OK:上传成功"));
		}catch(Exception e){
			logger.error("error", e);
			response.addCommand(new StringCommand("-ERROR上传失败:"+e.toString()));
		} finally{
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static boolean isInsideDir(File dir, File f) throws IOException {
		// Canonical paths resolve ".." and links before comparing.
		String dirPath = dir.getCanonicalPath();
		String path = f.getCanonicalPath();
		// The trailing separator stops sibling prefixes from matching. For example,
		// "/app/jars2/a.jar" does not start with "/app/jars/" and is rejected.
		return path.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
	}

	/**
	 * 删除指定的服务Jar 包 
	 * @param request
	 * @param response
	 */
	private void deleteJar(Userruninfo userruninfo,ClientRequest request,ServerResponse response){

		// Command 2 must be a DataCommand with a "jarname" column, one row per JAR to delete.
		DBTableModel tmm=((DataCommand)request.commandAt(2)).getDbmodel();
		int rowCount =0, deletedCount = 0;
		try {
			rowCount =tmm.getRowCount();
			deletedCount = doDelete(tmm);
			// A partial result goes out as "-ERROR", still carrying the counts. With 3 rows and 2
			// deleted, the message says 成功：2(个) 失败：1(个).
			if(rowCount != deletedCount)throw new Exception("删除JAR文件! 成功："+deletedCount+"(个) 失败："+(rowCount-deletedCount)+"(个)");
			response.addCommand("+OK删除JAR文件! 成功："+deletedCount+"(个) 失败："+(rowCount-deletedCount)+"(个)");
		} catch (Exception e) {
			response.addCommand("-ERROR：删除JAR文件失败!"+e.toString());
			logger.error(e.toString());
		}
	}

	/**
	 * 删除文件，失败时重试
	 * @param file
	 * @return 是否删除成功
	 */
	static boolean deleteFileWithRetry(File file) {
		boolean deleteFlag = false;
		// Makes at most five attempts with a 10 ms pause after each failed one, so a locked file
		// costs about 50 ms before false is returned.
		for (int i = 0; i < 5; i++) {
			// A null or missing file is never deleted here, so the result stays false; doDelete
			// avoids that case by checking existence first.
			if (file != null && file.exists()) {
				deleteFlag = file.delete();
				if (deleteFlag) {
					break;
				}
			}
			try {
				TimeUnit.MILLISECONDS.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return deleteFlag;
	}

	/**
	 * 根据客户端传来的服务Jar信息,删除服务器相关的Jar包  
	 * @param tmm
	 * @return 成功删除的Jar包个数
	 */
	public static int doDelete(DBTableModel tmm)
	{
		int deletedCount=0;
		if(tmm!=null && tmm.getRowCount()>0)
		{
			// A new loader lists the JAR files currently in the directory; it is released in the
			// finally block even if a comparison throws.
			JARClassLoader loader = new JARClassLoader(ServiceUtil.taskServiceFileName);
			try{
				for(int i=0;i<tmm.getRowCount();i++){
					for(File file : loader.getJarfiles()){
						// The JAR name is the last path segment of the file's URI and is compared
						// exactly with the row's jarname.
						String jarName = file.toURI().toString();
						jarName = jarName.substring(jarName.lastIndexOf("/")+1, jarName.length());
						if(!jarName.equals(tmm.getItemValue(i, "jarname"))) continue;
						boolean isFileExist = file.exists();
						// A file that no longer exists counts as deleted. The break stops at the
						// first match, so each row adds at most one to the count.
						if (!isFileExist || deleteFileWithRetry(file.getAbsoluteFile())) {
							deletedCount++;
							break;
						}
					}
				}
			}finally {
				try {
					loader.release();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		return deletedCount;
	}

	/**
	 * 查询服务JAR包集合
	 * @param request
	 * @param response
	 */
	private void queryJars(Userruninfo userruninfo,ClientRequest request,ServerResponse response){

		DataCommand dc = new DataCommand();
		try {
			dc.setDbmodel(queryServiceModel());
			response.addCommand("+OK");
			response.addCommand(dc);
		} catch (Exception e) {
			response.addCommand("-ERROR:查询服务JAR失败！"+e.toString());
			logger.error(e.toString());
		}
	}

	private DBTableModel queryServiceModel() throws Exception {
			// Scans every class in every JAR in the directory. Each row shows a Service
			// implementation with the last-modified time of its JAR entry.
			JARClassLoader loader = new JARClassLoader(ServiceUtil.taskServiceFileName);
			
			DBTableModel tmm = createDBTableModel();
			
			for(JARClassLoader.ClassWraper cw : loader.getAllClassWrapers()){
				String classname = null ;
				// A class that fails to load, link or instantiate is logged and left out, so one
				// bad class does not stop the listing.
				try {
					classname = cw.getClassname();
					Class<?> cls = loader.loadClass(classname);
					if(!ServiceUtil.isInterface(cls, Service.class)) continue;
					Service service_new = (Service)cls.newInstance();
					tmm.appendRow();
					int row = tmm.getRowCount()-1;
					tmm.setItemValue(row, "classname", classname);
					tmm.setItemValue(row, "describ", service_new.getDescription());
					// The entry's time in milliseconds is turned into a date string by DateHelper.
					tmm.setItemValue(row, "lastmodified", DateHelper.getDateString(new Date(cw.getLastmodified())));
					tmm.setItemValue(row, "jarname", cw.getJarName());
					// Status 0 marks the rows as read-only listing data; this is different from
					// the 1 and 2 used during registration.
					tmm.setdbStatus(row, 0);
					cls = null;
					service_new = null;
				}catch(Exception e) {
					logger.error(e);
				}catch (NoClassDefFoundError e) {
					logger.error(e);
				}
			}
		// Released only after the loop, since loadClass needs the loader open.
		loader.release();
		return tmm;
	}

	protected DBTableModel createDBTableModel(){

		// Five varchar columns shared by listing rows. The query path never fills "servicetype",
		// so it stays empty there.
		Vector vector = new Vector();
		DBColumnDisplayInfo dc = new DBColumnDisplayInfo("classname", "varchar");
		vector.add(dc);
		dc = new DBColumnDisplayInfo("describ", "varchar");
		vector.add(dc);
		dc = new DBColumnDisplayInfo("lastmodified", "varchar");
		vector.add(dc);
		dc = new DBColumnDisplayInfo("jarname", "varchar");
		vector.add(dc);
		dc = new DBColumnDisplayInfo("servicetype", "varchar");
		vector.add(dc);
		return new DBTableModel(vector);
	}
	protected DBTableModel creServiceDBTableModel(){

		Vector vector = new Vector();
		// Holds only the id and class pairs that registration needs to save parameters and to
		// answer the client.
		DBColumnDisplayInfo dc = new DBColumnDisplayInfo("serviceid", "varchar");
		vector.add(dc);
		dc = new DBColumnDisplayInfo("classname", "varchar");
		vector.add(dc);
		return new DBTableModel(vector);
	}
}
