/*
 * Serializable holder for a list of pivot column definitions.
 */
package com.callebex.npserver.rptcenter.pivottable.model;

import com.callebex.npserver.rptcenter.pivottable.PivotcolumnWrap;

import java.io.Serializable;
import java.util.Vector;

public class PivotcolVector implements Serializable { 
	public Vector<PivotcolumnWrap> cols = new Vector<PivotcolumnWrap>();

}
