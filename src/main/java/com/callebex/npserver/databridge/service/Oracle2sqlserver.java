package com.callebex.npserver.databridge.service;

import com.callebex.npserver.databridge.wrapper.Datasourcewrap;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Category;

/**
 * oracle到sqlserver数据桥
 * 
 */
public class Oracle2sqlserver extends DatabridgeServicebase {
	Category logger = Category.getInstance(Oracle2sqlserver.class);
	Connection connection = null;

	/**
	 * Takes the run context's connection of the default pool that commit and rollback act on; the
	 * context closes it with its others.
	 */
	public void spzl2sqlserver(String mainpkval, String spzlDBdatabridgename) throws Exception {
		connection = getLocalconnect(new Datasourcewrap());
		logger.info("create con" + connection);
	}

	/**
	 * An SQLException here is ignored.
	 */
	@Override
	public void commit() {
		try {
			logger.info("commit sqlserver con =" + this.connection);
			this.connection.commit();
		} catch (SQLException e) {
		}
	}

	@Override
	public void rollback() {
		try {
			logger.info("rollback sqlserver con =" + this.connection);
			this.connection.rollback();
		} catch (SQLException e) {
		}
	}

}
