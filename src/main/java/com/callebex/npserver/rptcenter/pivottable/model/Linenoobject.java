/*
 * Holds a line-number counter that starts at 1.
 */
package com.callebex.npserver.rptcenter.pivottable.model;

public class Linenoobject {

	int lineno = 1;//序号
	
}
