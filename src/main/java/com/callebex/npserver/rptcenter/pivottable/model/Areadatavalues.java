/*
 * Holds one row of pivot data as strings, with one slot per data column and the slot count fixed
 * at construction. Slots are read raw, or parsed to double with a caller's DecimalFormat; add
 * accumulates into them and resetFormat reformats them. A separate flag records whether formatting
 * was applied.
 */
package com.callebex.npserver.rptcenter.pivottable.model;

import java.io.Serializable;
import java.text.DecimalFormat;

public class Areadatavalues implements Serializable { 
	private String[] values;

	public String get(int i){
		return values[i];
	}
	
	/**
	 * Any parse failure, including one from a null slot, yields 0.
	 */
	public double getDouble(int i,DecimalFormat fmt){
		try {
			return fmt.parse(values[i]).doubleValue();
		} catch (Exception e) {
		}
		return 0;
	}
	
	private boolean formatted = false;
	public Areadatavalues(int colcount) {
		values = new String[colcount];
	}
	/**
	 * v must be non-null. It is stored unchanged in slot i.
	 */
	public void set(int i,String v){
		int p = v.lastIndexOf(".");
		if (p>=0 ){
			if (v.length()-p<5)
				p = 3;
		}
		values[i] = v;
	}
	public String toString(){
		 StringBuffer out = new StringBuffer();
		 out.append("[");
		 if (values!=null){
			 for (int i = 0; i < values.length; i++) {
				if (i>0)
					out.append(",");
				if (values[i]!=null)
				 out.append(values[i]);
				else
					out.append("null");
			}
		 }
		 out.append("]");
		 return out.toString();
	}
	
	/**
	 * An empty strv does nothing, and an unparsable strv leaves the slot as it is. A null or
	 * unparsable slot counts as 0. Example: slot "10.5", strv "2", pattern "0.00" gives "12.50".
	 */
	public void add(int col,String strv ,DecimalFormat decfmt){
		if (strv.length()==0) return;
		double addv = 0;
		try {
			addv = decfmt.parse(strv).doubleValue();
		} catch (Exception e) {
			e.printStackTrace();
			return ;
		}
		double v = 0;
		try {
			v = decfmt.parse(values[col]).doubleValue();
		} catch (Exception e) {
		}
		values[col] = decfmt.format(v+addv);
	}
	
	/**
	 * A null slot is replaced by "" for good, so toString then shows an empty entry instead of
	 * null.
	 */
	public String getFormatvalues(int i){
		if (values[i]==null)
			values[i]="";
		return values[i];
	}
	
	public void formated(){
		formatted = true;
	}
	
	/**
	 * Uses Double.parseDouble, so a value that already has grouping separators fails, is printed
	 * as a trace and stays unchanged.
	 */
	public void resetFormat(int col, DecimalFormat decfmt){
		String v = values[col];
		if (v==null ||v.length()==0)
			return;
		try {
			double addv = Double.parseDouble(v);
			values[col] = decfmt.format(addv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public boolean isFormated() {
		return formatted;
	}
}
