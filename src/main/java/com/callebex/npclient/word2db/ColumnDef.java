/*
 * Stores one parsed column as three public mutable strings, set once by the constructor.
 */
package com.callebex.npclient.word2db;

/**
 * 表的一列：列名、类型(如Number(12,2))、中文含意
 */
public class ColumnDef {
	public String name;
	public String type;
	public String title;

	public ColumnDef(String name, String type, String title) {
		this.name = name;
		this.type = type;
		this.title = title;
	}
}
