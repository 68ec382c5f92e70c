/*
 * Serves the report-center requests of a client: it keeps a tree of report files (".rptcent") and
 * directories under one root folder inside the web app, plus matching rows in the np_rptcent,
 * np_rptcent_dir and authorization tables. process picks a handler by the command string; each
 * handler reads its parameters from request command 1 (and table or binary data from command 2)
 * and answers with "+OK" or "-ERROR:..." plus any payload. Every client-supplied path is resolved
 * against getRptcentRootDir and checked with insideRptcentRoot before the filesystem is touched.
 * Handlers that change the database commit on their own connection and then call
 * RptcentCacheHelper.fresh so cached report data is rebuilt.
 */
package com.callebex.npserver.rptcenter.server;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DBModel2Jdbc;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.FileUtils;
import com.callebex.np.util.InsertHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.npserver.rptcenter.wrap.RptcentCacheHelper;
import com.callebex.npserver.rptcenter.wrap.RptcentWrap;
import com.callebex.npserver.rptcenter.wrap.RptcentdirWrap;
import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

public class RptcentProcessor extends RequestProcessorAdapter {

	public static final String COMMAND = "rptcent:下载报表清单";
	public static final String COMMAND1 = "rptcent:新建目录";
	public static final String COMMAND2 = "rptcent:目录改名";
	public static final String COMMAND3 = "rptcent:删除目录";
	public static final String COMMAND4 = "rptcent:移动目录";
	public static final String COMMAND5 = "rptcent:上传报表文件";
	public static final String COMMAND6 = "rptcent:下载报表文件";
	public static final String COMMAND7 = "rptcent:保存报表授权";
	public static final String COMMAND8 = "rptcent:保存目录授权";
	public static final String COMMAND9 = "rptcent:移动目录中的报表";
	public static final String COMMAND10 = "rptcent:报表改名";
	public static final String COMMAND11 = "rptcent:删除报表";
	public static final String COMMAND12 = "rptcent:保存报表样式授权";
	
	/**
	 * Matches the command text exactly against the constants; an unknown command adds nothing to
	 * the response, and the return value is always 0.
	 */
	@Override
	public int process(Userruninfo userinfo, ClientRequest req,
			ServerResponse resp) throws Exception {
		if (COMMAND.equals(req.getCommand())) {
			listDirs(userinfo, req, resp);
		} else if (COMMAND1.equals(req.getCommand())) { // 新建目录
			createDir(userinfo, req, resp);
		} else if (COMMAND2.equals(req.getCommand())) { // 目录改名
			renameDir(userinfo, req, resp);
		} else if (COMMAND3.equals(req.getCommand())) { // 删除目录
			deleteDir(userinfo, req, resp);
		} else if (COMMAND4.equals(req.getCommand())) {// 移动目录
			moveDir(userinfo, req, resp);
		} else if (COMMAND5.equals(req.getCommand())) {// 上传报表文件
			uploadReportFile(userinfo, req, resp);
		} else if (COMMAND6.equals(req.getCommand())) {// 下载报表文件
			downloadReportFile(userinfo, req, resp);
		} else if (COMMAND7.equals(req.getCommand())) {// 保存报表授权
			saveReportAuth(userinfo, req, resp);
		} else if (COMMAND8.equals(req.getCommand())) {// 保存目录授权
			saveDirAuth(userinfo, req, resp);
		} else if (COMMAND9.equals(req.getCommand())) {// 移动目录中的报表
			moveReports(userinfo, req, resp);
		} else if (COMMAND10.equals(req.getCommand())) {// 报表改名
			renameReport(userinfo, req, resp);
		} else if (COMMAND11.equals(req.getCommand())) {// 删除报表
			deleteReport(userinfo, req, resp);
		} else if (COMMAND12.equals(req.getCommand())) {// 报表样式授权保存
			saveReportStyleAuth(userinfo, req, resp);
		} 
		return 0;
	}

	/***
	 * 保存报表样式授权信息
	 * @param userruninfo
	 * @param req
	 * @param response
	 * @throws Exception 
	 */
	private void saveReportStyleAuth(Userruninfo userruninfo, ClientRequest req,
			ServerResponse response) throws Exception {
		// Command 1 carries the key parameters, command 2 the table model whose rows are written
		// as style authorizations.
		ParamCommand pmc = (ParamCommand) req.commandAt(1);
		String id = pmc.getValue("id");  //报表id
		String stylename = pmc.getValue("stylename");   //样式名称
		DBTableModel dbmodel = ((DataCommand)req.commandAt(2)).getDbmodel();
		Connection rcon=null;
		try {
			rcon=getConnection();
			// save2DB writes the model rows into np_rptcent_style_auth using the model's displayed
			// columns; a nonzero result is turned into an exception so the catch block rolls back
			// instead of committing.
			ResultCommand rc = DBModel2Jdbc.save2DB(rcon, userruninfo,
					"np_rptcent_style_auth", null, dbmodel
							.getDisplaycolumninfos(), dbmodel, null, false);
			if (rc.getResult() != 0)
				throw new Exception(rc.getMessage());
			// The cache refresh runs only after the commit, so the refreshed cache reflects the
			// saved rows.
			rcon.commit();
            response.addCommand("+OK");
            response.addCommand(rc);
            RptcentCacheHelper.getInstance().fresh();
 		} catch (Exception e) {
			try{rcon.rollback();}catch(SQLException e1){e1.printStackTrace();}			
			response.addCommand("-ERROR:" + e.getMessage());
		} finally {
			if(rcon!=null)try{rcon.close();}catch(SQLException e){e.printStackTrace();}
		}
	}


	/**
	 * 保存报表授权
	 * @param userruninfo
	 * @param req
	 * @param response
	 * @throws Exception 
	 */
	private void saveReportAuth(Userruninfo userruninfo, ClientRequest req,
			ServerResponse response) throws Exception {
		ParamCommand pmc = (ParamCommand) req.commandAt(1);
		String id = pmc.getValue("id");
		DBTableModel dbmodel = ((DataCommand)req.commandAt(2)).getDbmodel();
		Connection rcon=null;
		try {
			rcon=getConnection();
			// Same flow as the style authorization save, but the rows go to np_rptcent_auth.
			ResultCommand rc = DBModel2Jdbc.save2DB(rcon, userruninfo,
					"np_rptcent_auth", null, dbmodel
							.getDisplaycolumninfos(), dbmodel, null, false);
			if (rc.getResult() != 0)
				throw new Exception(rc.getMessage());
			rcon.commit();
            response.addCommand("+OK");
            response.addCommand(rc);
            RptcentCacheHelper.getInstance().fresh();
 		} catch (Exception e) {
			try{rcon.rollback();}catch(SQLException e1){e1.printStackTrace();}			
			response.addCommand("-ERROR:" + e.getMessage());
		} finally {
			if(rcon!=null)try{rcon.close();}catch(SQLException e){e.printStackTrace();}
		}
	}

	/**
	 * Sends one chunk of a report file per request; the client repeats the call with startpos
	 * advanced by the returned length until finished is true.
	 */
	private void downloadReportFile(Userruninfo userruninfo, ClientRequest req,
			ServerResponse resp) throws Exception {
		ParamCommand pmc = (ParamCommand) req.commandAt(1);
		String rptdirpath = pmc.getValue("rptdirpath");   //报表目录路径
		String rptname = pmc.getValue("rptname");     //报表名
		// The directory path and report name come from the client, so the resulting file is
		// checked against the report root before it is opened.
		File rptcentfile = new File(getRptcentRootDir(), rptdirpath);
		rptcentfile = new File(rptcentfile, rptname + ".rptcent");
		if (!insideRptcentRoot(rptcentfile)) {
			resp.addCommand(new StringCommand("-ERROR:路径不在报表目录内"));
			return;
		}
		
		int startpos = Integer.parseInt(pmc.getValue("startpos"));
		// Each chunk is at most 100 KiB (102400 bytes).
		int buffersize=100*1024;
		byte[] buf = new byte[buffersize];
		int bufsize = 0;
		RandomAccessFile is = null;
		BinfileCommand bfc = null;
		try {
			is = new RandomAccessFile(rptcentfile, "r");
			is.seek(startpos);
			// read returns -1 at end of file, which the else branch maps to a length of 0 so no
			// binary command is attached.
			bufsize = is.read(buf);
			if (bufsize > 0)
				bfc = new BinfileCommand(buf, 0, bufsize);
			else
				bufsize = 0;
		} catch (Exception e) {
			logger.error("ERROR", e);
			resp.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
		} finally {
			try {
				if (is != null)is.close();
			} catch (IOException e) {}
		}
		resp.addCommand(new StringCommand("+OK"));
		ParamCommand pc = new ParamCommand();
		pc.addParam("length", String.valueOf(bufsize));
		pc.addParam("totallength", String.valueOf(rptcentfile.length()));
		// Example: a 250000-byte file read from startpos 204800 returns 45200 bytes; 204800+45200
		// reaches 250000, so finished is "true".
		pc.addParam("finished", (startpos+bufsize>=rptcentfile.length())?"true":"false");
		pc.addParam("filename", rptcentfile.getName());
		resp.addCommand(pc);
		if(bufsize>0)resp.addCommand(bfc);
	}

	/**
	 * Receives a report file in chunks: each request carries one block of bytes, and the last
	 * request has finished set to "true".
	 */
	private void uploadReportFile(Userruninfo userruninfo, ClientRequest req,
			ServerResponse resp) throws Exception {
		// 上传文件
		ParamCommand pmc = (ParamCommand) req.commandAt(1);
		int length = 0;
		try {
			// A missing or non-numeric length or startpos falls back to 0.
			length = Integer.parseInt(pmc.getValue("length"));
		} catch (Exception e) {
		}
		int startpos = 0;
		try {
			startpos = Integer.parseInt(pmc.getValue("startpos"));
		} catch (Exception e) {
		}
		// finished must be present; a null value would throw here.
		boolean finished = pmc.getValue("finished").equals("true");
		String rptdirpath = pmc.getValue("rptdirpath");   //报表目录路径
		String rptname = pmc.getValue("rptname");     //报表名

		File rptcentfile = new File(getRptcentRootDir(), rptdirpath);
		rptcentfile = new File(rptcentfile, rptname + ".rptcent");

		FileOutputStream fos = null;
		if (!insideRptcentRoot(rptcentfile)) {
			resp.addCommand(new StringCommand("-ERROR:路径不在报表目录内"));
			return;
		}
		
		byte []data=((BinfileCommand)req.commandAt(2)).getBindata();
		// Missing parent directories are created so a report can be uploaded into a path that does
		// not exist yet.
		if(!rptcentfile.getParentFile().exists())rptcentfile.getParentFile().mkdirs();
		try {
			// startpos 0 starts a new file by truncating any old one; any other value appends, so
			// chunks must be sent in order, first chunk at 0.
			if(startpos==0){
				fos = new FileOutputStream(rptcentfile,false);
			}else{
				fos = new FileOutputStream(rptcentfile,true);
			}
			fos.write(data);
		} catch (Exception e) {
			logger.error("error", e);
			resp.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
		logger.info("finished="+finished);
		// Only after the last chunk is the whole file parsed, given an id if it has none, and
		// recorded in np_rptcent.
		if (finished) {//保存rptcent文件信息
			RptcentWrap rw=RptcentWrap.create(rptcentfile);
			if(rw.id==null || rw.id.length()==0)rw.createUUID();
			try {
				saveRptcent(userruninfo,rw);
			} catch (Exception e) {
				resp.addCommand("-ERROR:" + e.getMessage());
				return;
			}
		}
		resp.addCommand(new StringCommand("+OK"));
	}

	/**
	 * Inserts a np_rptcent row with the creator and creation time when the id is new, otherwise
	 * stamps the modifier and modification time; rolls back and rethrows on any failure so the
	 * caller can report it.
	 */
	private void saveRptcent(Userruninfo userruninfo, RptcentWrap rw) throws Exception {
		Connection rcon=null;
		try{
			rcon=getConnection();
			SelectHelper sh=new SelectHelper("select * from np_rptcent where id=?");
			sh.bindParam(rw.id);
			if(sh.executeSelect(rcon).getRowCount()==0)
			{
				InsertHelper ih=new InsertHelper("np_rptcent");
				ih.bindParam("id",rw.id);
				ih.bindParam("inputmanid",userruninfo.getUserid());
				ih.bindSysdate("credate");
				ih.executeInsert(rcon);
			}
			else
			{
				UpdateHelper uh=new UpdateHelper("update np_rptcent set modifymanid=?,modifydate=sysdate where id=?");
				uh.bindParam(userruninfo.getUserid());
				uh.bindParam(rw.id);
				uh.executeUpdate(rcon);
			}			
			rcon.commit();
            RptcentCacheHelper.getInstance().fresh();
		}catch(Exception e){
			try{rcon.rollback();}catch(SQLException e1){e1.printStackTrace();}
			throw e;
		}finally{
			if(rcon!=null)try{rcon.close();}catch(SQLException e1){e1.printStackTrace();}
		}
	}

	/**
	 * 删除目录
	 * 
	 * @param userruninfo
	 * @param req
	 * @param resp
	 */
	private synchronized void deleteDir(Userruninfo userruninfo, ClientRequest req,
			ServerResponse resp) {
		ParamCommand pmc = (ParamCommand) req.commandAt(1);
		String dirpath = pmc.getValue("dirpath");
		String dirid = pmc.getValue("dirid");
		File rptcentrootdir = getRptcentRootDir();
		File dirfile = new File(rptcentrootdir, dirpath);
		if (!insideRptcentRoot(dirfile)) {
			resp.addCommand("-ERROR:路径不在报表目录内");
			return;
		}
		if (!dirfile.exists()) {
			resp.addCommand("-ERROR:找不到目录" + dirfile.getParent());
			return;
		}
		// The database rows are removed only when the files were deleted; a failure there is
		// logged inside deleteDirAuth and the client still gets "+OK".
		if (FileUtils.deleteDir(dirfile)) {
			deleteDirAuth(userruninfo,req,resp,dirfile,dirid);
			resp.addCommand("+OK");
		}else
			resp.addCommand("-ERROR:删除失败");
	}

	/**
	 * 移动目录
	 * 
	 * @param userruninfo
	 * @param req
	 * @param resp
	 */
	private void moveDir(Userruninfo userruninfo, ClientRequest req,
			ServerResponse resp) {
		ParamCommand pmc = (ParamCommand) req.commandAt(1);
		String fromdirpath = pmc.getValue("fromdirpath");   //原目录路径
		String todirpath = pmc.getValue("todirpath");    //目标目录路径
		
		File rptcentrootdir = getRptcentRootDir();
		
		File fromdirfile = new File(rptcentrootdir, fromdirpath);
		// The moved directory's name is the text after the last "/": "a/b/c" gives "c", and a path
		// without "/" is used whole, so moving "a/b/c" to "x" targets "x/c".
		String dirname=fromdirpath.substring(fromdirpath.lastIndexOf("/")+1);
		File todirfile = new File(rptcentrootdir, todirpath + "/" + dirname);
		if (!insideRptcentRoot(fromdirfile) || !insideRptcentRoot(todirfile)) {
			resp.addCommand("-ERROR:路径不在报表目录内");
			return;
		}
		// renameTo returns false instead of throwing, for example when the target exists or lies
		// on another filesystem, which is reported as a move failure.
		if (fromdirfile.renameTo(todirfile)) {
			resp.addCommand("+OK");
		}else{
			resp.addCommand("-ERROR:移动失败");
		}
	}

	/**
	 * 重命名目录
	 * 
	 * @param userruninfo
	 * @param req
	 * @param resp
	 */
	private void renameDir(Userruninfo userruninfo, ClientRequest req,
			ServerResponse resp) {
		ParamCommand pmc = (ParamCommand) req.commandAt(1);
		String parentdirpath = pmc.getValue("parentdirpath");
		String newdirname = pmc.getValue("newdirname");
		File rptcentrootdir = getRptcentRootDir();
		
		File olddirfile = new File(rptcentrootdir, parentdirpath);
		if (!olddirfile.exists()) {
			resp.addCommand("-ERROR:找不到目录" + olddirfile.getParent());
			return;
		}
		// The path must contain "/": "a/old" with newdirname "new" becomes "a/new", while a path
		// without "/" makes substring throw.
		String fparent=parentdirpath.substring(0,parentdirpath.lastIndexOf("/"));
		String newdirpath=fparent+"/"+newdirname;
		File newdirfile = new File(rptcentrootdir, newdirpath);
		if (!insideRptcentRoot(olddirfile) || !insideRptcentRoot(newdirfile)) {
			resp.addCommand("-ERROR:路径不在报表目录内");
			return;
		}
		if (olddirfile.renameTo(newdirfile)) {
			resp.addCommand("+OK");
		}else{
			resp.addCommand("-ERROR:改名失败");
		}
	}

	/**
	 * 下载目录清单
	 * 
	 * @param userruninfo
	 * @param req
	 * @param resp
	 */
	private synchronized void listDirs(Userruninfo userruninfo, ClientRequest req,
			ServerResponse resp) {
		File rptcentrootdir = getRptcentRootDir();
		File rptcentdir = new File(rptcentrootdir, "报表中心");
		
		if (!rptcentdir.exists()) rptcentdir.mkdirs();

		RptcentdirWrap dirw = new RptcentdirWrap();
		Vector errmsgs = new Vector();
		Vector dirauths = new Vector();
		Connection rcon = null;
		try {
			rcon = getConnection();
			// bind fills the wrapper from the directory on disk and the database connection,
			// collecting authorization entries and error messages into the two vectors.
			dirw.bind(rcon,userruninfo,dirauths,errmsgs,rptcentdir,false);
			rcon.commit();
			resp.addCommand("+OK");
			resp.addCommand(dirw.toGson());
		} catch (Exception e) {
			logger.error("Error", e);
			try {
				rcon.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			resp.addCommand("-ERROR:" + e.getMessage());
		} finally {
			try {
				rcon.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 创建新目录
	 * 
	 * @param userruninfo
	 * @param req
	 * @param resp
	 */
	private synchronized void createDir(Userruninfo userruninfo, ClientRequest req,
			ServerResponse resp) {
		ParamCommand pmc = (ParamCommand) req.commandAt(1);
		String parentdirpath = pmc.getValue("parentdirpath");
		
		RptcentdirWrap dirw=RptcentdirWrap.create(pmc.getValue("gstring"));
		String dirname = dirw.dirname;
		File rptcentrootdir = getRptcentRootDir();
		
		File parentdir = new File(rptcentrootdir, parentdirpath);
		// The parent must already exist; only the new leaf directory is created here.
		if (!parentdir.exists()) {
			resp.addCommand("-ERROR:找不到目录" + parentdir.getParent());
			return;
		}
		File newdir = new File(parentdir, dirname);
		if (!insideRptcentRoot(newdir)) {
			resp.addCommand("-ERROR:路径不在报表目录内");
			return;
		}
		
		//newdir已经存在,直接更新dirid字段
		newdir.mkdirs();
		// mkdirs returns false for a directory that already exists, so success is judged by
		// exists() instead of its return value.
		if (!newdir.exists()) {
			resp.addCommand("-ERROR:建目录失败" + newdir.getParent());
			return;
		}
		
		try{
			// dirid.txt is written before the database rows, so a database failure leaves the
			// directory and its id file on disk while the client gets an error.
			writeDirId(newdir,dirw.dirid);
			saveRptcentDir(userruninfo,req,resp,dirw);
		}catch(Exception e){
			logger.error("error",e);
			resp.addCommand("-ERROR:" + e.getMessage());
			return;
		}
		resp.addCommand("+OK");
	}

	/**
	 * Resolves the report root as WEB-INF/databridgerpt under the application directory, creating
	 * it when missing; it is recomputed on every call.
	 */
	private File getRptcentRootDir() {
		File appdir = CurrentappHelper.guessAppdir();
		File rptcentappdir = new File(appdir, "WEB-INF/databridgerpt");
		if (!rptcentappdir.exists()) {
			rptcentappdir.mkdirs();
		}
		return rptcentappdir;
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the check.
	 * Adding the separator stops a sibling such as "databridgerpt2" from passing as inside
	 * "databridgerpt"; the root itself also counts as inside. Any IOException while resolving is
	 * treated as outside.
	 */
	private boolean insideRptcentRoot(File f) {
		try {
			String rootpath = getRptcentRootDir().getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.equals(rootpath)
					|| path.startsWith(rootpath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * For a dirid with no row yet, inserts the directory row and an authorization row for the
	 * creating user (authtype "2" with master, query and export flags set to "1") in one
	 * transaction; an existing dirid changes nothing.
	 */
	private void saveRptcentDir(Userruninfo userruninfo, ClientRequest req,
			ServerResponse resp,RptcentdirWrap dirw) throws Exception {
		
		Connection rcon=null;
		try{
			rcon=getConnection();
			SelectHelper sh=new SelectHelper("select * from np_rptcent_dir where dirid=?");
			sh.bindParam(dirw.dirid);
			if(sh.executeSelect(rcon).getRowCount()==0){
				InsertHelper ih=new InsertHelper("np_rptcent_dir");
				ih.bindParam("dirid",dirw.dirid);
				ih.bindParam("inputmanid",userruninfo.getUserid());
				ih.bindSysdate("credate");
				ih.executeInsert(rcon);
				
				InsertHelper ih1=new InsertHelper("np_rptcent_dir_auth");
				ih1.bindSequence("seqid", "np_rptcent_dir_auth_seq");
				ih1.bindParam("dirid",dirw.dirid);
				ih1.bindParam("authtype","2");
				ih1.bindParam("employeeid",userruninfo.getUserid());
				ih1.bindParam("masterflag","1");
				ih1.bindParam("queryflag","1");
				ih1.bindParam("exportflag","1");
				ih1.executeInsert(rcon);
			}
			rcon.commit();
            RptcentCacheHelper.getInstance().fresh();
		}catch(Exception e){
			logger.error("Error",e);
			try{rcon.rollback();}catch(SQLException e1){e1.printStackTrace();}
			throw e;
		}finally {
			if (rcon != null) {
				try {
					rcon.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Overwrites dirid.txt inside the directory with the id on a single line.
	 */
	void writeDirId(File dir, String dirid) throws Exception{
		File dirfile = new File(dir, "dirid.txt");
		PrintWriter out=new PrintWriter(new FileWriter(dirfile));
		out.println(dirid);
		out.flush();out.close();
	}
	
	//删除文件夹后,清除关联表中的记录
	private void deleteDirAuth(Userruninfo userruninfo, ClientRequest req,
			ServerResponse resp,File dirfile,String dirid) {
		
		Connection rcon=null;
		try{
			rcon=getConnection();
			UpdateHelper uh=new UpdateHelper("delete np_rptcent_dir_auth where dirid=?");
			uh.bindParam(dirid);
			uh.executeUpdate(rcon);
			
			UpdateHelper uh1=new UpdateHelper("delete np_rptcent_dir where dirid=?");
			uh1.bindParam(dirid);
			uh1.executeUpdate(rcon);			
			rcon.commit();
            RptcentCacheHelper.getInstance().fresh();
		}catch(Exception e){
			logger.error("Error",e);
			try{rcon.rollback();}catch(SQLException e1){e1.printStackTrace();}
		}finally {
			if (rcon != null) {
				try {
					rcon.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void saveDirAuth(Userruninfo userruninfo, ClientRequest req,
			ServerResponse response) throws Exception {
		
		ParamCommand pmc = (ParamCommand) req.commandAt(1);
		String dirid = pmc.getValue("dirid");
		DBTableModel dbmodel = ((DataCommand)req.commandAt(2)).getDbmodel();
		Connection rcon=null;
		try {
			rcon=getConnection();
			// Same flow as the report authorization save, writing the model rows into
			// np_rptcent_dir_auth.
			ResultCommand rc = DBModel2Jdbc.save2DB(rcon, userruninfo,
					"np_rptcent_dir_auth", null, dbmodel
							.getDisplaycolumninfos(), dbmodel, null, false);
			if (rc.getResult() != 0)
				throw new Exception(rc.getMessage());
			rcon.commit();
            response.addCommand("+OK");
            response.addCommand(rc);
            RptcentCacheHelper.getInstance().fresh();
 		} catch (Exception e) {
			try{rcon.rollback();}catch(SQLException e1){e1.printStackTrace();}			
			response.addCommand("-ERROR:" + e.getMessage());
		} finally {
			if(rcon!=null)try{rcon.close();}catch(SQLException e){e.printStackTrace();}
		}
	}


	/**
	 * Moves the listed reports from one directory to another; rptnames separates report names with
	 * ":", so "a:b" moves a.rptcent and b.rptcent.
	 */
	private void moveReports(Userruninfo userruninfo, ClientRequest req,
			ServerResponse resp) {
		ParamCommand pmc = (ParamCommand) req.commandAt(1);
		String fromdirpath = pmc.getValue("fromdirpath");
		String todirpath = pmc.getValue("todirpath");
		String rptnames= pmc.getValue("rptnames");
		String []names=rptnames.split(":");
		
		File rptcentrootfile = getRptcentRootDir();
		File fromdirfile = new File(rptcentrootfile, fromdirpath);
		fromdirpath.lastIndexOf("/");
		File todirfile = new File(rptcentrootfile, todirpath);
		if (!insideRptcentRoot(fromdirfile) || !insideRptcentRoot(todirfile)) {
			resp.addCommand("-ERROR:路径不在报表目录内");
			return;
		}
		// The target directory is created when missing so reports can be moved into a new path.
		if(!todirfile.exists())todirfile.mkdirs();
		
		// Files are moved one at a time and the loop stops at the first failure; reports already
		// moved stay in the target directory.
		for(int i=0;i<names.length;i++){
			String rptname=names[i];
			File rptfilefrom=new File(fromdirfile, rptname+".rptcent");
			File rptfileto = new File(todirfile, rptname+".rptcent");
			if (!insideRptcentRoot(rptfilefrom) || !insideRptcentRoot(rptfileto)) {
				resp.addCommand("-ERROR:路径不在报表目录内");
				return;
			}
	
			if (!rptfilefrom.renameTo(rptfileto)){
				resp.addCommand("-ERROR:移动失败:"+rptfilefrom.getParent()+"==>"+rptfileto.getPath());
				return;
			}
		}
		resp.addCommand("+OK");
	}

	/**
	 * Renames a report by rewriting its content with the new name into a new file and then
	 * removing the old one.
	 */
	private void renameReport(Userruninfo userruninfo, ClientRequest req,
			ServerResponse resp) throws Exception {
		ParamCommand pmc = (ParamCommand) req.commandAt(1);
		String dirpath = pmc.getValue("dirpath");
		String fromname = pmc.getValue("fromname");
		String toname = pmc.getValue("toname");
		
		File rptcentrootfile = getRptcentRootDir();
		File dirfile = new File(rptcentrootfile, dirpath);
		
		File fromfile=new File(dirfile, fromname+".rptcent");
		File tofile = new File(dirfile, toname+".rptcent");
		if (!insideRptcentRoot(fromfile) || !insideRptcentRoot(tofile)) {
			resp.addCommand("-ERROR:路径不在报表目录内");
			return;
		}

		try{
			RptcentWrap rw=RptcentWrap.create(fromfile);
			// The report name is also stored inside the file, so it is changed in the loaded
			// content rather than only on the file name.
			rw.rptname=toname;
			rw.save(tofile);
			// When both names resolve to the same file, the file has just been rewritten in place
			// and must not be deleted.
			if(!fromfile.getCanonicalPath().equals(tofile.getCanonicalPath()))fromfile.delete();
			resp.addCommand("+OK");
		}catch(Exception e){
			logger.error("error",e);
			resp.addCommand("-ERROR:改名失败:"+e.getMessage());
		}
	}

	/**
	 * Removes a report's rows from the three tables keyed by the id read from the file, then
	 * deletes the file itself.
	 */
	private void deleteReport(Userruninfo userruninfo, ClientRequest req,
			ServerResponse resp) throws Exception {
		ParamCommand pmc = (ParamCommand) req.commandAt(1);
		String dirpath = pmc.getValue("dirpath");
		String rptname = pmc.getValue("rptname");
		
		File rptcentrootfile = getRptcentRootDir();
		File dirfile = new File(rptcentrootfile, dirpath);
		
		File rptfile=new File(dirfile, rptname+".rptcent");
		if (!insideRptcentRoot(rptfile)) {
			resp.addCommand("-ERROR:路径不在报表目录内");
			return;
		}

		Connection rcon=null;
		try{
			rcon=getConnection();
			// The id is read from the file before anything is deleted, since the rows are found
			// only through it.
			RptcentWrap rw=RptcentWrap.create(rptfile);
			
			UpdateHelper uh1=new UpdateHelper("delete np_rptcent_auth where id=?");
			uh1.bindParam(rw.id);
			uh1.executeUpdate(rcon);			
			
			UpdateHelper uh2=new UpdateHelper("delete np_rptcent where id=?");
			uh2.bindParam(rw.id);
			uh2.executeUpdate(rcon);			
			
			UpdateHelper uh3=new UpdateHelper("delete NP_RPTCENT_STYLE_AUTH where id=?");
			uh3.bindParam(rw.id);
			uh3.executeUpdate(rcon);			
			rcon.commit();
			// The file is removed only after the commit succeeded, so a database failure leaves
			// both the file and its rows in place.
			rptfile.delete();
			resp.addCommand("+OK");
            RptcentCacheHelper.getInstance().fresh();
		}catch(Exception e){
			logger.error("error",e);
			if(rcon!=null)rcon.rollback();
			resp.addCommand("-ERROR:改名失败:"+e.getMessage());
		}finally{
			if(rcon!=null)rcon.close();
		}
	}
	

}
