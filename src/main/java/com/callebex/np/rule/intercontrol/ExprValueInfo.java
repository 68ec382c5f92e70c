/*
 * Holds a boolean expression, a value expression, an action and an action command; the action
 * starts as WARN, and INTERCEPT is the other constant defined.
 */
package com.callebex.np.rule.intercontrol;

public class ExprValueInfo{
	public static final String WARN="警告";
	public static final String INTERCEPT="拦截";
	protected String boolexpr="";//布尔表达式
	protected String value="";//赋值表达式
	protected String action=WARN;//动作
	protected String actioncommand="";//动作命令	
	//构造函数
	public ExprValueInfo() {
	}
}
