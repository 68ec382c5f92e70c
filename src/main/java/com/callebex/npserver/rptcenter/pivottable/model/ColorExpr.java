/*
 * One color rule. getColorvalue uses color as a packed RGB int.
 */
package com.callebex.npserver.rptcenter.pivottable.model;

public class ColorExpr {
	public String colname;
	public String expr;
	public int color = 0;
	
}
