/*
 * A page footer whose only setting is its 30-unit height.
 */
package com.callebex.np.print.drawable;

public class DefaultPageFoot extends PageHeadFoot {

	//默认页尾
	public DefaultPageFoot(PReport report) {
		super(report);
		height = 30;//高度
	}
	
}
