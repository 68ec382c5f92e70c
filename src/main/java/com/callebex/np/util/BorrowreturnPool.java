/*
 * Generic object pool whose subclasses supply makeObj, freeObj and checkValid. Idle objects sit in
 * a linked queue behind a sentinel head: returnObj appends by CAS on tail, and tryBorrow takes the
 * node after head by CAS on head, so that node becomes the new sentinel. When the queue is empty
 * and fewer than maxSize objects exist, tryBorrow reserves a count slot and makes a new object.
 * Otherwise borrow appends a ThreadNode to the waiter list and parks; returnObj and the daemon
 * WakeupThread wake the head waiter one at a time, and the daemon also frees idle objects beyond
 * coreSize. create must run before borrow, shutDown frees queued objects and interrupts waiters,
 * and every CAS goes through Unsafe field offsets found when the class loads.
 */
package com.callebex.np.util;

import java.lang.reflect.Field;
import java.util.concurrent.locks.LockSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sun.misc.Unsafe;

/**
 * Lock-free pool. Both lists start with a sentinel head. An object node's "nextState == 1" means
 * its next node is linked and holds an object. A waiter node's "waitStatus == -1" means the thread in its
 * next node is parked. Counters borrowedSize and poolCreatedSize change only by CAS.
 */
public abstract class BorrowreturnPool<E> {
	protected Log logger = LogFactory.getLog(BorrowreturnPool.class);

	//最小缓存数
	int coreSize = 1;
	//最大对象数
	int maxSize = 10;
	// 以下字段 borrowedSize、poolCreatedSize、head、tail、threadHead、threadTail 由静态初始化块按名称反射查找偏移地址，改名时须同时改那里的字段名字符串
	//被借出的对象数量
	volatile int borrowedSize = 0;
	//缓存池中生成的对象总数
	volatile int poolCreatedSize = 0;
	//最大空闲时间。如果对象空闲时间大于freetimeoutms，并且缓存池中的对象
	//数量大于coresize,则将空闲对象释放掉。
	volatile long  freeTimeoutMs = 10000;
	// 尝试借对象的最大等待超时时间。如果借对象等待时间超过，则抛出异常
	volatile  long borrowTimeoutMs = 10000;
	//最后一次生成对象的时间戳
	volatile long lastActiveTime = 0;
	// 对象链表头节点
	volatile BorrowableObject head = null;
	// 对象链表尾节点
	volatile BorrowableObject tail = null;
	// 等待对象的线程链表头节点
	volatile ThreadNode threadHead ;
	// 等待对象的线程链表尾节点
	volatile ThreadNode threadTail ;
	
	// 连接池名。
	volatile String poolName = "defaultpoolname";

	// 已创建连接池。
	volatile  boolean poolCreated = false;
	// 连接池已经被关闭。
	volatile  boolean closed = false;
	//由守护线程唤醒阻塞在borrow的线程
	
	WakeupThread wakeupThread=null;

	private static final Unsafe unsafe = getUnsafe();
	// head(对象链表头)域的内存偏移地址
	static long headOffset;
	// tail(对象链表尾)域的内存偏移地址
	static long tailOffset;
	// threadHead(线程链表头)域的内存偏移地址
	static long threadHeadOffset;
	// threadTail(线程链表尾)域的内存偏移地址
	static long threadTailOffset;
	// ThreadNode.waitStatus(等待状态)域的内存偏移地址
	static long nodeStateOffset;
	// borrowedSize(借出数量)域的内存偏移地址
	static long borrowedSizeOffset;
	// poolCreatedSize(生成对象总数)域的内存偏移地址
	static long poolCreatedSizeOffset;
	
    /**
     * Reads the private static theUnsafe field by reflection; on failure it logs and returns null,
     * and the static block's offset lookups then throw and are caught there.
     */
    private static Unsafe getUnsafe()  {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            return  (Unsafe)f.get(Unsafe.class);
        }catch(Exception e){
        	LogFactory.getLog(BorrowreturnPool.class).error("Error",e);;
        }
        return null;
    }

	
	public BorrowreturnPool() {
		// Defaults are coreSize 1, maxSize 10 and 10000 ms for both the borrow wait and the idle
		// timeout.
		this(1,10,10000,10000);
	}
	public BorrowreturnPool(int coresize, int maxsize,int borrowtimeoutms,int freetimeoutms)
	{
		super();
		this.coreSize=coresize;
		this.maxSize=maxsize;
		this.borrowTimeoutMs = borrowtimeoutms;
		this.freeTimeoutMs=freetimeoutms;		
	}
	/**
	 * Builds a sentinel head followed by one made object, so poolCreatedSize starts at 1. poolCreated is set
	 * last, so borrow refuses until both lists exist.
	 */
	public void create() throws Exception {
		E e = null;
		// makeObj runs first, so if it throws, create fails before the daemon starts and
		// poolCreated stays false.
		e = makeObj();

        // The daemon starts before poolCreated is set; its first loop sleeps 10 s at a time until
        // it sees poolCreated true.
        wakeupThread=new WakeupThread();
        wakeupThread.start();
 		
		lastActiveTime = System.currentTimeMillis();
		// Both waiter pointers share one empty sentinel, so the first waiter links in behind it.
		this.threadHead=this.threadTail=new ThreadNode();
		this.head=new BorrowableObject();
		BorrowableObject bo=new BorrowableObject();
		bo.e = e;
		bo.prev=this.head;
		this.head.next = bo;
		this.head.nextState = 1;
		this.tail=bo;
		this.poolCreatedSize = 1;
		
		this.poolCreated = true;
		
	}

	/**
	 * 业务代码调用借对象。如果对象池为空，则阻塞直到有空闲对象，或者连接池已经关闭(shutdown)，
	 * 或者等待对象超时
	 * @return
	 * @throws Exception
	 */
	public  E borrow() throws Exception {
		if(!this.poolCreated) {
			throw new Exception("未生成。先调用create()生成连接池" + this.poolName);
		}
		if(this.closed) {
			throw new Exception("连接池关闭"+ poolName);
		}
		// Elapsed time uses nanoTime; borrowTimeoutMs is a long, so 10000 ms becomes
		// 10,000,000,000 ns without int overflow.
		long startTime=System.nanoTime();
		while(true) {
			// Null means nothing was queued and no object could be made, either because
			// poolCreatedSize reached maxSize or because make or check failed.
			E r=this.tryBorrow();
			if(r!=null) {
				// borrowedSize rises only after an object is in hand.
				incBorrowedsize();
				return r;
			}
			long elaspedTimeNanos= System.nanoTime()- startTime;
			if(elaspedTimeNanos>=this.borrowTimeoutMs* 1000*1000){
				throw new Exception("连接池获取超时:" + this.borrowTimeoutMs+"毫秒," + poolName);
			}
			// The interrupt check comes after the retry, so an interrupted thread still gets one
			// more tryBorrow; Thread.interrupted also clears the flag.
			if(Thread.interrupted()) {
				throw new InterruptedException("连接池获取被中断," + poolName);
			}
			// Each round appends a fresh node; parkWaiter returns on unpark, on interrupt or after
			// borrowTimeoutMs, and the loop then retries from tryBorrow.
			ThreadNode node=new ThreadNode(Thread.currentThread());
			enqueueWaiter(node);	
			parkWaiter(node);
		}
	}
	/**
	 * 返回已借的对象
	 * @param e
	 */
	public void returnObj(E e) {
		if(!this.poolCreated) {
			logger.error("returnObj(E e) 未生成。先调用create()生成连接池" + this.poolName);
		}
		// After shutDown the object is not queued; only borrowedSize is lowered.
		if(this.closed) {
			decBorrowedsize();			
			return ;
		}

		try {
			BorrowableObject bo=new BorrowableObject();
			bo.e=e;
			BorrowableObject t=null;			
			// Swinging tail first reserves the append position; t.next is then set before
			// t.nextState, so a reader that sees nextState 1 finds next already linked. Until both
			// are written, tryBorrow treats t as the end of the queue.
			while((t=this.tail)!=null) {
				bo.prev=t;
				if(this.casTail(t, bo)) {
					break;
				}
			}
			// A null tail means shutDown has already cleared the list.
			if(t==null){
				//连接池已关闭
				return;
			}
			t.next=bo;
			t.nextState=1;
			try{
			    this.verifyNode(t);
			}
			catch(Exception ex)
			{
				logger.error("Error",ex);
			}
		}
		finally {
			// The finally keeps borrowedSize in step even if the append throws.
			decBorrowedsize();
		}
		if(this.closed) {
			return;
		}
		try{
		   // Wakes at most one waiter per returned object.
		   wakeHeadThread();
		}
		catch(Exception ex)
		{
			logger.error("Error",ex);
		}
		if(this.wakeupThread!=null&&this.wakeupThread.isAlive()==false){
			LockSupport.unpark(wakeupThread);
		}
	}
	/**
	 * Waking is pointless when the object list is empty (head equals tail) and poolCreatedSize has reached
	 * maxSize, because the woken thread could neither take nor create an object.
	 */
	private boolean hasWaitersToWake() {
		if(this.threadHead==null||this.threadHead.waitStatus==0)
			return false;
		if(this.poolCreatedSize >= this.maxSize && this.head==this.tail){
			return false;
		}
		return true;
	}
	/**
	 * 返回一个新对象。由子类实现该接口
	 * @return
	 * @throws Exception
	 */
	protected abstract E makeObj() throws Exception;

	protected abstract void freeObj(E e);
	/**
	 * 检查对象是否有效
	 * @param e
	 */
	protected abstract void checkValid(E e) throws Exception;

	/**
	 * Waiter list node; waitStatus is 0 while no thread waits behind it, -1 once the next node's
	 * thread is about to park, and 2 after wakeHeadThread has woken that thread.
	 */
	static class ThreadNode{
		// 等待状态。字段名 waitStatus 由静态初始化块按名称反射查找，改名时须同时改那里的字段名字符串
		volatile int waitStatus=0;
		volatile Thread thread ;
		volatile ThreadNode prev;
		volatile ThreadNode next;
		public ThreadNode()
		{
			waitStatus=0;
		}
		/**
		 * Only waiter nodes carry a thread; the sentinel made by create has none.
		 */
		public ThreadNode(Thread t) {
			this.thread = t;
			this.waitStatus=0;
		}
		
		public String toString() {
			StringBuffer sb=new StringBuffer();
			sb.append("threadnode waitstatus=").append("nextstate="+this.waitStatus);
			if(this.thread==null) {
				sb.append(" thread is null");				
			}
			else {
				sb.append(" thread="+this.thread.getName());
			}
			if(this.next==null) {
				sb.append(",next is null");	
			}
			else {		
				sb.append(",next thread is "+this.next.thread);				
			}
			return sb.toString();
		}
	}	

	/**
	 * Object queue node; e holds the pooled object, and the node at head is a sentinel whose own e
	 * is not handed out.
	 */
	static class BorrowableObject {
		volatile Object e;
		volatile int nextState = 0;
		volatile BorrowableObject prev;
		volatile BorrowableObject next;
		public String toString() {
			if(this.next==null) {
				return "BorrowableObject,nextstate="+this.nextState+"  next is null";
			}
			return "BorrowableObject,nextstate="+this.nextState+", next e="+ next.e;
		}
	}
	/**
	 * 借出对象的数量
	 * @return
	 */
	public int getBorrowedsize() {
		return borrowedSize;
	}
	/**
	 * 将线程节点放到队列尾
	 * @param node
	 */
	private void enqueueWaiter(ThreadNode node) {
		// The tail is swapped first and the old tail's next linked afterwards, so for a moment a
		// node is tail but not yet reachable from its predecessor; wakeHeadThread seeing that gap
		// returns -1.
		ThreadNode tail=null;
		do {
			tail=this.threadTail;
			node.prev=tail;
		}
		while(this.casThreadTail(tail, node)==false);
		tail.next=node;
	}
	/**
	 * Marks the predecessor with -1 so wakeHeadThread knows a thread sits behind it. The loop
	 * retries because the CAS needs the current value of waitStatus.
	 */
	void parkWaiter(ThreadNode node) {
		// The CAS needs the current value as its expected value, so it is read again after each
		// failed attempt.
		int nextState=node.prev.waitStatus;
		while(true) {
			if(this.casNodeState(node.prev, nextState, -1)) {
				break;
			}
			nextState=node.prev.waitStatus;
		}
		// Park is bounded by borrowTimeoutMs, so a missed wake still ends in a retry and, past the
		// limit, the timeout exception.
		LockSupport.parkNanos(this,this.borrowTimeoutMs * 1000*1000);
	}
	/**
	 * Returns 0 when nothing waits or a thread was woken, and -1 when the head's successor is not
	 * linked yet. The successor becomes the new threadHead sentinel, keeping the rule that a
	 * waiting thread sits in the node after head.
	 */
	int wakeHeadThread() throws Exception {
		if(this.threadHead.waitStatus==0)
		{
			return 0;
		}
		//一次只唤醒一个链表头指向的线程
		ThreadNode head=null;
		ThreadNode headnext=null;
		while(true) {
			head=this.threadHead;
			headnext=head.next;
			if(headnext==null) {
				logger.error("wakeThreadHead thead.next is null");
				return -1;
			}
			boolean r=this.casThreadHead(head, headnext);
			if(r) {
				break;
			}
		}
		// The thread is read before the node is cleared below, since thread is set to null there.
		Thread t=headnext.thread;
	
		//断链
		{
			headnext.prev=null;
			headnext.thread=null;
			head.next=null;
			head.thread=null;
			while(true) {
				// The old head's status goes from -1 to 2; the loop spins until that CAS succeeds.
				if(this.casNodeState(head, -1, 2)) {
					break;
				}
			}
		}
		// An unpark delivered before the thread parks is kept as a permit, so its later parkNanos
		// returns at once.
		LockSupport.unpark(t);
		return 0;
	}
	public int getMaxsize() {
		return maxSize;
	}
	public int getCoresize() {
		return coreSize;
	}
	public int getNumIdle() {
		// Idle count is created minus borrowed; 5 created with 3 borrowed gives 2.
		return this.poolCreatedSize-this.borrowedSize;
	}
	public void setCoresize(int coresize) {
		this.coreSize = coresize;
	}
	public void setMaxsize(int maxsize) {
		this.maxSize = maxsize;
	}
	public long getFreetimeoutms() {
		return freeTimeoutMs;
	}
	public void setFreetimeoutms(int freetimeoutms) {
		this.freeTimeoutMs = freetimeoutms;
	}
	/**
	 * CAS retry loop: reread and retry until no other thread changed the count in between.
	 */
	protected void decBorrowedsize() {
		while(true) {
			int oldv=borrowedSize;
			if(casBorrowedSize(oldv,oldv-1)){
				break;
			}
		}
	}
	protected void incBorrowedsize() {
		while(true) {
			int oldv=borrowedSize;
			if(casBorrowedSize(oldv,oldv+1)){
				break;
			}
		}
	}
	public String getPoolname() {
		return poolName;
	}

	/**
	 * Hook called by the daemon every 10 s until the pool is created; empty here.
	 */
	protected void recreate() {
	
	}

	public void setPoolname(String poolname) {
		this.poolName = poolname;
	}
	
	static{
		// A failed lookup leaves its offset and every later one at 0.
		long o0=0l,o1=0l,o2=0l,o3=0l,o4=0l,o5=0l,o6=0l;
		// Each lookup is by field name, so renaming one of these fields makes getDeclaredField
		// throw and leaves that offset and the later ones at 0.
		try{
			o0 = unsafe.objectFieldOffset(BorrowreturnPool.class.getDeclaredField("head"));
			o1= unsafe.objectFieldOffset(BorrowreturnPool.class.getDeclaredField("tail"));
			o2 = unsafe.objectFieldOffset(BorrowreturnPool.class.getDeclaredField("threadHead"));
			o3= unsafe.objectFieldOffset(BorrowreturnPool.class.getDeclaredField("threadTail"));
			o4= unsafe.objectFieldOffset(ThreadNode.class.getDeclaredField("waitStatus"));
			o5 = unsafe.objectFieldOffset(BorrowreturnPool.class.getDeclaredField("borrowedSize"));
			o6= unsafe.objectFieldOffset(BorrowreturnPool.class.getDeclaredField("poolCreatedSize"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		headOffset=o0;
		tailOffset=o1;
		threadHeadOffset=o2;
		threadTailOffset=o3;
		nodeStateOffset=o4;
		borrowedSizeOffset=o5;
		poolCreatedSizeOffset=o6;

	}

	boolean casBorrowedSize(int expect, int update) {
		return unsafe.compareAndSwapInt(this, borrowedSizeOffset, expect, update);
	}
	boolean casPoolCreatedSize(int expect, int update) {
		return unsafe.compareAndSwapInt(this, poolCreatedSizeOffset, expect, update);
	}

	boolean casThreadHead(ThreadNode expect, ThreadNode update) {
		return unsafe.compareAndSwapObject(this, threadHeadOffset, expect, update);
	}

	boolean casThreadTail(ThreadNode expect, ThreadNode update) {
		return unsafe.compareAndSwapObject(this, threadTailOffset, expect, update);
	}
	boolean casHead(BorrowableObject expect, BorrowableObject update) {
		return unsafe.compareAndSwapObject(this, headOffset, expect, update);
	}
	boolean casTail(BorrowableObject expect, BorrowableObject update) {
		return unsafe.compareAndSwapObject(this, tailOffset, expect, update);
	}
	/**
	 * Logs every failed CAS, including the retries in parkWaiter and wakeHeadThread.
	 */
	boolean casNodeState(ThreadNode expect, int oldv, int update) {
		boolean r= unsafe.compareAndSwapInt(expect, nodeStateOffset, oldv, update);
		if(r==false) {
			logger.error("compareAndSetnodeState false");
		}
		return r;
	}

	/**
	 * The first loop drains queued nodes: a lost CAS retries, and an object failing checkValid is
	 * freed with poolCreatedSize lowered before the next node is tried. Only an empty queue falls
	 * through to creating a new object.
	 */
	protected E tryBorrow() throws Exception {
		E e = null;
		while(true) {
			BorrowableObject h=this.head;
			if(h==null) {
				throw new Exception("连接池关闭"+ poolName);
			}
			if(h.nextState==1){
				BorrowableObject tmp=null;
				tmp=h.next;

				// On success tmp is the new sentinel, and its object is the one handed out.
				if(casHead(h, tmp)) {
					verifyNode(h);
					e=(E)tmp.e;
					//帮助GC
					tmp.prev=null;
					h.e=null;
					//断链
					{
						h.next=null;
						h.prev=null;
					}
					try{
						// A null object skips checkValid and comes back as null, which borrow
						// treats as no object.
						if(e!=null) {
							checkValid(e);
						}
						return e;
					} 	catch (Exception ex) {
						logger.error("Error",ex);
						decPoolCreatedSize();
						if (e != null) {
							//error.
							this.freeObj(e);
						}
					}									
				}
			}
			else {
			//缓存已为空
				break;
			}
		}
		
		// Reserves a slot in poolCreatedSize before makeObj so concurrent borrowers never exceed maxSize. A
		// failed make or check releases the slot and returns null, so borrow waits and retries.
		int oldCreatedSize=-1;
		// Example with maxSize 10 and poolCreatedSize 9: two threads both read 9, one CAS sets 10
		// and makes the object, the other rereads 10 and returns null.
		do {
			oldCreatedSize=this.poolCreatedSize;
			if(oldCreatedSize>=maxSize) {
				return null;
			}
		}
		while(casPoolCreatedSize(oldCreatedSize,oldCreatedSize+1)==false);
		//有剩余队列空间
		e=null;
		try {
			e = this.makeObj();
			// lastActiveTime moves on every creation and is the clock evictIdleObjects compares
			// against.
			lastActiveTime = System.currentTimeMillis();
			this.checkValid(e);
			return e;
		} catch (Exception ex) {
			logger.error("error", ex);
			decPoolCreatedSize();
			if(e!=null)
			{
				this.freeObj(e);
			}
			return null;
		}
	}
    private void decPoolCreatedSize() {
		do {
			int oldv=this.poolCreatedSize;
			if(this.casPoolCreatedSize(oldv, oldv-1)) {
				break;
			}		
		}
		while(true);
	}

	public boolean isPoolcreated() {
		return poolCreated;
	}
	public int getPoolcreatedsize() {
		return this.poolCreatedSize;
	}
	/**
	 * Inner daemon thread reading the enclosing pool's fields; it stops when closed is seen or it
	 * is interrupted.
	 */
	class WakeupThread extends Thread {
		public WakeupThread()
		{
			this.setName("pool-"+ poolName+"-daemon");
			this.setDaemon(true);
		}
		public void run()
		{
			//若连接池还未建立,先尝试打开
			while(true)
			{
				// Waits for create; leaves early on closed or interrupt.
				if(poolCreated||closed||Thread.currentThread().isInterrupted()){
					break;
				}
				try {
					Thread.sleep(10 * 1000);
				}
				catch(InterruptedException e)
				{
					break;
				}
				recreate();
			}
			
			while(true)
			{
				if(closed || Thread.currentThread().isInterrupted()){
					break;
				}

				// 如果阻塞的线程未全部唤醒，循环唤醒线程
				while (!closed && hasWaitersToWake()) {
					try {
						wakeHeadThread();
					} catch (Exception e) {
						logger.error("error", e);
					}
				}
				//关闭对象
				try {
					if(closed) {
						return;
					}
					evictIdleObjects();
				} catch (Exception e1) {
					logger.error("error", e1);
				}
				// Sleeps about 500 ms per round; an interrupt from shutDown ends the park, and the
				// loop then exits on closed.
				LockSupport.parkNanos(BorrowreturnPool.this, 500*1000*1000);
			}
			logger.info("wakeup thread exited");
		}			

	}

	/**
	 * 释放空闲连接
	 * @throws Exception 
	 */
	void evictIdleObjects() throws Exception {
		// Shrinks only while poolCreatedSize exceeds coreSize. lastActiveTime is the time of the last object
		// creation, not a per-object time. With freeTimeoutMs 10000 and the last creation 12 s
		// ago, one head object is freed per pass until poolCreatedSize equals coreSize.
		while(this.poolCreatedSize>coreSize) {
			BorrowableObject h=this.head;
			// Both must hold: a queued object exists and no object was created within
			// freeTimeoutMs.
			if(h.nextState==1 && System.currentTimeMillis() - lastActiveTime > this.freeTimeoutMs){
				E e=null;
				BorrowableObject tmp=null;
				tmp=h.next;
				try{
					verifyNode(h);
				}
				catch(Exception ex)
				{
					logger.error("Error",ex);
					return;
				}
				// A lost CAS means a borrower took the head first; the while condition is then
				// rechecked.
				if(casHead(h, tmp)) {
					e=(E)tmp.e;
					tmp.e=null;
					tmp.prev=null;
					h.nextState=0;
					h.e=null;
					//断链
					{
						h.next=null;
						h.prev=null;
					}
					// Each freed object lowers poolCreatedSize, so the loop stops at coreSize.
					decPoolCreatedSize();
					if (e != null) {
						this.freeObj(e);
					}							
				}
			}
			else {
				//缓存已为空或未超过空闲时间
				break;
			}
		}						

	}
	public long getBorrowtimeoutms() {
		return borrowTimeoutMs;
	}
	public void setBorrowtimeoutms(int borrowtimeoutms) {
		this.borrowTimeoutMs = borrowtimeoutms;
	}
	/**
	 * 关闭连接池，静默线程将被中止
	 */
	public void shutDown() {
		// closed is set first so borrow and returnObj see it and stop using the lists.
		this.closed=true;
		if(this.wakeupThread!=null)
		{
			this.wakeupThread.interrupt();
		}

		// Walks the object queue and frees each object held in a successor node.
		BorrowableObject bo=this.head;
		while(bo!=null) {
			if(bo.nextState==1) {
				bo.nextState=0;
				this.freeObj((E)bo.next.e);
				bo.next.e=null;
			}
			bo=bo.next;
		}
		// With head null, tryBorrow throws the closed exception; with tail null, returnObj stops
		// appending.
		this.tail=null;
		this.head=null;
		// 中断所有线程
		ThreadNode n=this.threadHead;
		while(n!=null) 
		{
			if(n.waitStatus!=0&&n.next.thread!=null)
			{
				n.waitStatus=0;
				n.next.thread.interrupt();
			}
			n=n.next;
		}
		this.threadTail=null;
		this.threadHead=null;
	}
	//调试用来检查某些不一致的地方
	private void verifyNode(BorrowableObject bo) throws Exception{

		if(bo.nextState==1&&bo.next==null) {

		}
	}
}
