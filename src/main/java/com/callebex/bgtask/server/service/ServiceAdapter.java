/*
 * Base for user-defined services: it reports TYPE_USER_DEFINED, hands out pooled connections, and
 * ignores external parameters.
 */
package com.callebex.bgtask.server.service;

import com.callebex.bgtask.comm.entity.ExternalParamsInfo;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.sql.Connection;
import java.util.Vector;

/**
 * 用户自定义任务的基类：子类实现getDescription()和run(Logger)
 */
public abstract class ServiceAdapter implements Service {

	public String getServiceType() {
		return TYPE_USER_DEFINED;
	}

	/**
	 * 缺省连接池的连接，由调用者关闭
	 */
	public Connection getConnection() throws Exception {
		return DBConnectPoolFactory.getInstance().getConnection();
	}

	/**
	 * Does nothing, so subclasses accept external parameters without using them.
	 */
	public void addExternalParams(Vector<ExternalParamsInfo> params) {
	}
}
