package com.callebex.bgtask.client.reg_service;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

/**
 * 可执行服务列表：总单NP_TASK_SERVICE，细单缺省参数NP_TASK_SERVICE_DEFUALTPARAM，按serviceid关联。
 * 保存由RegistService_dbprocess处理。
 */
public class RegistService_mde extends CMdeModel {

	public RegistService_mde(CFrame frame, String title) {
		super(frame, title);
	}

	protected CMasterModel createMastermodel() {
		return new RegistService_master(frame, this);
	}

	protected CDetailModel createDetailmodel() {
		return new RegistService_detail(frame, this);
	}

	public String getMasterRelatecolname() {
		return "serviceid";
	}

	public String getDetailRelatecolname() {
		return "serviceid";
	}

	public String getSaveCommandString() {
		return "nptask:保存可执行服务列表";
	}

	/**
	 * 没有参数的服务（如TestTask）没有细单
	 */
	protected boolean isAllownodetail() {
		return true;
	}
}
