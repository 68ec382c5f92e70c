/*
 * Exercises BorrowreturnPool by subclassing it for TestBorrowableObject. From main it starts 50
 * threads that each borrow one object, hold it for 100 ms and return it. A borrowed object whose
 * thread field is still set counts as dirty and ends the process with status 1, as does any
 * exception. The main thread then prints the borrowed and idle counts every second, without ever
 * stopping.
 */
package com.callebex.np;

import com.callebex.np.util.BorrowreturnPool;
import com.callebex.np.util.TestBorrowableObject;

import org.apache.log4j.Category;

public class BorrowreturnImpltest extends BorrowreturnPool<TestBorrowableObject>
{
	static Category log = Category.getInstance(BorrowreturnImpltest.class);
	// 初始化池
	public BorrowreturnImpltest()
	{
		super(2,5,10000,10000); 
	}
	@Override
	protected TestBorrowableObject makeObj() throws Exception
	{
		return new TestBorrowableObject();
	}
	@Override
	protected void freeObj(TestBorrowableObject e)
	{
		e.setFreed(true);
	}
	@Override
	protected void checkValid(TestBorrowableObject e)
	{
	
	}
	
	public static void main(String[] args)
	{
		try
		{
			//首先创建一个BorrowreturnImpltest对象池
		 final BorrowreturnImpltest pool = new BorrowreturnImpltest();
		 Runnable run = new Runnable()
			{ 
			  @Override
			  public void run()
			  {
				  TestBorrowableObject e = null;
				try
				{
					log.info("begin borrow ...");
					e = pool.borrow();
					
					log.info("got " + e);
					// Workers clear this field in their finally block before returning the object.
					if(e.getThread() != null)
					{
						System.err.println("got dirty obj" + e);
						System.exit(1);
					}
					Thread.sleep(100);
				}catch (Exception localException)
				{
					localException.printStackTrace();
					System.exit(1);
				}finally{
					e.setThread(null);
					if (e != null)pool.returnObj(e);
					log.info("I have return obj " + e);
				}
			  }
				  
			  
			};
			for (int i = 0; i < 50; i++)
				new Thread(run).start();

			for (int i =0;;i++)
			{
				Thread.sleep(1000);
				System.out.println("getBorrowsize=" + pool.getBorrowedsize()
						+ ",createsize=" + pool.getNumIdle());
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
