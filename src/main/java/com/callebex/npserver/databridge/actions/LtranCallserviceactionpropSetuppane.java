/*
 * Builds the property form for a call-service action and edits the service name and its call
 * parameters through a CallserviceparamsDlg. The constructor stores its arguments, including the
 * Databridgewrap that is handed to the dialog, before calling init(). The parameter button first
 * resolves the logic table named in the form, from the source table or through ltranbackward. It
 * then opens the dialog with the current service-name text and actionbase.callparams. On OK the
 * trimmed service name and the dialog's updateSets go straight into actionbase.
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

public class LtranCallserviceactionpropSetuppane extends
		LtranActionpropSetuppane {

	Databridgewrap databridge;

	public LtranCallserviceactionpropSetuppane(Databridgewrap databridge,
			Logictablewrap srclogictable, Ltranwrap ltranbackward,
			LTranActionBase actionbase) {
		super();
		this.databridge = databridge;
		// A failure here is only printed; construction and init() still go ahead.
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
		// 服务名
		proppane.add(new JLabel("服务名"));
		textcallservicename = new CPlainTextField();
		textcallservicename.setPreferredSize(new Dimension(400, 30));
		// Added without a line break, so the parameter button below shares the service-name row.
		proppane.add(textcallservicename);
		textcallservicename.setText(actionbase.callservicename);
		// Read-only; only the parameter dialog changes the service name.
		textcallservicename.setEditable(false);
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

	protected void setupCallspparams() {
		// Only an empty name is rejected; spaces pass here and then fail the lookup with the
		// not-found error.
		if (textLogictablename.getText().length() == 0) {
			CMessageDialog.errorMessage((Frame) null, "警告", "先设置逻辑表再设置要插入的表");
			return;
		}

		String tablename = textLogictablename.getText();
		Logictablewrap logictable = null;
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
		CallserviceparamsDlg dlg = new CallserviceparamsDlg("设置调用服务参数",
				ltranbackward.targetds, logictable,
				textcallservicename.getText(), actionbase.callparams, databridge);
		dlg.pack();
		dlg.setVisible(true);
		// The result is read after setVisible returns; on cancel the form and actionbase stay
		// unchanged.
		if (!dlg.isOk())
			return;
		this.textcallservicename.setText(dlg.serviceField.getText().trim());
		actionbase.callservicename = dlg.serviceField.getText().trim();
		// Replaces the whole parameter set rather than merging it with the old one.
		this.actionbase.callparams = dlg.updateSets;

	}

}
