package com.callebex.npserver.databridge.rptdatamodel;

/**
 * 报表计算过程的回调
 */
public interface RptcalccbIF {
	/**
	 * 计算过程的消息
	 */
	public void message(String msg);

	/**
	 * 计算结束, 0 成功
	 */
	public void finished(int result);
}
