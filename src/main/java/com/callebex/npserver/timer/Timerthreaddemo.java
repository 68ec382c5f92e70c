/*
 * Timer task that, on its first onTimer call, creates a separate instance in a static field and
 * starts a daemon thread on it; later calls see the field set and do nothing. The thread opens a
 * connection, commits and closes it, then sleeps a minute, looping while stopped is false.
 */
package com.callebex.npserver.timer;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Category;

/** 
 * 类功能描述： 定时任务中创建后台线程循环执行工作的示例
 */
public class Timerthreaddemo extends TimerAdapter  implements Runnable
{
	Category logger = Category.getInstance(Timerthreaddemo.class); 
	static Timerthreaddemo instance;
	boolean stopped = false;

	public String getName()
	{
		return "定时任务创建线程demo";
	}

	public void onTimer()
	{
		if(instance==null){
			instance= new Timerthreaddemo();
			instance.startThread();
		}
	}
	
    private void startThread(){
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

	public String getType()
	{
		return "循环执行";
	}

	public long getSecond()
	{
	    return 60;
	}

	public void run() {
		logger.debug("线程开始");
		while(!this.stopped){ 
			commitWork();
			try{
				// An interrupt only prints a trace; the loop keeps going until stopped is set.
				Thread.sleep(60000);//sleep 需要try...catch
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
	}

	void commitWork() {
		logger.debug("开始工作");
		Connection conn = null;
		try {
			conn = getConnection();
			//TODO:执行事物
			conn.commit();
		} catch (Exception e) {
			logger.error("Error", e);
			// Null if getConnection failed.
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			logger.debug("结束工作");
		}
	}
}
