/*
 * Master-detail editor for the runnable-service list: the master model and the detail model are
 * joined on the serviceid column on both sides, and saving sends the "nptask:保存可执行服务列表" command.
 * on_actionPerformed handles two toolbar commands itself and passes every other command to the
 * base class. "服务JAR管理" opens ServiceJarDlg and queries again when that dialog reports a changed
 * service list. "生成参数细单" asks the server to build the default-parameter rows for the selected
 * service.
 */
package com.callebex.bgtask.client.reg_service;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.SendHelper;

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
	 * 服务JAR管理：上传/删除JAR、生成/更新服务列表后重查；生成参数细单：当前服务的缺省参数
	 */
	protected int on_actionPerformed(String command) {
		// ServiceJarDlg is modal, so setVisible(true) returns only after the dialog is closed, and
		// isServicechanged() then tells whether a requery is needed.
		if (command.equals("服务JAR管理")) {
			ServiceJarDlg dlg = new ServiceJarDlg(frame);
			dlg.pack();
			dlg.setLocationRelativeTo(frame);
			dlg.setVisible(true);
			if (dlg.isServicechanged())
				doQuery();
			return 0;
		}
		if (command.equals("生成参数细单")) {
			int row = mastermodel.getRow();
			// With no master row selected there is no serviceid to send, so the command does
			// nothing.
			if (row < 0)
				return 0;
			try {
				ClientRequest req = new ClientRequest();
				req.addCommand(new StringCommand("nptask:自动生成服务参数细单"));
				ParamCommand pc = new ParamCommand();
				pc.addParam("serviceid", mastermodel.getItemValue(row, "serviceid"));
				pc.addParam("classname", mastermodel.getItemValue(row, "classname"));
				req.addCommand(pc);
				ServerResponse resp = SendHelper.sendRequest(req);
				if (resp.getCommand().startsWith("+OK")) {
					// On success detaildbmodelmap is emptied before retrieveDetail(row, -1) runs
					// for the current master row, so the generated rows are shown.
					detaildbmodelmap.clear();
					retrieveDetail(row, -1);
					infoMessage("生成参数细单", "生成参数细单成功");
				} else {
					errorMessage("生成参数细单", resp.getCommand());
				}
			} catch (Exception e) {
				errorMessage("生成参数细单", e.getMessage());
			}
			return 0;
		}
		return super.on_actionPerformed(command);
	}

	/**
	 * 没有参数的服务（如TestTask）没有细单
	 */
	protected boolean isAllownodetail() {
		return true;
	}
}
