/*
 * A PageFormat fixed at 200 by 200 units whose imageable area covers the whole page from the
 * origin, whatever Paper or orientation is set. The remaining overrides only delegate to
 * PageFormat.
 */
package com.callebex.np.print;

import java.awt.print.PageFormat;
import java.awt.print.Paper;

public class TestPage extends PageFormat {
	
	double paperWidth = 200;
	double paperHeight = 200;

	public TestPage() {
		super();
	}
	
	

	@Override
	public double getWidth() {
		// Same raw 200 as getImageableWidth, since there are no margins.
		return paperWidth/1.0;
	}

	@Override
	public double getHeight() {
		return paperHeight/1.0;
	}

	/**
	 * The origin is 0 on both axes, so there is no margin offset.
	 */
	@Override
	public double getImageableX() {
		return 0;
	}

	@Override
	public double getImageableY() {
		return 0;
	}

	@Override
	public double getImageableWidth() {
		return paperWidth/1.0;
	}

	@Override
	public double getImageableHeight() {
		return paperHeight/1.0;
	}

	@Override
	public Paper getPaper() {
		return super.getPaper();
	}

	@Override
	public void setPaper(Paper arg0) {
		super.setPaper(arg0);
	}

	@Override
	public void setOrientation(int arg0) throws IllegalArgumentException {
		super.setOrientation(arg0);
	}

	@Override
	public int getOrientation() {
		return super.getOrientation();
	}

	@Override
	public double[] getMatrix() {
		return super.getMatrix();
	}

	
}
