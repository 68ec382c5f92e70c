/*
 * Collects allocation entries with a status code, -1 by default, and a shortfall quantity.
 */
package com.callebex.npserver.databridge.service;

import java.util.Vector;

/**
 * 分配的结果对象。
 *
 */
public class Allocresult {
	public int result = -1;
	public Vector<Allocinfo> allocinfos = new Vector<Allocinfo>();
	public String lackqty;	//不足数量。
}
