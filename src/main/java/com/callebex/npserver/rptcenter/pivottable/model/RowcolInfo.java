/*
 * Pairs a row and a column index; clone returns a separate object holding both values.
 */
package com.callebex.npserver.rptcenter.pivottable.model;

/** 行索引和列索引 */
public class RowcolInfo {

	public int row;
	public int col;
	public RowcolInfo clone(){
		RowcolInfo rowcolInfo = new RowcolInfo();
		rowcolInfo.row= row;
		rowcolInfo.col= col;
		return rowcolInfo;
	}
}
