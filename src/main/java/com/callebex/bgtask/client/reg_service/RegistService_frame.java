/*
 * Window listing executable services, built on the RegistService_mde model. main turns on the
 * debug and develop flags before the frame is created, then packs it and shows it.
 */
package com.callebex.bgtask.client.reg_service;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class RegistService_frame extends MdeFrame {

	public RegistService_frame() throws HeadlessException {
		super("可执行服务列表");
	}

	@Override
	protected CMdeModel getMdeModel() {
		return new RegistService_mde(this,"可执行服务列表");
	}

	/**
	 * 功能：主程序，程序入口点
	 *
	 *@param argv - 入口参数
	 */
	public static void main(String[] argv) {
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;
		RegistService_frame service_frame = new RegistService_frame();
		service_frame.pack();
		service_frame.setVisible(true);
	}
}
