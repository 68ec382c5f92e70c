/*
 * Subclasses implement exec against a connection the caller supplies; toGson serializes the
 * subclass's own fields through Gson.
 */
package com.callebex.npserver.databridge.datasource;

import com.google.gson.Gson;

import java.sql.Connection;

/**
 * 数据库动作基类：在一个事务的连接上执行exec
 * <br>toGson把动作转成json传到远程数据源服务端，由各子类的createFromgson还原
 */
public abstract class DBActionBase {
	public abstract void exec(Connection con) throws Exception;

	public String toGson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
