/*
 * Builds the property form for an action that calls a data bridge, filled from an LTranActionBase,
 * and lets the user choose the bridge plan, bridge name and call parameters through a
 * CallsbridgeparamsDlg. The constructor stores the Databridgewrap, the source logic table, the
 * backward transform and the action, then calls init(). createProppane fills each field from
 * actionbase. The parameter button first resolves the logic table named in the form, either the
 * source table or one found through ltranbackward. Plan, name and parameters are written straight
 * into actionbase only after the dialog returns OK.
 */
package com.callebex.npserver.databridge.actions;

import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LtranCallbridgeactionpropSetuppane extends LtranActionpropSetuppane {

	/**
	 * Only passed on to CallsbridgeparamsDlg; nothing else in this class reads it.
	 */
	Databridgewrap databridge;
	
	public LtranCallbridgeactionpropSetuppane(Databridgewrap databridge,
			Logictablewrap srclogictable, Ltranwrap ltranbackward,
			LTranActionBase actionbase) {
		super();
		// Stored before init(), so it is already present once the form exists and the parameter
		// dialog can be opened.
		this.databridge=databridge;
		// If creating the flavor fails, the exception is only printed, logictablenamedataflavor
		// keeps its earlier value and construction carries on.
		try {
			logictablenamedataflavor = new DataFlavor(
					LtranActionpropSetuppane.LogictableTransferable.class,
					"logictablename");
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.srclogictable = srclogictable;
		this.ltranbackward = ltranbackward;
		this.actionbase = actionbase;
		init();
		

	}

	@Override
	protected JPanel createProppane() {
		JPanel proppane = new JPanel();
		proppane.setLayout(new CFormlayout(2, 2));
		// 动作名
		proppane.add(new JLabel("动作名"));
		textActionname = new CPlainTextField();
		textActionname.setPreferredSize(new Dimension(400, 30));
		proppane.add(textActionname, new CFormlineBreak());
		textActionname.setText(actionbase.actionname);
		// 逻辑表名
		proppane.add(new JLabel("逻辑表名"));
		textSourcetarget = new CPlainTextField();
		textSourcetarget.setPreferredSize(new Dimension(100, 30));
		proppane.add(textSourcetarget);
		textSourcetarget.setEditable(false);
		textSourcetarget.setText(actionbase.sourcetarget);
		textLogictablename = new CPlainTextField();
		textLogictablename.setPreferredSize(new Dimension(400, 30));
		proppane.add(textLogictablename, new CFormlineBreak());
		textLogictablename.setText(actionbase.logictablename);
		// 数据库表名
		proppane.add(new JLabel("数据库表名"));
		textDbtablename = new CPlainTextField();
		textDbtablename.setPreferredSize(new Dimension(400, 30));
		proppane.add(textDbtablename, new CFormlineBreak());
		textDbtablename.setText(actionbase.dbtablename);
		// 数据桥方案名
		proppane.add(new JLabel("数据桥方案名"));
		textcalldatabridgeplan = new CPlainTextField();
		textcalldatabridgeplan.setPreferredSize(new Dimension(400, 30));
		proppane.add(textcalldatabridgeplan, new CFormlineBreak());
		textcalldatabridgeplan.setText(actionbase.calldatabridgeplan);
		// Read-only: the plan and bridge name change only through the parameter dialog, which also
		// writes them into actionbase.
		textcalldatabridgeplan.setEditable(false);
		// 数据桥名
		proppane.add(new JLabel("数据桥名"));
		textcalldatabridgename = new CPlainTextField();
		textcalldatabridgename.setPreferredSize(new Dimension(400, 30));
		proppane.add(textcalldatabridgename, new CFormlineBreak());
		textcalldatabridgename.setText(actionbase.calldatabridgename);
		textcalldatabridgename.setEditable(false);
		// 设置参数
		AbstractAction setupcallsps = new AbstractAction("调用参数") {
			@Override
			public void actionPerformed(ActionEvent e) {
				setupCallspparams();
			}

		};
		proppane.add(new JButton(setupcallsps), new CFormlineBreak());

		return proppane;
	}
	
	protected void setupCallspparams(){
		// Only an empty name is rejected; a name made of spaces passes this check and then fails
		// the lookup below with the not-found error.
		if (textLogictablename.getText().length() == 0) {
			CMessageDialog.errorMessage((Frame) null, "警告", "先设置逻辑表再设置要插入的表");
			return ;
		}

		String tablename = textLogictablename.getText();
		Logictablewrap logictable = null;
		// A name equal to the source table's name reuses srclogictable directly instead of asking
		// ltranbackward.
		if (srclogictable.logictablename.equals(tablename)) {
			// 发现就是原逻辑表
			logictable = srclogictable;
		} else {
			// 从逻辑表关系中寻找
			logictable = ltranbackward.getLogictable(textLogictablename
					.getText());
			if (logictable == null) {
				CMessageDialog.errorMessage((Frame) null, "错误", "找不到逻辑表:"
						+ textLogictablename.getText());
				return;
			}
		}
		CallsbridgeparamsDlg dlg = new CallsbridgeparamsDlg(
				"设置调用数据桥参数", ltranbackward.targetds, logictable,actionbase.calldatabridgeplan,actionbase.calldatabridgename,
				actionbase.callparams,databridge);
		dlg.pack();
		dlg.setVisible(true);
		// isOk is read as soon as setVisible returns, so this depends on the dialog blocking until
		// it is closed; on cancel nothing in the form or in actionbase changes.
		if (!dlg.isOk())
			return;
		this.textcalldatabridgeplan.setText(dlg.planField.getText().trim());
		this.textcalldatabridgename.setText(dlg.nameField.getText().trim());
		// Values are trimmed before they reach actionbase, e.g. a plan typed as " p1 " is stored
		// as "p1"; callparams is then replaced wholesale by the dialog's paramColumns.
		this.actionbase.calldatabridgeplan = this.textcalldatabridgeplan.getText();
		this.actionbase.calldatabridgename = this.textcalldatabridgename.getText();
		this.actionbase.callparams = dlg.paramColumns;

		
	}

}
