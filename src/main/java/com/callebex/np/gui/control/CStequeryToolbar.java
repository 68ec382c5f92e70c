/*
 * Toolbar for plain query windows: works like CStetoolbar but hides the delete, export, edit, add,
 * save and undo buttons.
 */
package com.callebex.np.gui.control;

import java.awt.event.ActionListener;

/**
* 功能：普通查询窗口所使用的工具条
*/
public class CStequeryToolbar extends CStetoolbar {

	public CStequeryToolbar(ActionListener l) {
		super(l);
	}

	static String[] excludedActions = {
			"删除",
			"导出",
			"修改",
			"新增",
			"保存",
			"撤消修改",
			};
	/**
	 * Names in excludedActions must match exactly and return false; every other name falls through
	 * to the base class rule.
	 */
	protected boolean isUsebutton(String actionname) {
		for (int i = 0; i < excludedActions.length; i++)
			if (actionname.equals(excludedActions[i]))
				return false;
		return super.isUsebutton(actionname);

	}
}
