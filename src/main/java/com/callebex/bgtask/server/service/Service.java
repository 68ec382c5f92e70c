/*
 * Contract that each background task class implements. A task reports a type code and a
 * description, runs with a Logger and returns a ServiceResult. It also lists its externally
 * settable parameters: ServiceUtil fills a Vector through addExternalParams, then reads each named
 * field of the task object to get its current value.
 */
package com.callebex.bgtask.server.service;

import com.callebex.bgtask.comm.entity.ExternalParamsInfo;
import com.callebex.bgtask.server.log.Logger;

import java.sql.Connection;
import java.util.Vector;

/**
 * 任务接口
 */
public interface Service {
	/** 参数类型：数字 */
	public static final String ParameType_NUMBER = "number";
	/** 参数类型：字符 */
	public static final String ParameType_VARCHAR = "string";
	/** 参数类型：日期 */
	public static final String ParameType_DATE = "date";
	/** 任务结果：成功 */
	public final static ServiceResult RESULT_SUCCESS = ServiceResult.success;
	/** 任务结果：失败 */
	public final static ServiceResult RESULT_ERROR = ServiceResult.error;
	/** 任务结果：结果未变化 */
	public final static ServiceResult RESULT_NOCHANGE = ServiceResult.noChange;
	
	/** 用户自定义 */
	public final static String TYPE_USER_DEFINED = "0";
	/** 缺省的存储过程调用 */
	public final static String TYPE_DEFAULT_PRO = "1";
	/** 缺省的日志记录任务 */
	public final static String TYPE_DEFAULT_LOG = "2";
	
	/**
	 * 任务服务类别（分为0:用户自定义，1：存储过程,2：日志服务）
	 */
	public String getServiceType();
	/**
	 *  描述
	 */
	public String getDescription();
	/**
	 * 任务运行入口
	 * @param logger 日志接口
	 * @return 任务运行结果
	 * @throws Exception 任务执行异常
	 */
	public ServiceResult run(Logger logger) throws Exception;

	/**
	 * Gives the database connection the task works with; how it is obtained is up to the
	 * implementing class.
	 */
	public Connection getConnection() throws Exception;
	/**
	 * 任务可外部设定的参数。
	 * @param params   vector加入参与类（ParameType_NUMBER,ParameType_VARCHAR,ParameType_DATE）
	 */
	public void addExternalParams(Vector<ExternalParamsInfo> params);
	
}
