/*
 * Holds one integer sample taken at a given time, as a chart point.
 */
package com.callebex.npclient.presstest;

public class TimeXY {
	public long time;//横坐标
	public int ivalue;//纵坐标
}
