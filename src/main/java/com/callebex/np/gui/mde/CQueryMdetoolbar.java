/*
 * A query-only toolbar that disables editing and saving actions by name and leaves every other
 * button to the parent toolbar's check.
 */
package com.callebex.np.gui.mde;

import com.callebex.np.gui.control.CMdetoolbar;

import java.awt.event.ActionListener;

public class CQueryMdetoolbar extends CMdetoolbar {

	public CQueryMdetoolbar(ActionListener l) {
		super(l);
	}

	
	/**
	 * Names must match exactly; any match makes the button unusable.
	 */
	static String[] excludedButtonActions = new String[] { "新增", "修改", "撤消修改", "删除", "新增细单", "修改细单", "撤消细单修改", "删除细单", "保存" };
	

	/**
	 * 
	 * 判断按钮是否可用
	 * 
	 */
	@Override
	protected boolean isUsebutton(String actionname) {
		// actionname must be non-null, since equals is called on it.
		for (int i = 0; i < excludedButtonActions.length; i++) {
			if (actionname.equals(excludedButtonActions[i])) {
				return false;
			}
		}

		return super.isUsebutton(actionname);
	}

}
