/*
 * Builds and runs the virtual users for a load test described by a Scenario; create must run
 * before start. create reads each user group's script directory, drops disabled requests, records
 * each distinct command once, and finds the first and last requests that are neither head nor
 * tail. It then makes maxusercount users per group, each with its own copy of the requests and a
 * latch time staggered in batches. start launches the users on a thread pool in those same
 * batches, waits until all have logged on, holds for the test duration, then stops every user and
 * waits for all to log out before shutting the pool down. The shared stopped flag, set by stopSend
 * or close, ends each wait.
 */
package com.callebex.npclient.presstest;

import com.callebex.np.util.NprunnablePool;

import java.io.File;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 为压力测试创建虚拟用户并启动运行的类
 */
public class ActiondataCreator {
	Category log = Category.getInstance(ActiondataCreator.class);

	/**
	 * Every user built by create, in creation order; start walks it in that order, and it is never
	 * cleared, so a second call to create adds more users.
	 */
	private Vector<Vuser> createdVusers=new Vector<Vuser>();
	/**
	 * Holds the most recently constructed instance.
	 */
	public static ActiondataCreator instance = null;
	boolean stopped = false;
	Scenario scenario;
	Vector<Vuser> scenarioVusers;
	/**
	 * Seeded from the clock and shared by every created user.
	 */
	private Random random ;
	private int totalUserCount;


	public ActiondataCreator(){
		instance = this;
		random=new Random(System.currentTimeMillis());
	}
	
	/**
	 * 根据scenario建立测试数据
	 * @param scenario
	 * @return 0 表示成功
	 */
	public int create(Scenario scenario){
		this.scenario = scenario;
		scenarioVusers = scenario.getVusers();
		
		//先获取总用户数
		totalUserCount=0;
		for(Vuser vuser:scenarioVusers){
			totalUserCount+=vuser.maxusercount;
		}
		
		//如果没有用户就退出
		if(totalUserCount<=0)
			return 1;
		
		//保存所有用到的命令，因为多个场景可能用同一个命令，相同的就不允许记录
		HashMap commandTbl=new HashMap();
		
		//取所有脚本目录
		int vcount = scenarioVusers.size();
		ScriptRange scrranges[] = new ScriptRange[vcount];
		
		//取所有用户数
		int usercounts[] = new int[vcount];
		
		// Latch times start at the moment of creation and grow in createUsers.
		this.latchBaseTime = System.currentTimeMillis();
		
		
		Reqdirinfo reqdirinfo;
		
		
		//创建用户，再创建线程上的请求队列和执行线程
		for(int i=0;i<scenarioVusers.size();i++){
			Vuser vuser = scenarioVusers.get(i);
			usercounts[i]=vuser.maxusercount;
			
			//打开目录
			File scriptpathfile = new File(vuser.testscriptpath);
			reqdirinfo =ScriptRecorder.getInstance().openDir(scriptpathfile);
			Vector reqinfos = reqdirinfo.reqinfos;
			
			//去掉disabled的脚本
			for(int r=0;r<reqinfos.size();r++){
				Reqinfo reqinfo= (Reqinfo) reqinfos.get(r);
				if(reqinfo.disabled){
					reqinfos.remove(r);	//去掉disabeld的
					r--;
				}else{
					String command = reqinfo.command;
					// The map keeps allActionCommands free of duplicates across groups, in
					// first-seen order.
					if(commandTbl.get(command)==null){
						allActionCommands.add(command);
						commandTbl.put(command, command);
					}
				}
			}
			
			
			//查找开始行和结束行
			int firstIndex=0;
			for(int x=0;x<reqinfos.size();x++){
				Reqinfo reqinfo =  (Reqinfo) reqinfos.get(x);
				if(!reqinfo.headflag&&!reqinfo.tailflag){
					firstIndex = x;		//找到第一个不是头也不是尾的脚本索引
					break;
				}
			}
			int lastIndex = reqinfos.size()-1;
			for(int y=reqinfos.size()-1;y>=0;y--){
				Reqinfo reqinfo = (Reqinfo) reqinfos.get(y);
				if(!reqinfo.headflag&&!reqinfo.tailflag){
					lastIndex = y;	//找到最后一个不是头也不是尾的脚本索引
					break;
				}
			}
			
			//每个用户组的执行范围
			scrranges[i] = new ScriptRange();
			scrranges[i].reqinfos=reqinfos;
			scrranges[i].firstIndex = firstIndex;
			scrranges[i].lastIndex = lastIndex;
			
			//创建用户
			createUsers(vuser,reqdirinfo,scrranges[i]);
		}
		
		return 0;
	}
	long latchBaseTime = 0;
	/**
	 * 根据脚本范围和最大并发数创建用户
	 * @param vuser
	 * @param reqdirinfo
	 * @param range
	 */
	void createUsers(Vuser vuser,Reqdirinfo reqdirinfo,ScriptRange range){
		int firstIndex = range.firstIndex;
		int lastIndex = range.lastIndex;
		int vcount = vuser.maxusercount;
		
		Vuser newVuser;
		for(int index = 0;index<vcount;index++){
			//所有请求数据
			Vector reqinfos = range.reqinfos;
			// Each user gets its own copy of the request list, together with the scenario's two
			// sleep times and the shared Random.
			newVuser = new Vuser(reqdirinfo, firstIndex, lastIndex, copyReqinfos(reqinfos),scenario.sleeptime1,scenario.sleeptime2,random);
			
			createdVusers.add(newVuser);
			newVuser.setLatchtime(latchBaseTime);
			// The count covers users from every group, and inccount must be non-zero because it is
			// the divisor. With inccount 5 and intervalsec 2, users 1-5 latch at the base time and
			// users 6-10 latch 2000 ms later.
			if(createdVusers.size()%scenario.inccount==0){
				
				latchBaseTime+=scenario.intervalsec*1000L;
			}

		}
	}

	/**
	 * 启动所有线程
	 */
	public void start(){
		stopped=false;
		
		
		long blocktime=-1;
		
		//创建执行线程池
		NprunnablePool runnablepool = new NprunnablePool("presstest",100,10000);
		int index=0;
		
		//启动所有线程
		for(;!stopped&&index<createdVusers.size();index++){
			Vuser vuser = createdVusers.get(index);
			vuser.runUser(scenario,runnablepool);
			
			//每inccount个线程之间暂停intervalsec秒
			if ((index + 1) % scenario.inccount == 0) {
				try {
					Thread.sleep(scenario.intervalsec * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		//等待所有用户到达最大并发数
		while(!stopped){
			boolean remain = false;
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignored) {
				
			}
			for(Vuser vuser:createdVusers){
				if(stopped)
					break;
				if(vuser.getUserstatus()<Vuser.STATUS_LOGON){
					remain=true;
					break;
				}
			}
			if(!remain)
				break;
		}
		// Stays -1 in getArrivemaxusertime until start reaches this point.
		this.arriveMaxUserTime = System.currentTimeMillis();
		
		// A testlastsec of 0 or less gives an endtime of 0, so the next loop runs until stopped is
		// set; a value of 60 ends the test 60000 ms from now.
		long endtime = scenario.testlastsec<=0 ? 0 : System.currentTimeMillis()+scenario.testlastsec*1000L;
		
		//等待测试持续时间结束
		while(!stopped&&(endtime<=0||System.currentTimeMillis()<endtime)){
			try {
				Thread.sleep(300);
			} catch (InterruptedException ignored) {
			}
		}
		
		log.info("开始登出");
		//执行登出脚本
		loggingOut=true;
		// stopRun is asked of every user first, and the loop below then waits for each user to
		// report STATUS_LOGOUTED.
		for(Vuser vuser:createdVusers){
			vuser.stopRun();
		}
		try{
			Thread.sleep(1000);
			// 所有用户是否完成
			boolean allstop = false;
			while(!stopped){
				allstop = false;
				
				int errorcount=0;
				// errorcount counts the users that have not yet logged out; it must reach zero to
				// leave the loop.
				for(Vuser vuser:createdVusers){
					if(vuser.getUserstatus()!=Vuser.STATUS_LOGOUTED)
						errorcount++;
				}
				if(errorcount==0){
					allstop=true;
					log.info("所有用户退出");
				}
				if(allstop)
					break;
			}
			Thread.sleep(3000);
		}catch(InterruptedException ignored){
			return;
		}
		
		//所有用户都登出了，那么结束执行线程池
		runnablepool.shutDown();
		
		// Setting stopped here lets isStopsend report that the run has finished.
		stopped=true;
		
	}

	public Vector<String> getAllactioncommands() {
		return allActionCommands;
	}
	long arriveMaxUserTime=-1;
	public long getArrivemaxusertime(){
		return arriveMaxUserTime;
	}

	Vector<String> allActionCommands = new Vector<String>();
	public void stopSend(){
		this.stopped = true;
	}
	public void close() {
		stopped=true;
		
	}
	
	/**
	 * 数据构建器是否已停止
	 * @return
	 */
	public boolean isStopsend() {
		return stopped;
	}
	boolean loggingOut = false;
	
	
	/**
	 * Inclusive indexes of the first and last body request of one group, kept together with that
	 * group's filtered request list.
	 */
	class ScriptRange{
		Vector<Reqinfo> reqinfos;
		int firstIndex;
		int lastIndex;
	}
	
	/**
	 * Each user gets new Reqinfo objects filled by copy, so users do not share request objects.
	 */
	Vector<Reqinfo> copyReqinfos(Vector<Reqinfo> reqinfos){
		Vector<Reqinfo> coped = new Vector<Reqinfo>();
		for(Reqinfo reqinfo:reqinfos){
			Reqinfo reqnew = new Reqinfo();
			coped.add(reqnew);
			
			reqnew.copy(reqinfo);	//复制请求数据内容，每个用户使用自己的副本
		}
		
		return coped;
	}
}
