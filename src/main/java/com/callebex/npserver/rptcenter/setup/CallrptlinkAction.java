/*
 * Menu action that opens the linked report: it downloads the report named by rptWrap's folder and
 * name, closes any open operation with the same id, starts a new RptcentRunFrame as an internal
 * operation, and runs the saved style with the clicked row's column values.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.npclient.system.OpRunHepler;
import com.callebex.npserver.rptcenter.pivottable.model.CallrptWrap;
import com.callebex.npserver.rptcenter.wrap.RptcentWrap;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;

public class CallrptlinkAction extends AbstractAction{
	
	String menuName;
	CallrptWrap rptWrap;
	HashMap<String, String> colValueMap;
	
	public CallrptlinkAction(String menuName, CallrptWrap rptWrap, HashMap<String, String> colValueMap) {
		super(menuName);
		this.menuName = menuName;
		this.rptWrap = rptWrap;
		this.colValueMap = colValueMap;
	}

	public void actionPerformed(ActionEvent e) {
		
		RptcentWrap wrap = RptcentWrap.downloadRpt(rptWrap.dirpath,
				rptWrap.rptname);
		if (wrap == null) {
			CMessageDialog.errorMessage((Frame) null, "错误", "下载报表失败");
			return;
		}
		// The operation id comes from the downloaded report's id, so closing it first keeps one
		// window per report.
		String opid = (wrap.id + ":query");
		String opname = (wrap.rptname + ":报表");
		OpRunHepler runhelper = new OpRunHepler();
		runhelper.closeOp(opid);
		RptcentRunFrame frame = new RptcentRunFrame();
		runhelper.runInternalOp(opid, opname, frame);
		frame.doRunRptstyle(wrap, rptWrap, colValueMap, rptWrap.stylename);
		
	}

}
