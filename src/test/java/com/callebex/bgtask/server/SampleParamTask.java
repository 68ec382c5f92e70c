/*
 * Test service that ServiceJarTest packs into sample.jar. It declares two external parameters,
 * namelike and maxrows, and run records their current values in lastrun and the log. The initial
 * values % and 10 are what run sees when nothing sets them. A namelike of 无结果 makes run return
 * null instead of success.
 */
package com.callebex.bgtask.server;

import com.callebex.bgtask.comm.entity.ExternalParamsInfo;
import com.callebex.bgtask.server.log.Logger;
import com.callebex.bgtask.server.service.ServiceAdapter;
import com.callebex.bgtask.server.service.ServiceResult;

import java.util.Vector;

/** A service with two external parameters, as a service jar of timer/ holds it. */
public class SampleParamTask extends ServiceAdapter {
	private String namelike = "%";
	private int maxrows = 10;
	public static volatile String lastrun = "";

	public String getDescription() {
		return "参数测试服务";
	}

	public void addExternalParams(Vector<ExternalParamsInfo> params) {
		params.add(new ExternalParamsInfo("namelike", "商品名条件", true));
		params.add(new ExternalParamsInfo("maxrows", "最多行数", false));
	}

	public ServiceResult run(Logger logger) throws Exception {
		lastrun = namelike + "," + maxrows;
		logger.info("namelike=" + namelike + ",maxrows=" + maxrows);
		return "无结果".equals(namelike) ? null : ServiceResult.success;
	}
}
