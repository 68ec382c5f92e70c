/*
 * Runs submitted Runnables on daemon WorkerB threads that all poll one shared queue of TaskObject
 * wrappers. execute queues the task and waits up to 10 ms for a worker to take it, which doTask
 * signals; if none did, it reserves a place in nowsize by compare-and-set and starts a new worker
 * unless maxsize is reached. A worker idle for 60 seconds calls shrink, which retires it only
 * while nowsize exceeds coresize. workermap and nowsize follow the live workers, and shutDown
 * makes them leave their loops.
 */
package com.callebex.np.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Category;

/**
 * 线程池：任务入队后若没有空闲 worker 及时取走，则按需新建 worker（不超过 maxsize）；
 * 
 * 空闲超过 60s 的 worker 在超出 coresize 时退出；
 */
public class NprunnablePoolB
{
	Category logger = Category.getInstance(NprunnablePool.class);

	boolean shutdown = false;

	protected ConcurrentHashMap<Integer, WorkerB> workermap = null;
	protected LinkedBlockingQueue<TaskObject> taskqueue = null;
	protected String poolname;
	protected int coresize = 0;
	protected int maxsize = 0;
	/**
	 * Changed only by compare-and-set: execute raises it while it is below maxsize, shrink lowers
	 * it while it is above coresize.
	 */
	protected AtomicInteger nowsize;// 当前启动size.
	/**
	 * Worker ids start at 0; they key workermap and end each thread name.
	 */
	protected AtomicInteger workeridmaker;
	
	public NprunnablePoolB(String poolname, int coresize)
	{
		// Same default as NprunnablePool: 1000 for a "32" or absent data model, 2000 otherwise.
		int defaultmax = 1000;
		String memh = System.getProperties().getProperty("sun.arch.data.model");
		if (memh == null)
			memh = "32";
		if (!memh.equals("32"))
			defaultmax = 2000;
		init(poolname, coresize, defaultmax);
	}

	public NprunnablePoolB(String poolname, int coresize, int maxsize)
	{
		init(poolname, coresize, maxsize);
	}

	void init(String poolname, int coresize, int maxsize)
	{
		workermap =new ConcurrentHashMap<Integer, NprunnablePoolB.WorkerB>();
		this.poolname = poolname;
		this.coresize = coresize;
		this.maxsize = maxsize;
		// The queue holds at most 2000 waiting tasks.
		taskqueue = new LinkedBlockingQueue<TaskObject>(2000);
		nowsize = new AtomicInteger(0);
		workeridmaker = new AtomicInteger(0);
	}

	/**
	 * 任务入队后等待 10ms，若没有 worker 取走任务，则在未达 maxsize 时新建一个 worker；
	 */
	public void execute(Runnable command)
	{
		if (shutdown)
			return;
		
		TaskObject o = new TaskObject(command);
		
		try
		{
			logger.debug("begin offer task to queue "+o);
			taskqueue.offer(o, 10, TimeUnit.SECONDS);
			
			//等待一个 worker 取得任务并开始执行时回调；
			try {
                // The wait needs the task's lock, which doTask also takes; if a worker took the
                // task before this lock, the signal is missed but alloced is already true, so the
                // check after the 10 ms wait still returns.
                o.lock.lock();
                o.allocCondition.await(10,TimeUnit.MILLISECONDS);  //ms
              
                if( o.isAlloced() ) {
                	logger.debug("task is alloced "+o);
                	return;
                }
            }finally {
                o.lock.unlock();
            }
     
			 
		} catch (InterruptedException e)
		{
			logger.error("Error commandqueue size="+taskqueue.size() , e);
		}
		
		// Reached when no worker took the task within 10 ms or the wait was interrupted; the task
		// stays queued either way.
		logger.info("task is not alloced ,must create new worker "+o);
		// Retry loop: with nowsize 5, two callers both read 5, one sets 6 and starts a worker, the
		// other fails, reads 6 and sets 7; at maxsize nothing is started and the task waits for a
		// busy worker.
		while (true)
		{
			int size = nowsize.get();
			if (size < maxsize)
			{
				int ssj = size + 1;
				if (nowsize.compareAndSet(size, ssj) == true)
				{
					int nowid = workeridmaker.getAndAdd(1);
					WorkerB worker = new WorkerB( nowid);
					workermap.put( nowid ,worker);
					worker.createThread();
					
					logger.info(this.poolname+" new size="+ssj);
					break;
				}
				continue;
			} else
			{
				logger.info("已达上限，nowsize="+ nowsize);
				break;
			}
		}

	}

	public void shutDown( )
	{
		// Workers see the flag only at their next loop check, after their current poll or task.
		shutdown = true;
	}

	/**
	 * run sets RUNNING, shrink sets FREEING and the end of run sets TERMINATED.
	 */
	enum WorkerBState
	{
		INITED, RUNNING, FREEING, 
		TERMINATED
	}

	
	/**
	 * Each task has its own lock and condition, so execute waits only for its own task to be
	 * taken.
	 */
	protected  class TaskObject
	{
		Runnable task;
	    boolean alloced = false;
	    
	    ReentrantLock lock =null;
	    Condition allocCondition =null;
	    public TaskObject(Runnable c)
	    {
	    	this.task = c;
	    	alloced = false;
	    	lock= new ReentrantLock();
	    	allocCondition = lock.newCondition();
	    }
	    public boolean isAlloced()
	    {
	    	return this.alloced;
	    }
	    public void doTask()
	    {
	    	logger.debug("begin sign alloc task ,"+this);
	    	lock.lock();
	    	try {
				// Signalling before running ends execute's wait when the task is taken, not when
				// it finishes.
				this.alloced = true;
				allocCondition.signalAll()  ;
			} finally {
				this.lock.unlock();
			}
	    	logger.debug("begin do task ,"+this);
	    	task.run();
	    }
	}
	protected class WorkerB implements Runnable
	{
		protected Thread currentthread = null;
		protected WorkerBState workstate = WorkerBState.INITED;
		protected int workerid = -1;

		public WorkerB( int workerid)
		{
			this.workerid = workerid;

		}
		

		public void createThread()
		{
			currentthread = new Thread(this);
			currentthread.setName(NprunnablePoolB.this.poolname+"-"+workerid);
			currentthread.setDaemon(true);
			logger.debug("poolname="+NprunnablePoolB.this.poolname+" created thread "+ currentthread.getName());
			status_run();
			currentthread.start();
			
		}
		  
		public void status_run( )
		{
			this.workstate = WorkerBState.RUNNING;
			
		}
		public void status_free( )
		{
			this.workstate = WorkerBState.FREEING;
			
		}
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("[workerB:").append(workerid).append(",workstate=" + workstate);
			if (currentthread != null)
			{
				sb.append(",thread =").append(currentthread.getName()).append(",thread state=")
						.append(currentthread.getState());
			} else
			{
				sb.append(",currentthread is null");
			}

			return sb.toString();
		}

		@Override
		public void run()
		{
			currentthread = Thread.currentThread();
			this.workstate = WorkerBState.RUNNING;
		 
			while ( !shutdown && !Thread.interrupted()  &&
					workstate != WorkerBState.FREEING 
					&& workstate != WorkerBState.TERMINATED)
			{
				 
				TaskObject e = null;

				try
				{
					
					// A null after 60 seconds means the worker was idle.
					e = taskqueue.poll(60, TimeUnit.SECONDS);
				} catch (InterruptedException ex)
				{
					logger.error("InterruptedException"  , ex);
					break;
				}
				if (e != null)
				{
					try
					{
						// A RuntimeException from a task is logged and the worker keeps polling.
						e.doTask();
					} catch (RuntimeException ex)
					{
						logger.error("task failed " + e, ex);
					}
				}
				else
				{
					  //超过60s没活，超出核心数则解散;
					  shrink();
				}
			} // end of while

			// Reached on shutdown, interrupt or FREEING alike.
			status_terminate();
		}

		public void status_terminate()
		{
			this.workstate = WorkerBState.TERMINATED;
			this.currentthread = null;
			logger.debug("poolname="+NprunnablePoolB.this.poolname+",terminate="+this);
		}
		
		/**
		 * With coresize 30 and nowsize 31, the first idle worker moves 31 to 30 and retires; the
		 * next idle one sees 30 and stays. A failed compare-and-set rereads and retries.
		 */
		void shrink()
		{
			int ssj = 0;
			while (true)
			{

				int size = nowsize.get();
				 
				if (size > coresize)
				{
					ssj = size - 1;
					if (nowsize.compareAndSet(size, ssj) == true)
					{
						status_free();
						workermap.remove( this.workerid);
						logger.debug("removed "+this+",nowsize="+ssj);
						break;
					}
				} else
				{
					break;
				}
			}

			
		}

	}

	/**
	 * Demo task that sleeps 150 ms between two log lines.
	 */
	static class PoolBSleepTask implements Runnable
	{
		Category logger = Category.getInstance(PoolBSleepTask.class);
		String taskName = "";

		public PoolBSleepTask(String name)
		{
			this.taskName = name;
		}

		@Override
		public void run()
		{
			logger.debug(taskName + ", start run");
			try
			{
				Thread.sleep(150);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			logger.debug(taskName + ", finished");
		}

	}

	/**
	 * Demo: a pool of core 30 and max 100 gets 2000 tasks 5 ms apart, sizes are printed for 15
	 * seconds, then 2000 more tasks arrive at once.
	 */
	public static void main(String[] args)
	{
		NprunnablePoolB pool = new NprunnablePoolB("nprunpoolb", 30,100);

		int taskcount = 2000;
		for (int i = 0; i < taskcount; i++)
		{
			pool.execute(new PoolBSleepTask("task_auto_" + i));
			try {
				Thread.sleep( 5);
			} catch (InterruptedException e) {
				 
				e.printStackTrace();
			}
		}

		
		for (int i = 0; i < 15; i++)
		{

			try
			{
				System.out.println("poolsize=" + pool.nowsize.get() + "," + pool.workermap.size());
				Thread.sleep(1000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		 
		pool.execute(new PoolBSleepTask("task_auto_100"));
 
		for (int i = 0; i < 2000; i++)
		{
			pool.execute(new PoolBSleepTask("againtask_" + i));
		}
		for ( ;;)
		{
			try
			{
				System.out.println("poolsize=" + pool.nowsize.get() + "," + pool.workermap.size());
				Thread.sleep(1000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		
	}

}
