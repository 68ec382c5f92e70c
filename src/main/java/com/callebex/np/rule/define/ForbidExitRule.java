/*
 * Hides the exit button on the toolbar of an ste or mde screen when the rule engine runs the rule
 * without a row. The row-level process does nothing, and setupUI returns true at once, so no setup
 * is needed.
 */
package com.callebex.np.rule.define;

import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;

/**
 * <p>Title: 业务流程规则</p>
 * <p>Description: 屏蔽退出规则,执行本规则时屏蔽ste或mde的退出功能按钮
 * </p>
 */
public class ForbidExitRule extends Rulebase {
	static String[] ruleTypes = {
		"屏蔽退出"	};
	
	/**
	 * 静态方法，判断规则引擎是否可以处理这种类型的规则
	 * @param ruletype
	 * @return
	 */
	public static boolean canProcessruletype(String ruletype) {
		for (int i = 0; ruleTypes != null && i < ruleTypes.length; i++)
			if (ruleTypes[i].equals(ruletype)) return true;
		return false;
	}
	/**
	 * 获得本规则引擎可以处理的rule type数组
	 * @return
	 */
	public static String[] getRuleypes(){
		return ruleTypes;
	}


	/**
	 * 本规则不处理行，直接返回-1
	 */
	@Override
	public int process(Object caller, int row) throws Exception {
		return -1;
	}

	/**
	 * 由系统规则引擎调用的本方法，此时，对ste或mde的退出按钮进行控制
	 */
	@Override
	public int process(Object caller) throws Exception {
		// This is the only type listed in ruleTypes, so the else branch is reached only if the
		// rule was given some other type.
		if (getRuletype().equals("屏蔽退出")){
			CStetoolbar toolbar = null;
			if (caller instanceof CSteModel) {
				 toolbar = findStetoolbar(((CSteModel)caller).getRootpanel());
				 // findStetoolbar searches under the root panel, and a null result leaves the
				 // screen unchanged.
				 if(toolbar != null) hideButton(toolbar,"退出功能");
			}else if (caller instanceof CMdeModel) {
				 // For a master-detail screen the toolbar is looked up under the master model's
				 // root panel.
				 toolbar = findStetoolbar(((CMdeModel)caller).getMasterModel().getRootpanel());
				 if(toolbar != null) hideButton(toolbar,"退出功能");
			} else {
				throw new Exception("caller "+ caller+ " 一定是CSteModel或CMdeModel");
			}
		}else{
			// Any other rule type accepts only a CMdeModel caller and throws for anything else.
			CStetoolbar toolbar = null;
			if (caller instanceof CMdeModel) {
				 toolbar = findStetoolbar(((CMdeModel)caller).getMasterModel().getRootpanel());
				 if(toolbar != null) hideButton(toolbar,"退出功能");
			} else {
				throw new Exception("caller "+ caller+ " 必须是CMdeModel");
			}
		}
		return 0;
	};


	@Override
	public boolean setupUI(Object caller) throws Exception {
		// 无须设置UI直接执行
		return true;
	}

}
