/*
 * Collects row and column indexes in order. Example: adding 0, 2, 1 prints "0:2:1", and an empty
 * path prints "".
 */
package com.callebex.npserver.rptcenter.pivottable.model;

import java.util.Vector;

/** 行列索引路径,以冒号分隔 */
public class Rowcolpath  { 
	private Vector<Integer> rowcolindexes = new Vector<Integer>();
	public Rowcolpath() {
	}
	public void add(int rowcolidx) {
		rowcolindexes.add(rowcolidx);
	}
	public String toString(){
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < rowcolindexes.size(); i++) {
			if (i>0)
				out.append(":");
			out.append(rowcolindexes.get(i));
		}
		return out.toString();
	}

}
