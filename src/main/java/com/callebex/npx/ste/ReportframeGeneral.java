/*
 * A report frame on top of SteframeGeneral. When the zx file names a databridge report model,
 * getStemodel returns ZxReportModel. Its doQuery downloads that model, asks for parameter values
 * if the model has any, runs Databridgerptexector with the current user, and loads the resulting
 * table into dbmodel. Otherwise the column-based query of SteframeGeneral is used unchanged.
 */
package com.callebex.npx.ste;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.npserver.databridge.executor.DatabridgeRunContext;
import com.callebex.npserver.databridge.rptdatamodel.Databridgerptexector;
import com.callebex.npserver.databridge.rptdatamodel.setup.InputcondDlg;
import com.callebex.npserver.databridge.rptdatamodel.setup.RptsystemParam;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.rptcenter.setup.RptcentDesignFrame;

import java.io.File;
import java.util.HashMap;

/**
 * 通用报表功能(np_op.classname=reportgeneral)：专项文件指定了数据桥报表(databridgerptmodelname)时，
 * 查询下载该报表，输入参数后计算(同报表数据模型的测试)，否则按专项文件的列定义查询视图的数据
 */
public class ReportframeGeneral extends SteframeGeneral {
	public ReportframeGeneral(File zxfile) throws Exception {
		super(zxfile);
	}

	protected CSteModel getStemodel() {
		// An empty databridgerptmodelname selects the plain view query.
		if (zxconfig.databridgerptmodelname.length() == 0) {
			return super.getStemodel();
		}
		return new ZxReportModel(this, zxconfig.opname);
	}

	class ZxReportModel extends ZxSteModel {
		ZxReportModel(CFrame frame, String title) {
			super(frame, title);
		}

		public void doQuery() {
			try {
				DatabridgerptdatamodelWrap rptmodel = RptcentDesignFrame.downloadRptmodel(zxconfig.databridgerptmodelname);
				Userruninfo user = ClientUserManager.getCurrentUser();
				RptsystemParam sysparam = new RptsystemParam(user);
				HashMap params = new HashMap();
				// With no parameters, no dialog is shown and the empty map goes straight to
				// doCalcReport.
				if (rptmodel.params.size() > 0) {
					InputcondDlg dlg = new InputcondDlg(rptmodel, sysparam);
					dlg.pack();
					dlg.setVisible(true);
					// Cancelling the dialog ends the query and leaves the current rows untouched.
					if (!dlg.isOk())
						return;
					params = dlg.getParamvalues();
				}
				DatabridgeRunContext runcontext = new DatabridgeRunContext();
				runcontext.setUserinfo(user);
				Databridgerptexector exector = new Databridgerptexector();
				exector.setRuncontext(runcontext);
				exector.setSystemparams(sysparam);
				exector.setRptdatamodel(rptmodel);
				DBTableModel result = exector.doCalcReport(params);
				// The old rows are cleared before the result is bound. Then tableChanged refreshes
				// the view and on_retrieved runs the after-query hook.
				dbmodel.clearAll();
				dbmodel.bindMemds(result);
				tableChanged();
				setStatusmessage("查询完成,共" + dbmodel.getRowCount() + "行");
				on_retrieved();
			} catch (Exception e) {
				logger.error("error", e);
				setStatusmessage("查询失败 " + e.getMessage());
				CMessageDialog.errorMessage(frame, "错误", e.getMessage());
			}
		}
	}
}
