/*
 * Keeps recent DEBUG and ERROR messages for one task name in memory, in a bounded queue of at most
 * 1000 entries. Each log call first drops the oldest entry when the queue is full. After that,
 * debug and error add a new BgTaskLogMsg, while info only evicts. Readers take entries with poll
 * or walk them with getIterator, and destroy empties the queue.
 */
package com.callebex.bgtask.server.log;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 队列日志（实现类跟新接口）
 */
public class CQueueLogger implements CLogger {
	private static CQueueLogger instance = null;

	public static final String MSGLEVEL_INFO = "INFO";
	public static final String MSGLEVEL_DEBUG = "DEBUG";
	public static final String MSGLEVEL_ERROR = "ERROR";
	public String resultMsg = "";

	private String taskName = "";

	final static int LOG_SIZE = 1000;
	// 队列
	private ArrayBlockingQueue<BgTaskLogMsg> queue = null;

	public CQueueLogger(String taskName) {
		this.taskName = taskName;
		queue = new ArrayBlockingQueue<BgTaskLogMsg>(LOG_SIZE);
	}

	/**
	 * 获取单例
	 * 
	 * @param taskName
	 */
	public static synchronized CQueueLogger getInstance(String taskName) {
		if (instance == null) {
			instance = new CQueueLogger(taskName);
		}
		return instance;
	}

	/**
	 * for test
	 */
	public static void main(String[] args) {
		CQueueLogger instance = CQueueLogger.getInstance("定调价");
		for (int i = 0; i < 150; i++) {
			instance.info(String.valueOf(i));
		}
		Iterator<BgTaskLogMsg> it = instance.getIterator();
		while (it.hasNext()) {
			System.out.println(instance.queue.size());
			System.out.println(it.next().toString());
		}
	}

	/**
	 * 当队列容量达到1000时删除最老的一条数据
	 */
	private void evictOldest() {
		// Freeing one slot before a write keeps offer from being refused at capacity: at 1000
		// entries the oldest is removed and the new one makes 1000 again.
		if (queue.size() == LOG_SIZE) {
			queue.poll();
		}
	}

	@Override
	public void init() {
	}

	@Override
	public void destroy() {
		// Removes all entries. It does nothing when the queue is empty.
		queue.clear();
	}

	// 以下接口只将DEBUG和ERROR消息写入队列
	@Override
	public void info(String msg) {
		evictOldest();
	}

	@Override
	public void debug(String msg) {
		evictOldest();
		queue.offer(new BgTaskLogMsg(this.MSGLEVEL_DEBUG, this.taskName, msg));

	}

	@Override
	public void error(String msg) {
		evictOldest();
		queue.offer(new BgTaskLogMsg(this.MSGLEVEL_ERROR, this.taskName, msg));
	}

	/**
	 * Exception overloads pass only getMessage(), which can be null, so the stored message may be
	 * null.
	 */
	@Override
	public void info(Exception e) {
		info(e.getMessage());

	}

	@Override
	public void debug(Exception e) {
		debug(e.getMessage());
	}

	@Override
	public void error(Exception e) {
		error(e.getMessage());

	}

	/**
	 * 获取迭代器
	 */
	public Iterator<BgTaskLogMsg> getIterator() {
		return queue.iterator();
	}

	/**
	 * 轮询并返回头部消息，如果队列为空 返回null
	 */
	public BgTaskLogMsg poll(){
		return queue.poll();
	}
}
