/*
 * Groups a table's name, its Chinese name, its existence status and an ordered column list, which
 * starts empty.
 */
package com.callebex.npclient.word2db;

import java.util.Vector;

/**
 * 从WORD数据库设计说明书解析出的一个表
 */
public class TableDef {
	public String name;
	public String cnName;
	/** "1"表已存在，"0"不存在 */
	public String status = "";
	public Vector<ColumnDef> columns = new Vector<ColumnDef>();

	public TableDef(String name, String cnName) {
		this.name = name;
		this.cnName = cnName;
	}
}
