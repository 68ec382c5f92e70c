/*
 * Describes one table column by its name and display width; the width is 0 until set.
 */
package com.callebex.npclient.json;

import lombok.Data;

@Data
public class TableColumnJson {
	protected String colname;
	protected int columnwidth;
	
	public TableColumnJson() {
	}

	
	public String getColname() {
		return colname;
	}

	public void setColname(String colname) {
		this.colname = colname;
	}

	public int getColumnwidth() {
		return columnwidth;
	}

	public void setColumnwidth(int columnwidth) {
		this.columnwidth = columnwidth;
	}
}
