/*
 * Records a clicked node together with parallel lists of y offsets and title values. The
 * constructor gives each list its first entry.
 */
package com.callebex.npserver.rptcenter.pivottable.model;

import java.util.Vector;

public class RowcolclickInfo {
	public String rowcolstring;
	public Vector<Integer> yoffsets = new Vector<Integer>();
	/** 节点的标题值 */
	public Vector<String> values = new Vector<String>();
	/** 被点击的节点 */
	public Expandrowcol clickrowcol;
	/**
	 * clickrowcol must be non-null because its title is read.
	 */
	public RowcolclickInfo(Expandrowcol clickrowcol,String rowcolstring,int startyoffset ){
		this.clickrowcol = clickrowcol;
		this.rowcolstring = rowcolstring;
		yoffsets.add(startyoffset);
		values.add(clickrowcol.title);
	}
	
}
