/*
 * Detail grid titled 参数列表 that shows a service's parameters from the
 * NP_TASK_SERVICE_DEFUALTPARAM_V view, with no save command string of its own.
 */
package com.callebex.bgtask.client.reg_service;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

public class RegistService_detail extends CDetailModel {

	public RegistService_detail(CFrame parent, CMdeModel mde)
			throws HeadlessException {
		super(parent, "参数列表", mde);
	}

	@Override
	public String getTablename() {
		return "NP_TASK_SERVICE_DEFUALTPARAM_V";
	}

	@Override
	public String getSaveCommandString() {
		return null;
	}

}
