/*
 * Runs a Runnable on a background daemon thread so that it never overlaps with itself, however
 * often it is requested. requestExecAsync adds a timestamped request to the shared pending list
 * and starts the worker on first use. The worker takes the newest request, runs the task once, and
 * then drops every request no newer than that one, so a burst of requests collapses into a single
 * run. After each run it notifies finishSignObj waiters and calls the callback. shutDown clears
 * the list and stops the worker.
 */
package com.callebex.npclient.util;

import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 一种 可重复执行任务，并且不造成并发
 * 可重复调度的任务
 * 执行中的调度，依然可以再调度
 *
 */
public class RepeatexecTask {

	Category logger = Category.getInstance(RepeatexecTask.class);
	
	Runnable task;
	/** 任务完成时通知的对象 */
	Object finishSignObj;   
	RepeatexecCallback callback; 
	/**
	 * Every shown change to this list happens while holding its own monitor; the worker waits on
	 * it and requestExecAsync notifies it.
	 */
	Vector<TimedRequest> pending = new Vector<TimedRequest>();
	/**
	 * Created on the first request, under the pending lock, so two concurrent first requests start
	 * only one thread.
	 */
	RunnerThread worker=null;
	
	/**
	 * 构造
	 * @param task 调度的任务
	 */
	public RepeatexecTask(Runnable task) {
		super();
		this.task = task;
	}
	
	/***
	 * 构造
	 * @param task 调度的任务
	 * @param finishsignobj 完成signal obj
	 */
	public RepeatexecTask(Runnable task,Object finishsignobj) {
		super();
		this.task = task;
		this.finishSignObj = finishsignobj;
	}
	
	/***
	 * 构造
	 * @param task 调度的任务
	 * @param callback 完成 callback对象
	 */
	public RepeatexecTask(Runnable task,RepeatexecCallback callback) {
		super();
		this.task = task;
		this.callback = callback;
	}	
	
	/***
	 * 异步调度请求
	 */
	public void requestExecAsync(){
        TimedRequest timedrequest = new TimedRequest();
        // The timestamp lets the worker later drop every request made at or before the one it
        // served.
        timedrequest.timeMillis = System.currentTimeMillis();
        synchronized (pending) {
            pending.add(timedrequest);
            if (worker == null) {
                worker = new RunnerThread();
                worker.start();
            }
            // Wakes a worker blocked in its 100 ms wait so it does not have to wait for the
            // timeout.
            pending.notifyAll();
        }	   
	}
	
    class TimedRequest {
        long timeMillis;
    }
    
    class RunnerThread extends Thread {
        Thread thread;

        boolean stopRequested = false;

        public RunnerThread() {
            super();
            // A daemon worker does not keep the JVM running once the other threads have ended.
            setDaemon(true);
        }

        public void run() {
            thread = Thread.currentThread();            
            TimedRequest req = null;            
            while (!stopRequested) {
                req = null;
                synchronized (pending) {
                    // The timed wait repeats in a loop, so the worker keeps polling while the list
                    // is empty; an interrupt ends the thread.
                    while (pending.size() == 0) {
                        try {
                            pending.wait(100);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // Takes the newest request but leaves it in the list until after the run, so
                    // isAllfinished stays false while it runs.
                    req = pending.lastElement();                    
                }
                
                if (req != null) {
                    // Runs outside the lock, so requests that arrive during the run are queued
                    // instead of blocked.
                    task.run();
                    // 清理不晚于当前请求的请求
                    synchronized (pending) {
                    	for (int i = 0; i < pending.size(); ++i) {
							TimedRequest req2 = pending.elementAt(i);
							// Requests made during the run have later timestamps and survive,
							// which causes one more run. If the worker served the request made at
							// 600 ms, requests from 0, 300 and 600 ms are removed, while one made
							// at 1200 ms stays.
							if(req2.timeMillis <= req.timeMillis){
								// Stepping i back makes up for the shift after a removal, so the
								// next element is not skipped.
								pending.remove(i--);
							}
						}
					}
                    if(finishSignObj!=null){
                        // notifyAll needs finishSignObj's monitor, hence this block; a waiter like
                        // main's then rechecks isAllfinished.
                        synchronized(finishSignObj){
                        	logger.debug("worker begin sign");
        	        		finishSignObj.notifyAll();
        	        		logger.debug("worker end sign");
                        }
                    }
                    // Called after every run, not only when the list becomes empty.
                    if(callback != null){
                    	callback.finished();
                    }
                }
            }
        }

        public void requestStop() {
            // The flag ends the loop after the current pass; the interrupt also breaks a wait in
            // progress and reaches the task if it is running.
            stopRequested = true;
            thread.interrupt();
        }
    }

	/***
	 * 当前执行任务是否全部完成
	 * @return
	 */
    public boolean isAllfinished(){
        // True once the list is empty; a request being served stays listed until its run ends.
        return pending.size()!=0?false:true;
    }
    
    /***
     * 终止
     *
     */
    public void shutDown(){
    	synchronized (pending) {
    		// Queued requests are thrown away without being run.
    		pending.clear();
            if(worker != null){
            	worker.requestStop();            	
            }
		}
    }
 
    static class SampleTask implements Runnable{
		/**
		 * Demo task that takes about a second, so several requests arrive while it is running.
		 */
		public void run() {
			Category c = Category.getInstance("testtask");
			c.info("begin exec save task");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			c.info("finish exec save task");
		}   	
    }
    
	public Runnable getTask() {
		return task;
	}

	public void setTask(Runnable task) {
		this.task = task;
	}

	public Object getFinishsignobj() {
		return finishSignObj;
	}

	public void setFinishsignobj(Object finishsignobj) {
		this.finishSignObj = finishsignobj;
	}

	public RepeatexecCallback getCallback() {
		return callback;
	}

	public void setCallback(RepeatexecCallback callback) {
		this.callback = callback;
	}

	public static void main(String[] args) {
		Category c = Category.getInstance("main");
		SampleTask task = new SampleTask();
		Object finishSig = new Object();
		RepeatexecTask rep = new RepeatexecTask(task,finishSig);
		
		// Requests come at about 0, 300, 600, 900 and 3900 ms. The first run serves the first
		// request, the three that arrive during it collapse into one second run, and the last
		// request gets its own run.
		rep.requestExecAsync();
		
		
		try {
			Thread.sleep(300);
			rep.requestExecAsync();
			
			Thread.sleep(300);
			rep.requestExecAsync();
	
			Thread.sleep(300);
			rep.requestExecAsync();
			
			Thread.sleep(3000);
			rep.requestExecAsync();
	        
	        //等待全部完成
	        synchronized (finishSig) {
				// The condition is rechecked after every wake-up, because a notify follows each
				// run and not only the last one.
				while(!rep.isAllfinished()){
					c.debug("begin wait ");
					finishSig.wait();
					c.debug("end wait ");
				}
			}		

	        System.out.println("全部完成，退出");
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			rep.shutDown();			
		}
	}

}
