/*
 * Runs submitted Runnables on reusable daemon threads whose WorkerA objects are borrowed from and
 * returned to Sync, a BorrowreturnPool subclass. execute puts the command on a shared bounded
 * queue, and dispatchTask borrows at most one worker: it either unparks a PACKED worker's thread
 * or starts a new thread for it. A worker polls one task, runs it, marks itself WAITPACK, enters
 * workerMap, signals the monitor and parks. The monitor thread scans workerMap every 3 seconds or
 * on signal, returns each worker whose thread is WAITING to the pool as PACKED, and dispatches
 * again. taskQueue and workerMap are outer fields assigned in Sync's constructor.
 */
package com.callebex.np.util;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Category;

/**
 * 基于借还池的线程池；
 * 
 * WorkerA 执行完任务后挂起，由监控线程归还到池中，有新任务时再唤醒复用；
 */
public class NprunnablePool {
    Category logger = Category.getInstance(NprunnablePool.class);
  

    Sync sync = null;
    
    /**
     * Set by shutDown; afterwards execute drops commands without queuing them.
     */
    boolean shutdown = false;
    
    public NprunnablePool( String poolname,int coresize )
    {
    	// The default maximum is 1000 workers when sun.arch.data.model is "32" or absent, and 2000
    	// for any other reported value such as "64".
    	int defaultmax = 1000;
    	String memh = System. getProperties().getProperty("sun.arch.data.model");
    	if( memh == null )  	memh ="32";
    	if( !memh.equals("32"))
    		defaultmax = 2000;
    	
    	sync = new Sync( poolname,  coresize,
                defaultmax, 10000, 10000);
    	// A failure in naming or create is only logged, so the object is still built and its
    	// shutdown callback still registered.
    	try {
    		sync.setPoolname( poolname);
			sync.create();
		} catch (Exception e) {
			logger.error("Error",e);
		}
    	registerShutdown();
    }
    public NprunnablePool( String poolname,int coresize ,int maxsize)
    {
    	sync = new Sync( poolname,  coresize,
    			maxsize, 10000, 10000);
    	try {
    		sync.setPoolname( poolname);
    		sync.create();
    	} catch (Exception e) {
    		logger.error("Error",e);
    	}
    	registerShutdown();
    }
    void registerShutdown() {
    	    DefaultNPParam.servershutdowncalls.add( ()-> shutDown());
    }
   
    /**
     * Exceptions from exec, such as an interrupt while waiting for queue space, are logged and not
     * passed to the caller.
     */
    public void execute(Runnable command) {
    	if( shutdown )
    		return;
        try {
			sync.exec( command);
		} catch (Exception e) {
			logger.error("error",e);
		}
    }
    public void shutDown( )
    {
    	// The flag is set first so execute stops accepting commands before the pool itself is shut
    	// down.
    	this.shutdown = true;
    	sync.shutDown();
    }
    
    
    /**
     * Shared queue: exec adds and each WorkerA polls; Sync's constructor gives it room for 20000
     * commands.
     */
    LinkedBlockingQueue<Runnable> taskQueue = null;
    /**
     * Holds, by workerid, workers that finished a round and wait for the monitor; a worker adds
     * itself before parking and removes itself on resuming, and the monitor removes it after
     * returning it to the pool.
     */
    ConcurrentHashMap<Integer, WorkerA > workerMap = null;  //packed
    
    protected class Sync extends BorrowreturnPool<WorkerA>{
         
        /**
         * Numbers created threads from 1, so the third thread of pool "mypool" is named mypool-3.
         */
        AtomicInteger threadCounter =  new AtomicInteger();
        Category logger = Category.getInstance(NprunnablePool.class);
       
    	Monitorthread monitor  =null;
    	/**
    	 * The lock and condition exist only so a worker can wake the monitor before its 3-second
    	 * wait ends.
    	 */
    	ReentrantLock lock = null;
        Condition monitorCondition =null;
    	
    	public Sync( String poolname,int coresize ,int maxsize, int borrowtimeoutms,int freetimeoutms)
    	{
    		super( coresize ,maxsize, borrowtimeoutms,freetimeoutms);
    		this.poolName = poolname;
    		taskQueue = new LinkedBlockingQueue<Runnable>(20000);  
    		workerMap = new ConcurrentHashMap<Integer, WorkerA>();
    		
    		lock = new ReentrantLock();
            monitorCondition = lock.newCondition();
    		monitor = new Monitorthread(); 
    		monitor.start();
    	}
       /**
        * A signal sent while the monitor is scanning instead of waiting has no effect, but the
        * next pass, at most 3 seconds later, still finds the worker.
        */
       public void signMonitor()
       {  
       	    lock.lock();
       	  try {
      	        monitorCondition.signal();  //唤醒等待锁的一个线程
            } finally {
                lock.unlock();
            }
       }
		@Override
		protected WorkerA makeObj() throws Exception {
		    return new WorkerA(getPoolname());
		}
		
	
	
		@Override
		protected void freeObj(WorkerA o) {
			 // Marking FREED and unparking lets the worker's run loop see FREED and end; with no
			 // thread attached there is nothing to wake.
			 o.workstate = WorkState.FREED;
			 if( o.currentthread !=null )
			   LockSupport.unpark(o.currentthread);
		}

		@Override
		protected void checkValid(WorkerA o) { 
		}

		
    	/**
    	 * The command is queued before dispatching so the worker that gets started or resumed
    	 * finds it when it polls.
    	 */
    	public void exec( Runnable command ) throws Exception 
    	{  
    			taskQueue.offer(command, 10, TimeUnit.SECONDS);
    		 
    			dispatchTask();
    	}
    	/**
    	 * If no worker is borrowed, the command stays queued until the monitor returns a worker
    	 * and calls this again.
    	 */
    	private void dispatchTask() throws Exception {
        	 
          
        	  if( taskQueue.size() ==0) //task都分配完了
        		 return ;
            
              WorkerA runer = super.tryBorrow();
              if( runer != null )
              {    super.incBorrowedsize();
            	   
        			  // A PACKED worker still has a parked thread, so it is set WORKING and
        			  // resumed; any other worker gets a new daemon thread.
        			  if( runer.workstate == WorkState.PACKED)
            		  {  
            			  runer.workstate = WorkState.WORKING;
            			  LockSupport.unpark(runer.currentthread);
            			  return ;
            		  }
            		  else{
			              Thread t = createThread( runer );
			              t.start();
			              return;
            		  }
        		    
        	   }
        	   taskQueue.size();
        	   
        }
     
    	
    	
        Thread createThread( Runnable runnable) {
            Thread t = new Thread( runnable);
            t.setName( getPoolname() + "-" +  threadCounter.incrementAndGet());
            t.setDaemon( true);
            return t; 
        }
        
        
        protected class Monitorthread extends Thread
		{ 
        	Thread monitoredThread;
        	         Monitorthread(  )
			{  
				this.setDaemon(true);
				this.setName( getPoolname() +"-monitor" );
				// monitoredThread is null until run starts, so a shutdown before then interrupts
				// nothing.
				DefaultNPParam.servershutdowncalls.add( ()->  { 
					if( monitoredThread != null )
					      monitoredThread.interrupt();
				});
			}
			@Override
			public void run() {
				  monitoredThread = Thread.currentThread();
				 
				sleep:while (!Thread.interrupted()) { 
						Iterator<WorkerA> itr = workerMap.values().iterator();
						while (itr.hasNext()) {
							WorkerA worker = itr.next();
							Object obj= null;
							Thread wt = worker.currentthread;
							// LockSupport.park leaves a thread WAITING, which marks a worker done
							// with its round; one that entered workerMap but has not yet parked is
							// still RUNNABLE and waits for the next pass.
							if (wt != null && wt.getState() == Thread.State.WAITING) {
								worker.workstate = WorkState.PACKED; 
							 
								// Returning the worker before dispatching lets the same pass hand
								// it a queued command.
								returnObj(worker);
								workerMap.remove(worker.workerid);
							 
								try {
									dispatchTask();
								} catch (Exception e) {
									logger.error("Error",e);
								}
							}
						 }
						
					
					// Waits up to 3 seconds or until signMonitor; an interrupt from the shutdown
					// callback ends the monitor.
					try{
						lock.lock(); 
						monitorCondition.await( 3, TimeUnit.SECONDS);
						 
					} catch (InterruptedException  e) {
						break sleep;
					}finally {
						lock.unlock(); 
					}
				}
				//end thread
			}
			
			
	 	}
    	
    }
    
    
     
    /**
     * A worker goes from INITED to WORKING, to WAITPACK after each round, to PACKED once returned,
     * back to WORKING when dispatched, and to FREED when the pool frees it.
     */
    enum WorkState
    {  INITED,// 已初始化，未开始运行
       WORKING,  //运行中，取任务并执行
       WAITPACK,  //任务执行完，等待监控线程回收
       PACKED,  //已归还到池中，线程挂起
       FREED //已释放，线程退出
    	;
    }

    AtomicInteger workerIdMaker = new AtomicInteger(0);
    
    protected class WorkerA implements  Runnable
    { 
   	protected String poolname;
    	protected Thread currentthread =null;
    	protected WorkState workstate = WorkState.INITED;  
    	protected int workerid = -1;
        protected Runnable shutdownrunner=  null;
    	/**
    	 * Each worker registers its own interrupt callback for server shutdown and removes it
    	 * again when its run ends.
    	 */
    	public WorkerA( String poolname )
    	{   workerid = workerIdMaker.getAndAdd(1);
    		this.poolname = poolname;
    		shutdownrunner=  ()->{
    			  if( currentthread !=null )
    				currentthread.interrupt();
    		};
    			      DefaultNPParam.servershutdowncalls.add( shutdownrunner);
    	}
    	@Override
    	public String toString( )
    	{
    		StringBuffer sb = new StringBuffer();
    		sb.append("[worker:").append(workerid).append(",workstate="+workstate);
    		if( currentthread != null )
    		{
    			sb.append(",thread =").append( currentthread.getName()).append( ",thread state=").append( currentthread.getState());
    		}else {
    			sb.append(",currentthread is null");
    		}
    		
    		return sb.toString();
    	}
    	
    	/**
    	 * Each wake-up runs at most one task; the worker then parks until dispatched again, freed
    	 * or interrupted.
    	 */
    	@Override
		public void run() { 
        	      currentthread = Thread.currentThread();
        	      workstate   = WorkState.WORKING;
        	   
        		try {
					while (!Thread.interrupted() && workstate != WorkState.FREED 
							&& currentthread.getState() != Thread.State.TERMINATED) {
						// When park returns with the state not WORKING, as after a spurious
						// wakeup, the worker takes itself back to WORKING and out of workerMap,
						// then loops to poll.
						if( workstate      !=WorkState.WORKING )
						{
							workstate = WorkState.WORKING;
							workerMap.remove(workerid);
							continue;
						}
						 
						try {
							
							Runnable e = null;

							// Leaving workerMap first means a task blocked in an untimed wait,
							// which also shows WAITING, is not mistaken for a parked worker.
							workerMap.remove(workerid);
							// After 10 seconds without a command e is null, and the worker still
							// goes through WAITPACK and parks.
							e =  taskQueue.poll(10, TimeUnit.SECONDS);
							
							if( e != null )
							{
							  try {
								  // Throwable is caught so a failing task does not end the worker
								  // thread.
								  e.run();
							  } catch (Throwable t) {
								  logger.error("Error",t);
							  }
							}
							
							// State and map entry are set before signalling so the monitor can see
							// them; if the unpark arrives before park, park returns at once
							// through its permit.
							workstate = WorkState.WAITPACK;
							workerMap.put(workerid, this);
							sync.signMonitor();
							LockSupport.park();
 
						} catch (InterruptedException ex) {
							break;
						} 
					}
					// end of 线程任务 正常退出
				} finally {
					// With currentthread cleared, freeObj and the shutdown callback find no thread
					// to act on.
					currentthread = null;
					if( shutdownrunner !=null )
				      DefaultNPParam.servershutdowncalls.remove( shutdownrunner);
				}
		}
    	
        
    }
    

    static class PoolSleepTask implements Runnable
	{
		Category logger = Category.getInstance(PoolSleepTask.class);
		String taskName = "";
		public PoolSleepTask( String name)
		{
			this.taskName = name;
		}
		@Override
		public void run() {
			logger.debug(taskName + ", start run");
			try {
				Thread.sleep( 1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
			logger.debug(taskName + ", finished");
		}

	}
    
    /**
     * Demo: a pool of core 2 and max 30 gets 103 tasks, then the borrowed count is printed each
     * second.
     */
    public static void main(String[] args) {
    	NprunnablePool pool = new NprunnablePool("mypool",  2,
                30);
    	 
    	
    	pool.execute(new PoolSleepTask("task1"));
    	
    	
    	 try {
			Thread.sleep( 10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	pool.execute(new PoolSleepTask("task2"));
    	pool.execute(new PoolSleepTask("task3"));
    	int coraysize = 100;
    	
    	for( int i =0;i<coraysize;i++)
    		pool.execute(new PoolSleepTask( "task_auto_" + i ));
    	 
    	
    	for( int i =0;i<15;i++)
    	{try {
			Thread.sleep( 1000);
			System.out.println("borrowedsize="+pool.sync.getBorrowedsize());;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	}
    	
    	pool.execute(new PoolSleepTask("task_auto_"+coraysize));
    			 
    	
    	 
    	for( ;;)
    	{try {
			Thread.sleep( 1000);
			System.out.println("borrowedsize="+pool.sync.getBorrowedsize());;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	}
	}
	 
}
