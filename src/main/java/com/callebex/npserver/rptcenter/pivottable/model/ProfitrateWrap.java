/*
 * Builds a profit-rate formula from sales and cost column names and serializes itself to JSON with
 * Gson.
 */
package com.callebex.npserver.rptcenter.pivottable.model;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Vector;

public class ProfitrateWrap implements Serializable { 
	//销售列名
	public Vector<String> salescolnames =  new Vector<String>();
	//成本列名
	public Vector<String> costcolnames =  new Vector<String>();
	
	/**
	 * Returns null if either list is empty. Sales are joined with "+" and costs with "-", so each
	 * cost is subtracted. Example: sales [s1,s2] and costs [c1,c2] give
	 * "(s1+s2-c1-c2)/(s1+s2)*100".
	 */
	public String getExpr(){
		if (salescolnames.size()==0 || costcolnames.size()==0)
			return null;
		//(销售-成本)/销售*100
		StringBuffer salecols = new StringBuffer();
		for (String salescolname : salescolnames) {
			if (salecols.length()>0)
				salecols.append("+");
			salecols.append(salescolname);
		}

		StringBuffer costcols = new StringBuffer();
		for (String costcolname : costcolnames) {
			if (costcols.length()>0)
				costcols.append("-");
			costcols.append(costcolname);
		}
		
		StringBuffer formula = new StringBuffer();
		formula.append("(").append(salecols.toString()).append("-");
		formula.append(costcols.toString()).append(")");
		formula.append("/(").append(salecols.toString()).append(")*100");
		return formula.toString();
		
	}
	public String getgstring() {
	  return new Gson().toJson(this);
	}
	
	public void clear(){
		salescolnames.clear();
		costcolnames.clear();
	}
	
}
