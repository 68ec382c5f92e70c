/*
 * Plain holder for one calculated-column rule, pairing a trigger column and a target column with
 * the expression that computes it; each of the three fields starts as an empty string.
 */
package com.callebex.np.rule.intercontrol;

public class CalccolInfo{
	protected String triggercolname="";//触发列
	protected String colname="";//赋值列
	protected String calcexpr="";//表达式

	//构造函数
	public CalccolInfo() {
	}
	//get、set函数
	public String getTriggercolname(){
		return triggercolname;
	}
	public void setTriggercolname(String triggercolname){
		this.triggercolname=triggercolname;
	}
	public String getColname(){
		return colname;
	}
	public void setColname(String colname){
		this.colname=colname;
	}
	public String getCalcexpr(){
		return calcexpr;
	}
	public void setCalcexpr(String calcexpr){
		this.calcexpr=calcexpr;
	}

}
