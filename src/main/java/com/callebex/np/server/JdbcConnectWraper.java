/*
 * Lets code running outside a client request use a database connection as a java.sql.Connection
 * while carrying a ServerContext label. Every Connection method passes its arguments unchanged to
 * the wrapped connection and returns that connection's result or exception, so transaction state,
 * autocommit, savepoints and closing all live in the wrapped object. The context is read only by
 * toString, which makes log lines and debugger views show where the connection is used. Nothing is
 * checked or cached here, so the order of calls a caller must keep is the wrapped driver's.
 */
package com.callebex.np.server;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;

/**
 * A pooled connection handed to server code that runs outside a client request (e.g. timers),
 * tagged with its ServerContext. Every call goes to the wrapped connection.
 */
public class JdbcConnectWraper implements Connection {
	/**
	 * Label used only by toString; it has no effect on any database call.
	 */
	private ServerContext context;
	/**
	 * The connection every method passes to; the wrapper keeps no other state, so two wrappers
	 * around one connection share its transaction.
	 */
	private Connection con;

	/**
	 * Neither argument is checked: a null con makes the first delegated call fail with a
	 * NullPointerException, and a null context prints as "null" in toString.
	 */
	public JdbcConnectWraper(ServerContext context, Connection con) {
		this.context = context;
		this.con = con;
	}

	/**
	 * Prints the context name, not the wrapped connection's own text, e.g.
	 * "JdbcConnectWraper(timer)" for a context named timer.
	 */
	public String toString() {
		return "JdbcConnectWraper(" + context + ")";
	}

	public void setReadOnly(boolean a0) throws SQLException {
		con.setReadOnly(a0);
	}
	/**
	 * Passes the close to the wrapped connection; whatever that connection does on close,
	 * returning to a pool or shutting down, is what happens here.
	 */
	public void close() throws SQLException {
		con.close();
	}
	public boolean isReadOnly() throws SQLException {
		return con.isReadOnly();
	}
	public void commit() throws SQLException {
		con.commit();
	}
	public boolean isValid(int a0) throws SQLException {
		return con.isValid(a0);
	}
	/**
	 * Abort and its executor go to the wrapped connection, so aborting this object ends the inner
	 * connection's work.
	 */
	public void abort(java.util.concurrent.Executor a0) throws SQLException {
		con.abort(a0);
	}
	/**
	 * Statements come straight from the wrapped connection and are not wrapped.
	 */
	public Statement createStatement() throws SQLException {
		return con.createStatement();
	}
	public Statement createStatement(int a0, int a1, int a2) throws SQLException {
		return con.createStatement(a0, a1, a2);
	}
	public Statement createStatement(int a0, int a1) throws SQLException {
		return con.createStatement(a0, a1);
	}
	public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException {
		return con.prepareStatement(a0, a1);
	}
	public PreparedStatement prepareStatement(String a0, int a1) throws SQLException {
		return con.prepareStatement(a0, a1);
	}
	public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException {
		return con.prepareStatement(a0, a1, a2);
	}
	public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException {
		return con.prepareStatement(a0, a1);
	}
	public PreparedStatement prepareStatement(String a0) throws SQLException {
		return con.prepareStatement(a0);
	}
	public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException {
		return con.prepareStatement(a0, a1, a2, a3);
	}
	public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException {
		return con.prepareCall(a0, a1, a2);
	}
	public CallableStatement prepareCall(String a0) throws SQLException {
		return con.prepareCall(a0);
	}
	public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException {
		return con.prepareCall(a0, a1, a2, a3);
	}
	public String nativeSQL(String a0) throws SQLException {
		return con.nativeSQL(a0);
	}
	/**
	 * Autocommit is the wrapped connection's own setting; turning it off here means the caller
	 * must commit or roll back on this object.
	 */
	public void setAutoCommit(boolean a0) throws SQLException {
		con.setAutoCommit(a0);
	}
	public boolean getAutoCommit() throws SQLException {
		return con.getAutoCommit();
	}
	public void rollback() throws SQLException {
		con.rollback();
	}
	public void rollback(Savepoint a0) throws SQLException {
		con.rollback(a0);
	}
	public boolean isClosed() throws SQLException {
		return con.isClosed();
	}
	public DatabaseMetaData getMetaData() throws SQLException {
		return con.getMetaData();
	}
	public void setCatalog(String a0) throws SQLException {
		con.setCatalog(a0);
	}
	public String getCatalog() throws SQLException {
		return con.getCatalog();
	}
	public void setTransactionIsolation(int a0) throws SQLException {
		con.setTransactionIsolation(a0);
	}
	public int getTransactionIsolation() throws SQLException {
		return con.getTransactionIsolation();
	}
	public SQLWarning getWarnings() throws SQLException {
		return con.getWarnings();
	}
	public void clearWarnings() throws SQLException {
		con.clearWarnings();
	}
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return con.getTypeMap();
	}
	public void setTypeMap(Map<String, Class<?>> a0) throws SQLException {
		con.setTypeMap(a0);
	}
	public void setHoldability(int a0) throws SQLException {
		con.setHoldability(a0);
	}
	public int getHoldability() throws SQLException {
		return con.getHoldability();
	}
	public Savepoint setSavepoint() throws SQLException {
		return con.setSavepoint();
	}
	public Savepoint setSavepoint(String a0) throws SQLException {
		return con.setSavepoint(a0);
	}
	public void releaseSavepoint(Savepoint a0) throws SQLException {
		con.releaseSavepoint(a0);
	}
	public Clob createClob() throws SQLException {
		return con.createClob();
	}
	public Blob createBlob() throws SQLException {
		return con.createBlob();
	}
	public NClob createNClob() throws SQLException {
		return con.createNClob();
	}
	public SQLXML createSQLXML() throws SQLException {
		return con.createSQLXML();
	}
	/**
	 * Only SQLClientInfoException can leave these two setters, matching the Connection interface,
	 * so the delegated call needs no conversion.
	 */
	public void setClientInfo(Properties a0) throws SQLClientInfoException {
		con.setClientInfo(a0);
	}
	public void setClientInfo(String a0, String a1) throws SQLClientInfoException {
		con.setClientInfo(a0, a1);
	}
	public Properties getClientInfo() throws SQLException {
		return con.getClientInfo();
	}
	public String getClientInfo(String a0) throws SQLException {
		return con.getClientInfo(a0);
	}
	public Array createArrayOf(String a0, Object[] a1) throws SQLException {
		return con.createArrayOf(a0, a1);
	}
	public Struct createStruct(String a0, Object[] a1) throws SQLException {
		return con.createStruct(a0, a1);
	}
	public void setSchema(String a0) throws SQLException {
		con.setSchema(a0);
	}
	public String getSchema() throws SQLException {
		return con.getSchema();
	}
	public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws SQLException {
		con.setNetworkTimeout(a0, a1);
	}
	public int getNetworkTimeout() throws SQLException {
		return con.getNetworkTimeout();
	}
	/**
	 * Unwrapping and isWrapperFor are answered only by the wrapped connection; this class itself
	 * is never tested against the requested interface.
	 */
	public <T> T unwrap(Class<T> a0) throws SQLException {
		return con.unwrap(a0);
	}
	public boolean isWrapperFor(Class<?> a0) throws SQLException {
		return con.isWrapperFor(a0);
	}
}
