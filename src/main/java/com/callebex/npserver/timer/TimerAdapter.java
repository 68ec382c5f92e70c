/*
 * Base for scheduled tasks: subclasses supply type, name, interval in seconds and the onTimer
 * work, and inherit a helper that opens pooled database connections.
 */
package com.callebex.npserver.timer;

import com.callebex.np.server.JdbcConnectWraper;
import com.callebex.np.server.ServerContext;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.sql.Connection;

public abstract class TimerAdapter implements ServertimerIF 
{
	public abstract String getType();

	public abstract String getName();
	
	public abstract long getSecond();
	
	public abstract void onTimer();
    
	/**
	 * 获取数据库连接对象
	 * 
	 * @return 数据库连接对象
	 * @throws Exception
	 */
	protected Connection getConnection() throws Exception 
	{
		Connection conn = DBConnectPoolFactory.getInstance().getConnection();
		// Auto-commit is off, so callers must commit or roll back themselves.
		conn.setAutoCommit(false);
		ServerContext dbContext = new ServerContext("timer");
		// The pooled connection is handed back wrapped with a context labelled timer.
		return new JdbcConnectWraper(dbContext, conn);
	}
}
