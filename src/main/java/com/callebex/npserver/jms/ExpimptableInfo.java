/*
 * Holds the settings of table export and import.
 */
package com.callebex.npserver.jms;

/**
 * 表导出导入的设置
 */
public class ExpimptableInfo {
	/**
	 * 导入时已有记录的处理：insert只插入新记录，insertupdate还更新有变化的记录
	 */
	public enum ImportOption {
		insert, insertupdate
	}
}
