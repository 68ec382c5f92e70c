/*
 * Runs a large query on the server in two stages. First it sends the SQL with its row limits and a
 * connection pool name, then polls the server every 400 ms and appends each returned chunk to a
 * local temp file. Second, it decodes that zlib file into a DBTableModel, or imports the file into
 * a bound model. doSelect does the blocking work. doSelectThead runs it on a daemon QueryThread
 * behind a progress dialog, and doSelectTheadwait returns at once. Progress and completion go
 * through the shared callback field, and the shared running flag lets stopQuery end polling or
 * reading. resultModel carries the result back from the worker thread.
 */
package com.callebex.np.util;

import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.Frame;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import org.apache.log4j.Category;

/**
 * 执行大数据量的查询,两个步骤
 * 1.执行查询,分块下载结果文件存放到该机的一个临时文件里面
 * 2.打开文件,读取到DBTableModel中返回
 */
public class LargeselectHelper {
 Category logger=Category.getInstance(LargeselectHelper.class);
 /**
  * Gets progress text and one finished() call per query. The constructor installs
  * Simplelargequerycallback, and the threaded variants replace it.
  */
 private ILargequerycallback callback;
 private LargequeryprocDlg progressDlg;
   public LargeselectHelper()
   {callback=new Simplelargequerycallback();
   }
   public DBTableModel doSelect(String charsql)
   {
    return doSelect(charsql,0,0);
   }
   /**在后台线程中查询，同时显示进度对话框，线程通过callback每个step返回信息
    * @param charsql
    * @param startrow
    * @param maxrowcount
    */
  public DBTableModel doSelectThead(String charsql,int startrow,int maxrowcount)
  {  callback=new ProgressCallback();
     // The dialog must exist before the thread starts, because ProgressCallback writes into it as
     // soon as doSelect reports.
     progressDlg=new LargequeryprocDlg((Frame)null,this);
     progressDlg.setScreenlocal(this.screenLocation);
     progressDlg.pack();
    QueryThread queryThread=new QueryThread(charsql,startrow,maxrowcount);
    queryThread.setDaemon(true);
    queryThread.start();
    logger.debug("start procdlg.setVisible(true)");
    // resultModel is read only after this call returns, so it holds the thread's result only if
    // setVisible blocks until ProgressCallback.finished hides the dialog.
    progressDlg.setVisible(true);
  logger.debug("procdlg.setVisible(true) 返回"); 
  // Null when the query failed, reported a server error or was stopped.
  return resultModel;
  }
/**带数据模板的查询
 * 
 * @param charsql
 * @param startrow
 * @param maxrowcount
 * @param tempmodel
 */
  public DBTableModel doSelectThead(String charsql,int startrow,int maxrowcount,DBTableModel tempmodel)
  {   this.bindModel=tempmodel;
	  callback=new ProgressCallback();
    
	  progressDlg=new LargequeryprocDlg((Frame)null,this);
	  progressDlg.setScreenlocal(this.screenLocation);
	  progressDlg.pack();
   
	  QueryThread queryThread=new QueryThread(charsql,startrow,maxrowcount);
	  queryThread.setDaemon(true);
	  queryThread.start();
	  logger.debug("start procdlg.setVisible(true)");
	  progressDlg.setVisible(true);
	  logger.debug("procdlg.setVisible(true) 返回"); 
	  progressDlg.clear();
	  // The result is handed over and the fields are cleared so the helper keeps no reference.
	  // Because callback becomes null, later calls report nothing until setCallback is used.
	  DBTableModel m= resultModel;
      
	  resultModel=null;
	  callback=null;
	  return m;
  }
  /**
	 * 在后台线程中执行查询,并在callback中返回消息
	 * 
	 * @param charsql
	 * @param startrow
	 * @param maxrowcount
	 * @param callback
	 *            回调处理
	 */
	public void doSelectTheadwait(String charsql, int startrow,
			int maxrowcount, ILargequerycallback callback) {
		// The caller's callback gets every message and the final finished(). After that, the
		// result is read through getResultdbmodel. This thread is not a daemon.
		this.callback = callback;
		QueryThread queryThread = new QueryThread(charsql, startrow, maxrowcount);
		queryThread.start();
	}

    public DBTableModel getResultdbmodel()
    {
    	return resultModel;
    }
	/**
	 * Holds one query's arguments and writes doSelect's return value into the outer resultModel.
	 */
	class QueryThread extends Thread{
		String sql;
		int startRow;
		int maxRowCount;
		public QueryThread(String sql, int startRow, int maxRowCount) {
			this.sql = sql;
			this.startRow = startRow;
			this.maxRowCount = maxRowCount;
		}
		public void run()
		{
		  resultModel=doSelect(sql,startRow,maxRowCount);	
		}
	}
	/**
	 * Written by QueryThread and read by callers once finished() has fired.
	 */
	DBTableModel resultModel;
  /**
   * Sends messages into the progress dialog, adding CRLF so each message gets its own line.
   */
  class ProgressCallback implements ILargequerycallback
  {public void message(String message)
    {progressDlg.setMessage(message+"\r\n"); 
    }
	/**
	 * doSelect calls this from its finally block, so it runs on the query thread for every
	 * outcome, including early returns and exceptions.
	 */
	public void finished()
	{
		logger.debug("set procdlg invisible");
		progressDlg.hide();
		progressDlg.dispose();
		progressDlg.setCanclose(true);
		logger.debug("set procdlg invisible finished");
	}
  }
	   /**
	    * Server job id from the first response. Later status polls, the end request and stopQuery
	    * all use it.
	    */
	   String jobId;
  /**
   * Returns null on a non-"+OK" reply, a server-flagged error (text kept in lastError), a stop, or
   * an exception (after an error dialog). Otherwise it returns the decoded or bound model.
   */
  public DBTableModel doSelect(String charsql,int startrow,int maxrowcount)
  {   File tempfile=null;
	  // Resetting the flag keeps an earlier stopQuery from ending this query.
	  running=true;
      reportMessage("开始发送查询请求...");
      logger.debug("开始发送查询请求...");
      ClientRequest req=new ClientRequest("np:大数据量查询");
      ParamCommand pparam=new ParamCommand();
      req.addCommand(pparam);
      pparam.addParam("sql",charsql);
	  pparam.addParam("startrow", String.valueOf(startrow));
	  pparam.addParam("maxrowcount", String.valueOf(maxrowcount));
	  pparam.addParam("connectpoolname",connectPoolName);
      
      try{
      ServerResponse resp=SendHelper.sendRequest(req);  
      
      // Any reply command not starting with "+OK" counts as failure and is shown to the user.
      if(!resp.getCommand().startsWith("+OK"))
       {
        CMessageDialog.errorMessage((java.awt.Frame)null,"错误",resp.getCommand() );
        return null;
       }
      if(!running)
    	  return null;
      // Command 1 carries jobid, msg, haserror, finished and length. When length is above zero,
      // command 2 carries the chunk bytes.
      pparam=(ParamCommand)resp.commandAt(1);
      jobId=pparam.getValue("jobid");
       tempfile=File.createTempFile("largequery",".dat");
       long totalread=0;
       String lastmsg="";
       while(running)  //反复向服务器请求结果过来append到流中
       {
		  String msg=pparam.getValue("msg");
		  String haserror=pparam.getValue("haserror");
		  if(haserror!=null&&haserror.equals("1"))
		  {lastError=msg;
		  return null;
		  }
		  String finished=pparam.getValue("finished");
		  // A missing or non-numeric length throws, which lands in the outer catch and returns
		  // null.
		  long length=Long.parseLong(pparam.getValue("length"));
		  logger.debug("本次收到length="+length);
		  if(length==2)
		  {int s=3;
			  
		  }
		  // Only changed status text is reported, so repeated polls with the same message do not
		  // flood the callback.
		  if(msg!=null&&!msg.equals(lastmsg))
		  {
			  reportMessage(msg);
		      lastmsg=msg;
		  }
		   
		  if(length>0)
		  {  BinfileCommand bargs=(BinfileCommand) resp.commandAt(2);    //下载
			 {FileOutputStream outputstream=null; 
			   try{
			   // Append mode keeps the chunks in arrival order in one file.
			   outputstream=new FileOutputStream(tempfile,true);
			   outputstream.write(bargs.getBindata());
			   // totalread grows by the server-reported length and is sent as startpos in the next
			   // poll. For example, chunks of 65536 and 30000 make the next startpos 95536.
			   totalread+=length;
			 }finally
			 { if(outputstream!=null)
				   outputstream.close();
			 }
			}
			reportMessage("已下载"+StringUtil.bytes2string((int)totalread));
		  }   		  
		  // Checked after the chunk is written, so the data that arrives with finished=true is
		  // kept.
		  if(finished.equals("true"))
			  break;
		  if(!running)
			  return null;  //受外部手动终止	  
		  //没有?再发送下载请求
		  Thread.sleep(400); 
		  if(!running)
			  return null;
		  req=new ClientRequest("np:大数据量查询状态");
		  req.putContextvalue("jobid",jobId);
		  pparam=new ParamCommand();
		  req.addCommand(pparam);
		  pparam.addParam("jobid",jobId);
		  pparam.addParam("startpos",String.valueOf(totalread));
		  req.addCommand(pparam);
		  resp=SendHelper.sendRequest(req);
		  if(!resp.getCommand().startsWith("+OK"))
		   {
			CMessageDialog.errorMessage((java.awt.Frame)null,"错误",resp.getCommand() );
			return null;
		   }
		  pparam=(ParamCommand)resp.commandAt(1);
	   }
      // Tells the server the job is done, on a separate thread. The result of that request is
      // ignored.
      sendEndRequest(jobId);
      if(!running)
    	  return null;
      logger.debug("下载完成，大小"+totalread);
      reportMessage("下载完成，大小"+StringUtil.bytes2string((int)totalread)+"，开始导入...");
        //构造DBTableModel
      if(this.bindModel!=null)
      {   try{
    	  // The bound model reads the temp file itself. Import errors are only logged, and the
    	  // bound model is still returned.
    	  bindModel.importDownloadfile(tempfile,this.callback);}
    	  catch(Exception ex)
    	  {
    		  logger.error("import error "+charsql,ex);
    	  }
    	  tempfile.delete();
    	  resultModel=this.bindModel;
    	  return this.bindModel; 
      }
      InputStream is=null;
	  try{
	   // All chunks together form one zlib stream. It is inflated through a 100 KB buffer.
	   InflaterInputStream fins=new InflaterInputStream(new FileInputStream(tempfile));   //zlib压缩
       is=new BufferedInputStream(fins,100*1024);
       resultModel=readModel(is);
       reportMessage("导入完成，结束");
       return resultModel;
	  }    finally{
         if(is!=null)
		   is.close();
        tempfile.delete();
	  }
      }catch(Exception ex) 
         
      {logger.error("error", ex);
       CMessageDialog.errorMessage((Frame)null,"错误",ex.getMessage() ); 
       return null;
      }
    finally
    {
    	// Runs on every exit path, so the callback gets exactly one finished() per call.
    	if(callback!=null)
    	{  logger.debug("begin call finished()");
    		callback.finished();
    		logger.debug("finish call finished()");
    	}
    }
  }
  /**
   * Fire-and-forget, so neither doSelect nor stopQuery waits on the network. Exceptions are
   * swallowed.
   */
  private void sendEndRequest(final String myjobid)
  {  Runnable r=new Runnable(){
	  public void run()
	  {ClientRequest req=new ClientRequest("np:大数据量查询结束");
      req.putContextvalue("jobid",myjobid);
      ParamCommand pparam=new ParamCommand();
     req.addCommand(pparam);
     pparam.addParam("jobid",myjobid);
     try{
     SendHelper.sendRequest(req);
     }catch(Exception ex){};
      //不管什么结果都直接返回
      }
  };
   Thread thread=new Thread(r);
   thread.start();
  }
  /**
   * Reads the header through readData, then adds records until available() reports nothing left,
   * RecordTrunk.readData returns null, or an exception is logged. A failure mid-stream keeps the
   * records read so far. Progress is reported every 10000 records, and a stop returns null.
   */
  DBTableModel readModel(InputStream gzipinput) throws Exception
  {     DBTableModel model=new DBTableModel(); 
        model.readData(gzipinput);
        if(!running)
      	  return null;
        int resultcount=0;
        while(gzipinput.available()>0)
        { 
	    	try{
	    		if(!running)
	    	  	  return null;
	    		 RecordTrunk rec=RecordTrunk.readData(gzipinput);
	    		if(rec==null)
	    			break;
	    		model.addRecord(rec);
	    	    resultcount++;
	    	    if(resultcount%10000==0)
	    	    	reportMessage("已导入"+resultcount+"条记录");
	    	}
	    	catch(Exception ex)
	    	{  logger.error("error",ex);
	    	   break;	    	  
	    	}
	    	}
        reportMessage("共导入"+model.getRowCount()+"条记录");
        return model;
  }
public ILargequerycallback getCallback() {
	return callback;
}
public void setCallback(ILargequerycallback callback) {
	this.callback = callback;
}
/**
 * With no callback, messages are dropped.
 */
private void reportMessage(String msg)
{
	if(callback!=null)
		callback.message(msg);
}
  boolean running=true;
  /**
   * Clearing running makes the download and import loops return null at their next check. It also
   * ends the server job and records the abort text in lastError.
   */
  public void stopQuery()
  {running=false;
   sendEndRequest(jobId);
   reportMessage("用户中止");
   lastError="用户中止";
  }
  /**
   * Given to the dialog when it is created, so it must be set before doSelectThead.
   */
  Point screenLocation=null;
public void setDialogscreenlocal(Point dialogscreenlocal) {
	this.screenLocation = dialogscreenlocal;
}
/**
 * Holds the server's error message or the abort text. doSelect never clears it, so it can keep
 * text from an earlier query.
 */
String lastError="";
public String getLasterror() {
	return lastError;
}
/**
 * Sent as connectpoolname with every query request.
 */
String connectPoolName="主连接";
	public String getConnectpoolname() {
		return connectPoolName;
	}
	public void setConnectpoolname(String connectpoolname) {
		this.connectPoolName = connectpoolname;
	}
   DBTableModel  bindModel=null;
	public DBTableModel getBinddbmodel() {
		return bindModel;
	}
	public void setBinddbmodel(DBTableModel binddbmodel) {
		this.bindModel = binddbmodel;
	}
	File tempFile=null;
	/**
	 * Same protocol as doSelect, but errors are appended to the caller's buffer instead of being
	 * shown in dialogs. Server-flagged errors still go to lastError. The bound-model branch does
	 * not set resultModel.
	 */
	public DBTableModel doSelectSlient(String charsql, int startrow, int maxrowcount, StringBuffer lasterror) {
		
		  running=true;
	      reportMessage("开始发送查询请求...");
	      logger.debug("开始发送查询请求...");
	      ClientRequest req=new ClientRequest("np:大数据量查询");
	      ParamCommand pparam=new ParamCommand();
	      req.addCommand(pparam);
	      pparam.addParam("sql",charsql);
		  pparam.addParam("startrow", String.valueOf(startrow));
		  pparam.addParam("maxrowcount", String.valueOf(maxrowcount));
		  pparam.addParam("connectpoolname",connectPoolName);
	      
	      try{
	      ServerResponse resp=SendHelper.sendRequest(req);  
	      
	      if(!resp.getCommand().startsWith("+OK"))
	       {
	        lasterror.append("错误:"+resp.getCommand() );
	        return null;
	       }
	      if(!running)
	    	  return null;
	      pparam=(ParamCommand)resp.commandAt(1);
	      jobId=pparam.getValue("jobid");
	       File tempfile=File.createTempFile("largequery",".dat");
	       long totalread=0;
	       String lastmsg="";
	       while(running)  //反复向服务器请求结果过来append到流中
	       {
			  String msg=pparam.getValue("msg");
			  String haserror=pparam.getValue("haserror");
			  if(haserror!=null&&haserror.equals("1"))
			  {lastError=msg;
			  return null;
			  }
			  String finished=pparam.getValue("finished");
			  long length=Long.parseLong(pparam.getValue("length"));
			  logger.debug("本次收到length="+length);
			  if(length==2)
			  {int s=3;
				  
			  }
			  if(msg!=null&&!msg.equals(lastmsg))
			  {
				  reportMessage(msg);
			      lastmsg=msg;
			  }
			   
			  if(length>0)
			  {  BinfileCommand bargs=(BinfileCommand) resp.commandAt(2);    //下载
				 {FileOutputStream outputstream=null; 
				   try{
				   outputstream=new FileOutputStream(tempfile,true);
				   outputstream.write(bargs.getBindata());
				   totalread+=length;
				 }finally
				 { if(outputstream!=null)
					   outputstream.close();
				 }
				}
				reportMessage("已下载"+StringUtil.bytes2string((int)totalread));
			  }   		  
			  if(finished.equals("true"))
				  break;
			  if(!running)
				  return null;  //受外部手动终止	  
			  //没有?再发送下载请求
			  Thread.sleep(400); 
			  if(!running)
				  return null;
			  req=new ClientRequest("np:大数据量查询状态");
			  req.putContextvalue("jobid",jobId);
			  pparam=new ParamCommand();
			  req.addCommand(pparam);
			  pparam.addParam("jobid",jobId);
			  pparam.addParam("startpos",String.valueOf(totalread));
			  req.addCommand(pparam);
			  resp=SendHelper.sendRequest(req);
			  if(!resp.getCommand().startsWith("+OK"))
			   {
				lasterror.append("错误:"+resp.getCommand() );
				return null;
			   }
			  pparam=(ParamCommand)resp.commandAt(1);
		   }
	      sendEndRequest(jobId);
	      if(!running)
	    	  return null;
	      logger.debug("下载完成，大小"+totalread);
	      reportMessage("下载完成，大小"+StringUtil.bytes2string((int)totalread)+"，开始导入...");
	        //构造DBTableModel
	      if(this.bindModel!=null)
	      {   try{
	    	  // Import failures are only logged here as well, and the bound model is returned.
	    	  bindModel.importDownloadfile(tempfile,this.callback);}
	    	  catch(Exception ex)
	    	  {
	    		  logger.error("import error "+charsql,ex);
	    	  }
	    	  tempfile.delete();
	    	  return this.bindModel; 
	      }
	      InputStream is=null;
		  try{
		   InflaterInputStream fins=new InflaterInputStream(new FileInputStream(tempfile));   //zlib压缩
	       is=new BufferedInputStream(fins,100*1024);
	       resultModel=readModel(is);
	       reportMessage("导入完成，结束");
	       return resultModel;
		  }    finally{
	         if(is!=null)
			   is.close();
	        tempfile.delete();
		  }
	      }catch(Exception ex) 
	         
	      {logger.error("error", ex);
	       lasterror.append("错误:"+ex.getMessage() ); 
	       return null;
	      }
	    finally
	    {
	    	// As in doSelect, finished() fires once on every exit path.
	    	if(callback!=null)
	    	{  logger.debug("begin call finished()");
	    		callback.finished();
	    		logger.debug("finish call finished()");
	    	}
	    }
}
}
