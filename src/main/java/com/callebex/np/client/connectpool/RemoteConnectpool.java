/*
 * Sends one ClientRequest to a server URL by starting Sendworker tasks one after another on a
 * static thread pool shared by all instances, then waits for one of them to finish. doSend times
 * the call and logs the outcome. pollworkers starts workers until one reports SENDREADING or
 * PROCESSING, then follows that worker until some started worker finishes. Between checks the
 * caller blocks in awaitSignal, and doSign wakes it early. All workers share one AtomicInteger
 * send sequence, and the pool is shut down at process exit or through shutdown().
 */
package com.callebex.np.client.connectpool;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.NprunnablePool;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.ClientlogManager;
import com.callebex.npclient.system.SystemexitProcessIF;
import com.callebex.npclient.system.SystemexitThread;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Category;

public class RemoteConnectpool{
	String authString;
	ClientRequest request;
	// 超时间隔
	public int timeout=5000;
	// send工作线程池大小
	public int MAXWORKER=10;
	String url;
	
	Sendworker[] workers =null;
	ReentrantLock lock = null;
	Condition condition ;
	/**
	 * Copied from the worker that finished, so they describe only the latest successful send.
	 */
	int retrievedSize=0;
	int inflatedSize=0;

	public static int msgseqid=0;
	static NprunnablePool pool = null;
	 Category logger = Category.getInstance(RemoteConnectpool.class);
	 static{
		 // Created once when the class loads and registered with SystemexitThread, so it outlives
		 // each RemoteConnectpool instance.
		 pool = new NprunnablePool("sendworker",30,50);
		 SystemexitThread.addExitproc(new SystemexitProcessIF() {
				
				@Override
				public void process() {
					pool.shutDown();					
				}
			});
	 }
	 public static void shutdown(){
		 pool.shutDown();
	 }

	public RemoteConnectpool(String strurl,ClientRequest request){
		this.url=strurl;
		this.request=request;
		this.authString=request.getAuthstring();
		lock = new ReentrantLock();
		condition = lock.newCondition();
		AtomicInteger asend=new AtomicInteger(0);
		// The array length is fixed from MAXWORKER's value at construction time.
		workers = new Sendworker[MAXWORKER];
		for(int i=0;i<MAXWORKER;i++){
			workers[i]=new Sendworker(i,strurl,request,this);
			workers[i].setSendseq(asend);
			workers[i].setSendtodeletemsgid(true);
		}
	}
	int sendCount = 0;
	public  ServerResponse doSend() throws Exception {
		long stime=System.currentTimeMillis();
		ServerResponse res = null;
		String command="";
		// A command name for the log is taken only when the first command is a StringCommand;
		// otherwise the log shows an empty name.
		if(request.getCommandcount()>0 && request.commandAt(0) instanceof StringCommand){
			command=request.getCommand();
		}
		Exception ex = null;
		try{
			// Counts submissions made in the first phase of pollworkers; resubmissions in the
			// second phase are not counted.
			sendCount = 0;
		     res = pollworkers();
		     String svrstime=res.getContextvalue("serverperiod");
		     long period =-1;
		     try{
		    	 // A missing or non-numeric serverperiod throws here and leaves period at -1, so
		    	 // the shorter log format without server time is used.
		    	 period = Long.parseLong(svrstime);
		     }
		     catch(Exception esv){}
		     String logMessage="";
		     if(period>=0){
		    	 logMessage=String.format("命令\t%s\t%d\t成功\t服务器用时\t%d\t发送次数\t%d",
		    			command,
		    			(System.currentTimeMillis()-stime),period,sendCount);	 
		     }
		     else{
		    	 logMessage=String.format("命令\t%s\t%d\t成功\t发送次数\t%d",
		    			command,
		    			(System.currentTimeMillis()-stime),sendCount);	 
		     }
		     ClientlogManager.info(logMessage);
		     return res;
		}
		catch(Exception e){
			ex=e;
			logger.error("发送"+command,e);
			throw e;
		}
		finally{
			// The failure log line is written only when an exception was caught, before it
			// propagates to the caller.
			if(ex!=null){
		    	 String logMessage=String.format("命令\t%s\t%d\t%s\t发送次数%d",
		    			command,
		    			(System.currentTimeMillis()-stime),ex.getMessage(),sendCount);
		    	 ClientlogManager.info(logMessage);
			}
		}
	}

	private ServerResponse pollworkers() throws Exception {
		Sendworker sendingworker=null;
		int procingworkercount =0;
		
		// Each round starts worker i, waits up to timeout, then checks workers 0..i. With
		// MAXWORKER=10 and timeout=5000, ten rounds without progress take about 50 s, plus 1 s per
		// round that saw an EXCEPTION, before the throw below.
		for(int i=0;i<MAXWORKER && sendingworker==null;i++){
			logger.debug("workerid="+i+" start");
			pool.execute(workers[i]);
			sendCount ++;
			awaitSignal();
			boolean processio = false;
			// Earlier workers are rechecked as well, because any of them may have progressed
			// during the later wait.
			for(int j=0;j<i+1 && sendingworker==null;j++){
				Sendworker.SendworkerStatus status = workers[j].getRespStatus();
				logger.debug("workerid="+j+" 状态="+status);
				switch(status){
				case FINISHED:
					this.retrievedSize=workers[j].getRetrievedSize();
					this.inflatedSize=workers[j].getInflatSize();
					workers[j].addWantdeletemsgid();
					return workers[j].getSvrresp();
				case INIT:
				case CONNECTING:
					break;
				case SENDREADING:
					sendingworker=workers[j];
					logger.debug("sendreading worker ="+j);
					break;
				case PROCESSING:
					sendingworker=workers[j];
					logger.debug("processing ="+j);
					break;
				case EXCEPTION:
					logger.error("connection status EXCEPTION");
					// 稍等待一下
					processio=true;
					break;
				default:
					logger.error("error status "+status);
				}
			}
			if(processio ){
				// Pauses before starting the next worker whenever a started worker reported
				// EXCEPTION.
				Thread.sleep(1000);
			}
			// 已启动的工作线程数
			procingworkercount = i+1;
		}
		if(sendingworker==null ){
			String emsg="发送请求"+MAXWORKER+"次超时.请检查是否是网络中断:"+url;
			logger.error(emsg);
			throw new Exception(emsg);
		}
		long resendt=0;
		
		// Ends after 15 consecutive rounds in which the followed worker is not PROCESSING, unless
		// a finished worker returns first.
		for(int t=0;t<15 && sendingworker!=null;t++){
			awaitSignal();
			for(int i=0;i<procingworkercount;i++){
				Sendworker.SendworkerStatus status = workers[i].getRespStatus();
				logger.debug("at procingworker,  workerid="+i+" 状态="+status);
			}
			// Any started worker that has finished replaces the followed one, so the first
			// available response wins.
			for(int i=0;i<procingworkercount;i++){
				Sendworker.SendworkerStatus status = workers[i].getRespStatus();
				if(status==Sendworker.SendworkerStatus.FINISHED){
					logger.info("status=FINISHED,new procingworker="+i);
					sendingworker=workers[i];
					break;
				}
			}
			Sendworker.SendworkerStatus status = sendingworker.getRespStatus();
			logger.debug("t="+t+",procingworker workerid="+sendingworker.getId()+":"+status);
			switch(status){
			case FINISHED:
				this.retrievedSize=sendingworker.getRetrievedSize();
				this.inflatedSize=sendingworker.getInflatSize();
				sendingworker.addWantdeletemsgid();
				return sendingworker.getSvrresp();
			case PROCESSING:
				// 重新循环
				t=0;
				break;
			default:
				logger.error("procingworker status "+status);
			}
			// 重新发送
			if(System.currentTimeMillis()-resendt>=timeout){
				logger.info("resend procingworker="+sendingworker);
				pool.execute(sendingworker);
				resendt= System.currentTimeMillis();
			}
						
		}
		logger.error("发送请求超时.请检查是否是网络中断:"+url);
		throw new Exception("发送请求超时.请检查是否是网络中断:"+url);
	}
	
	private void awaitSignal() throws InterruptedException {
		lock.lock();
		try{
			logger.debug("begin wait sign");
		// The return value is ignored. The caller rechecks worker status whether it was woken by
		// doSign or by the timeout.
		condition.await(timeout, TimeUnit.MILLISECONDS);
		}
		finally{
			lock.unlock();
		}
		logger.debug("end wait sign");
	}
	public int getRetrievedsize() {
		return retrievedSize;
	}

	public int getInflatedsize() {
		return inflatedSize;
	}
	
	public void checksendDeletemsg(Sendworker sworker){
		synchronized(condition){
			boolean existOtherSending = false;
			for(int i=0;i<workers.length;i++){
				if(workers[i]!=sworker){
					if(workers[i].isSending()){
						existOtherSending =true;
						break;
					}
				}
			}
		}

	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getMAXWORKER() {
		return MAXWORKER;
	}

	public void setMAXWORKER(int mAXWORKER) {
		MAXWORKER = mAXWORKER;
	}

	public int getMaxloopcount() {
		return 10;
	}

	public void setMaxloopcount(int maxloopcount) {
	}

	public String getStrurl() {
		return url;
	}
	// 测试
	public static void main(String[] args){
		DefaultNPParam.debug= 0;
		DefaultNPParam.develop = 0;
		DefaultNPParam.defaultappsvrurl="http://203.0.113.6:18081/npserver/clientrequest.do";
		ClientRequest request = new ClientRequest("nptest:sleep");
		ParamCommand command = new ParamCommand();
		request.addCommand(command);
		command.addParam("sleeptime",String.valueOf(5*60*1000L));
		try{
			SendHelper.sendRequest(request);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	/**
	 * 通知
	 */
	public void doSign() {
		this.lock.lock();
		try{
		// Wakes every thread blocked in awaitSignal so it rechecks worker status at once instead
		// of waiting out the timeout.
		this.condition.signalAll();
		}
		finally{
			this.lock.unlock();
		}
	}
	/**
	 * 设置所有工作线程的sendtodeletemsgid
	 * @param sendtodeletemsgid 是否将本次的msgid加入到删除队列中
	 */
	public void setSendtodeletemsgid(boolean sendtodeletemsgid) {
		// Applies to the current workers. The constructor also sets this to true for each worker.
		for(int i=0;workers!=null && i<MAXWORKER;i++){
			workers[i].setSendtodeletemsgid(sendtodeletemsgid);
		}
	}
}
