/*
 * Master grid of services, read from the NP_TASK_SERVICE_V view. It adds two command buttons to
 * the toolbar and blocks deleting services whose servicetype is not "0".
 */
package com.callebex.bgtask.client.reg_service;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

public class RegistService_master extends CMasterModel {

	public RegistService_master(CFrame parent, CMdeModel mde)
			throws HeadlessException {
		super(parent, "服务列表", mde);
	}

	@Override
	public String getTablename() {
		return "NP_TASK_SERVICE_V";
	}

	@Override
	public String getSaveCommandString() {
		return null;
	}
	/**
	 * 服务JAR管理、生成参数细单由RegistService_mde处理
	 */
	protected CStetoolbar createToolbar() {
		CStetoolbar tb = super.createToolbar();
		tb.addCommandbutton("服务JAR管理", "上传、删除服务JAR，生成/更新服务列表");
		tb.addCommandbutton("生成参数细单", "按服务类生成缺省参数");
		return tb;
	}

	/**
	 * Public entry point that just runs the protected doRequery.
	 */
	public void doReQuery(){
		doRequery();
	}
	protected int on_beforedel(int nRow) {
		// Only servicetype "0" may be deleted; any other value, such as "1", shows a warning and
		// returns -1 to stop the delete.
		if (!getItemValue(nRow,"servicetype").equals("0")){
			warnMessage("警告！", "缺省发布服务不允许删除");
			return -1;
		}
		return super.on_beforedel(nRow);
	}

}
