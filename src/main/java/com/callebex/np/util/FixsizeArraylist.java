/*
 * Keeps a bounded list of the most recent items: each add appends and then drops the oldest
 * entries until the size limit holds, and one lock serializes adds, reads, copies and removals.
 */
package com.callebex.np.util;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/*
 * 说明：固定大小的队列
 * 注意： 使用Copyonwrite进行处理
 */
public class FixsizeArraylist<T> {

	int maxSize=1;
	CopyOnWriteArrayList<T> items=null;
	ReentrantLock lock = new ReentrantLock();

	public FixsizeArraylist(int length){
		this.maxSize = length;
		this.items = new CopyOnWriteArrayList<T>();
	}
	
	public void add(T t){
		lock.lock();
		try{
			items.add(t);
			// With a limit of 3, adding a fourth item removes index 0, the oldest; with a limit of
			// 0 each add leaves the list empty.
			while(items.size() > maxSize)
				items.remove(0);
		}finally{
			lock.unlock();
		}
		
	}
	
	public CopyOnWriteArrayList<T> getValues(){
		lock.lock();
		try{
			return new CopyOnWriteArrayList<T>(items);
		}finally{
			lock.unlock();
		}
	}
	
	public int size(){
		return items.size();
	}
	
	public T get(int pos){
		lock.lock();
		try{
			if(pos >= items.size())
				return null;
			return items.get(pos);
		}finally{
			lock.unlock();
		}
	}
	
	public void remove(int i){
		lock.lock();
		try{
			if(i < items.size())
				items.remove(i);
		}finally{
			lock.unlock();
		}
	}
}
