/*
 * Holds one logical transform's name, run and error messages, and target primary-key rows.
 */
package com.callebex.npserver.databridge.executor;

import com.callebex.np.gui.control.DBTableModel;

/**
 * 一个逻辑转换的执行结果
 */
public class Ltranresult {
	public String ltranname;
	/**执行信息*/
	public String runmessage;
	/**错误信息，没有错误时为空*/
	public String errormessage;
	/**目标逻辑表第一个表的主键行，反向转换时为null*/
	public DBTableModel pkdm;
}
