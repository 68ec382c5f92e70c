/*
 * Holds an enabled flag, numbers and labels. After construction, numbers is null.
 */
package com.callebex.npserver.rptcenter.pivottable.model;

import java.io.Serializable;

public class Memclass implements Serializable {

	private boolean enabled = false;

	private Double[] numbers;
	private String[] labels;

	public Memclass() {
		numbers = new Double[1];
		labels = new String[1];
		numbers = null;
	}


	
}
