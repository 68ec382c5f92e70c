/*
 * Holds the settings for a signature image: the chosen operation id and name, image class, related
 * column, placement and a position rectangle. Strings start empty except the placement, which
 * starts as the dialog's first placement option. The rectangle starts at 10,10 with a size of 150
 * by 50.
 */
package com.callebex.np.anyprint;

import java.awt.Rectangle;

public class SignimagePlan {
	protected String signopid="";
	protected String signopname="";
	protected String signclassname="";
	protected String signcolname="";
	protected String placepart="页头";
	protected Rectangle posinfo = new Rectangle();
	
	public SignimagePlan() {
		posinfo.x = 10;
		posinfo.y = 10;
		posinfo.width = 150;
		posinfo.height = 50;
	}
	
	public String getSignopid() {
		return signopid;
	}
	
	public void setSignopid(String signopid) {
		this.signopid = signopid;
	}
	
	public String getSignopname() {
		return signopname;
	}
	
	public void setSignopname(String signopname) {
		this.signopname = signopname;
	}
	
	public String getSignclassname() {
		return signclassname;
	}
	
	public void setSignclassname(String signclassname) {
		this.signclassname = signclassname;
	}
	
	public String getSigncolname() {
		return signcolname;
	}
	
	public void setSigncolname(String signcolname) {
		this.signcolname = signcolname;
	}
	
	/**
	 * Returns the plan's own Rectangle, so changes made by the caller alter the plan.
	 */
	public Rectangle getPosinfo() {
		return posinfo;
	}
	
	public void setPosinfo(Rectangle posinfo) {
		this.posinfo = posinfo;
	}

	public String getPlacepart() {
		return placepart;
	}

	public void setPlaceparts(String placepart) {
		this.placepart = placepart;
	}
	
}
