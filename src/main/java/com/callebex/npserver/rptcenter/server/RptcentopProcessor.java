/*
 * Serves client requests on report styles for one opid: listing the styles the user may query,
 * uploading a style file, saving style authorisations and deleting a style. process picks the
 * handler by command string. Each handler reads its parameters from command 1 and answers "+OK" or
 * "-ERROR:" followed by a message. A style lives in two places: a file named stylename.rptstyle
 * under the style directory, in an opid subfolder and a further 细单 subfolder when dtlflag is "1",
 * and a row in np_op_style whose styleid links the rows in np_op_style_auth. isWithin checks every
 * built path before the file system is touched.
 */
package com.callebex.npserver.rptcenter.server;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DBModel2Jdbc;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.InsertHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.npserver.rptcenter.setup.OpstyleauthInfo;
import com.callebex.npserver.rptcenter.wrap.RptcentWrap;
import com.callebex.npserver.rptcenter.wrap.RptstyleWrap;
import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * 根据对一个opid的请求(查询样式清单,上传样式,保存授权,删除样式)进行处理
 */
public class RptcentopProcessor extends RequestProcessorAdapter {
	public static final String COMMAND1 = "rptcentop:样式清单";
	public final static  String COMMAND2 = "rptcentop:上传样式文件";
	public final static  String COMMAND3 = "rptcentop:保存样式授权";
	public final static  String COMMAND4 = "rptcentop:删除样式";
	public int process(Userruninfo userruninfo, ClientRequest request,
			ServerResponse response) throws Exception {
		// An unrecognised command adds nothing to the response, and process still returns 0.
		if (COMMAND1.equals(request.getCommand())) {
			listStyles(userruninfo,request, response);
		} else if(COMMAND2.equals(request.getCommand())){
			uploadStyleFile (userruninfo,request, response);
		} else if(COMMAND3.equals(request.getCommand())){
			saveStyleAuth (userruninfo,request, response);
		} else if(COMMAND4.equals(request.getCommand())){
			deleteStyle (userruninfo,request, response);
		}
		return 0;
	}
	//保存样式的授权
	private void saveStyleAuth(Userruninfo userruninfo, ClientRequest request,
			ServerResponse response) throws Exception {
		// Expects command 1 to be a ParamCommand and command 2 a DataCommand carrying the
		// authorisation rows to write to np_op_style_auth.
		ParamCommand paramCmd = (ParamCommand) request.commandAt(1);
		String opid = paramCmd.getValue("opid");
		String stylename = paramCmd.getValue("stylename");
		DataCommand datacmd = (DataCommand) request.commandAt(2);
		DBTableModel tableModel = datacmd.getDbmodel();
		Connection conn = null;
		try {
			conn = getConnection ();
			// The rows are written with the model's own display column infos. A non-zero result is
			// turned into an exception so that the rollback path runs.
			ResultCommand resCmd = DBModel2Jdbc.save2DB (conn, userruninfo, "np_op_style_auth", null	, tableModel.getDisplaycolumninfos(), tableModel, null, false);
			if( resCmd.getResult() != 0 ){
				throw new Exception(resCmd.getMessage() );
			}
			// On success the response holds "+OK" followed by the ResultCommand from save2DB.
			conn.commit ();
			response.addCommand("+OK");
			response.addCommand(resCmd);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace ();
			}
			response.addCommand("-ERROR:" + e.getMessage());
		} finally {
			if (conn != null )
				try {
					conn.close ();
				} catch (SQLException e) {
					e.printStackTrace ();
				}
		}
	}
	/**
	 * 保存用户上传文件
	 */
	private void uploadStyleFile (Userruninfo userruninfo, ClientRequest request,
			ServerResponse response) throws Exception{
		ParamCommand paramCmd = (ParamCommand) request.commandAt(1);
		StringCommand styleContent = (StringCommand) request.commandAt(2);
		String opid = paramCmd.getValue("opid");
		String dtlflag = paramCmd.getValue("dtlflag");
		String stylename = paramCmd.getValue("stylename");
		// Command 2 carries the style content as a string, which RptstyleWrap parses before
		// anything is written.
		RptstyleWrap styleWrap = RptstyleWrap.create(styleContent.getString ());
		//保存styleWrap文件
		File styledir = this.getStyleDir();
		File opsdir = new File( styledir,opid );
		if(dtlflag.equals("1"))
			opsdir = new File(opsdir,"细单");
		File fstyle = new File(opsdir,stylename + ".rptstyle");
		// Canonical paths stop an opid or stylename such as "../x" from resolving outside the
		// style directory or the opid folder. In that case nothing is written.
		if(!isWithin(styledir, opsdir) || !isWithin(opsdir, fstyle)){
			response.addCommand("-ERROR:样式路径无效");
			return;
		}
		if(!fstyle.getParentFile().exists())
			fstyle.getParentFile().mkdirs();
		// The file is written before the database step and overwrites any earlier upload of the
		// same name.
		styleWrap.save(fstyle);
		//设置样式到数据库
		Connection conn = null;
		try {
			conn = getConnection();
			String selectsql = "select * from np_op_style where opid=? and stylename=?";
			// An empty dtlflag leaves the filter out, so a row with any dtlflag counts as a match.
			// A non-empty dtlflag must match exactly.
			if(dtlflag.length() > 0 )
				selectsql += " and dtlflag=?";
			SelectHelper selhelper = new SelectHelper(selectsql);
			selhelper.bindParam(opid);
			selhelper.bindParam(stylename);
			if(dtlflag.length() > 0 )
				selhelper.bindParam(dtlflag);
			DBTableModel tablempdel = selhelper.executeSelect(conn);
			// A row is inserted only for a new style. Re-uploading an existing style replaces only
			// its file and keeps its styleid and authorisations.
			if( tablempdel.getRowCount() == 0 ){
				InsertHelper insertHelper = new InsertHelper("np_op_style");
				insertHelper.bindSequence("styleid", "np_op_style_seq");
				insertHelper.bindParam("opid", opid);
				insertHelper.bindParam("stylename", stylename);
				insertHelper.bindParam("dtlflag", dtlflag);
				insertHelper.bindParam("inputmanid", userruninfo.getUserid());
				insertHelper.bindSysdate("credate");
				insertHelper.executeInsert(conn);
				conn.commit();
			}
		} catch (Exception e) {
			logger.error("Error", e);
			if (conn != null)
				conn.rollback();
			response.addCommand("-ERROR:" + e.getMessage());
			return;
		} finally {
			if (conn != null){
				conn.close();
			}
		}
		// "+OK" is added only when the database step did not fail. The catch block returns early.
		response.addCommand(new StringCommand("+OK"));
	}
	//============查询有查询授权的样式清单============
	private synchronized void listStyles(Userruninfo userruninfo, ClientRequest request,
			ServerResponse response) {
		//============样式文件存放目录============
		File styledir = this.getStyleDir();
		ParamCommand paramCmd = (ParamCommand) request.commandAt(1);
		//============表单处理类============
		String opid = paramCmd.getValue("opid");
		//============表明是否为细单,1为细单============
		String dtlflag = paramCmd.getValue("dtlflag");
		File opsdir = new File( styledir,opid ); 
		// The folder is built the same way as in uploadStyleFile and deleteStyle, so all three
		// handlers resolve the same file for a given opid, dtlflag and stylename.
		if(dtlflag.equals("1"))
			opsdir = new File(opsdir,"细单");
		if( !isWithin(styledir, opsdir) ){
			response.addCommand("-ERROR:样式路径无效");
			return;
		}
		// A missing folder is created, so a new opid gets an empty list instead of an error.
		if( !opsdir.exists() ){
			opsdir.mkdirs();
		}
		Connection conn = null;
		try {
			conn = getConnection();
			String sql = "select * from np_op_style where opid=?";
			if(dtlflag.length() > 0)
				sql += " and dtlflag=?";
			SelectHelper selHelper = new SelectHelper(sql);
			selHelper.bindParam(opid);
			if(dtlflag.length() > 0)
				selHelper.bindParam(dtlflag);
			DBTableModel tableModel = selHelper.executeSelect(conn);
			RptcentWrap rptcentWrap = new RptcentWrap();
			rptcentWrap.rptstyles.clear();
			for(int i = 0; i<tableModel.getRowCount();i++){
				String stylename = tableModel.getItemValue(i, "stylename");
				//如果授权了
				OpstyleauthInfo authinfo = OpstyleauthInfo.getAuth (conn, opid, stylename, dtlflag, userruninfo.getUserid (), userruninfo.getRoleid ());
				if( !authinfo.isQueryflag() )
					continue;
				File fstyle = new File(opsdir,stylename + ".rptstyle");
				if( !isWithin(opsdir, fstyle) )
					continue;
				// A style that has a database row but no file is skipped silently. A file that
				// fails to parse is logged and skipped, so one bad file doesn't fail the whole
				// list.
				if( fstyle.exists() ){
					try {
						RptstyleWrap rw = RptstyleWrap.create (fstyle);
						rptcentWrap.rptstyles.add(rw);
					} catch (Exception e) {
						logger.error("error",e);
					}
				}
			}
			// The reply is "+OK" followed by the collected styles as JSON.
			response.addCommand("+OK");
			response.addCommand(rptcentWrap.toGson());
		} catch (Exception e) {
			logger.error("Error", e);
			try{conn.rollback ();} catch (Exception ee){ee.printStackTrace ();}
			response.addCommand("-ERROR:" + e.getMessage());
			return;
		} finally {
			try{conn.close ();} catch (Exception ee){ee.printStackTrace ();}
		}
	}
	//样式文件存放目录
	private File getStyleDir(){
		// The style directory is under WEB-INF of the application directory and is created on
		// first use.
		File rptDir = CurrentappHelper.guessAppdir ();
		File styledir = new File(rptDir,"WEB-INF/databridgerpt/报表中心功能样式");
		if(!styledir.exists())
			styledir.mkdirs();
		return styledir;
	}
	//判断文件是否位于指定目录之下
	private boolean isWithin(File base, File f){
		try {
			String basePath = base.getCanonicalPath();
			String path = f.getCanonicalPath();
			// Appending the separator stops a sibling directory whose name merely starts with the
			// base name, such as "ab" next to "a", from counting as inside. A path that can't be
			// resolved counts as outside.
			return path.equals(basePath) || path.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	删除样式，如果OP样式表中还有这个样式，那么先删除数据库，一起互相删除
	 */
	private void deleteStyle (Userruninfo userruninfo, ClientRequest request,
			ServerResponse response) throws Exception{
		ParamCommand paramCmd = (ParamCommand) request.commandAt(1);
		String opid = paramCmd.getValue("opid");
		String dtlflag = paramCmd.getValue("dtlflag");
		String stylename = paramCmd.getValue("stylename");
		
		File styledir = this.getStyleDir();
		File opsdir = new File( styledir,opid );
		if(dtlflag.equals("1"))
			opsdir = new File(opsdir,"细单");
		File fstyle = new File(opsdir,stylename + ".rptstyle");
		if(!isWithin(styledir, opsdir) || !isWithin(opsdir, fstyle)){
			response.addCommand("-ERROR:样式路径无效");
			return;
		}
		
		Connection conn = null;
		try {
			conn = getConnection();
			// Authorisation rows are deleted first because the subquery finds their styleid
			// through np_op_style. Deleting the style row first would leave them behind. nvl
			// treats a null dtlflag on either side as '0'.
			UpdateHelper updateStyleAuth = new UpdateHelper("delete np_op_style_auth where styleid in( select styleid from np_op_style where opid=? and stylename=? and nvl(dtlflag,'0')=nvl(?,'0'))");
			updateStyleAuth.bindParam(opid);
			updateStyleAuth.bindParam(stylename);
			updateStyleAuth.bindParam(dtlflag);
			updateStyleAuth.executeUpdate(conn);
			UpdateHelper updateStyle = new UpdateHelper("delete np_op_style  where opid=? and stylename=? and nvl(dtlflag,'0')=nvl(?,'0')");
			updateStyle.bindParam(opid);
			updateStyle.bindParam(stylename);
			updateStyle.bindParam(dtlflag);
			updateStyle.executeUpdate(conn);
			// The file is deleted only after the commit, so a failed database step leaves both the
			// rows and the file in place. The result of delete is not checked.
			conn.commit();
			fstyle.delete();
			response.addCommand("+OK");
		} catch (Exception e) {
			logger.error("error", e);
			if (conn != null )
				conn.rollback();
			response.addCommand("-ERROR:改名失败:" + e.getMessage());
		} finally {
			if (conn != null )
				conn.close();
		}
	}
}
