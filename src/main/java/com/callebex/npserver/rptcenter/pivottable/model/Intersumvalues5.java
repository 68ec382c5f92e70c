/*
 * Keeps one Areadatavalues row per aggregate name, in the same order as aggNames.
 */
package com.callebex.npserver.rptcenter.pivottable.model;

import java.io.Serializable;

/**
 * 按聚集类型(sum/avg/max/min/ct)各保存一组数值列的值
 */
public class Intersumvalues5 implements Serializable { 
	/** 聚集类型名 */
	static String[] aggNames = new String[5];

	static {
		aggNames[0] = "sum";
		aggNames[1] = "avg";
		aggNames[2] = "max";
		aggNames[3] = "min";
		aggNames[4] = "ct";
	}

	Areadatavalues[] valuesByAgg = new Areadatavalues[aggNames.length]; 
	public Intersumvalues5() {
	}

	/**
	 * Each row is sized to model.datacols.size() at this moment, so later data column changes do
	 * not resize it. The no-arg constructor leaves every slot null.
	 */
	public Intersumvalues5(Pivottablemodel model) {
		for (int i = 0; i < aggNames.length; i++) {
			valuesByAgg[i]= newValues(model);
		}
	}

	Areadatavalues  newValues(Pivottablemodel model){
		return new Areadatavalues(model.datacols.size());   
	}
	
}
