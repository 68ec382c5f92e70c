/*
 * Holds one allocation entry: a key of several strings and a quantity kept as text.
 */
package com.callebex.npserver.databridge.service;

public class Allocinfo {
	public String[] key;
	public String dtlgoodsqty;
}
