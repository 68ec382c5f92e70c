/*
 * Modal OK/Cancel dialog that edits a Scenario's server address and timing settings. The
 * constructor builds a form layout of labelled text fields. bind copies the scenario's values into
 * the fields as text, and onOk parses them back into the same object. bind must therefore be
 * called before the user can press OK.
 */
package com.callebex.npclient.presstest;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CPlainTextField;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class ScenarioDlg extends CDialogOkcancel {
	private CPlainTextField hostField;
	private CNumberTextField portField;
	private CPlainTextField contextField;
	private Scenario scenario;
	private CNumberTextField intervalField;
	private CNumberTextField incCountField;
	private CNumberTextField sleepTime1Field;
	private CNumberTextField sleepTime2Field;
	private CNumberTextField testLastSecField;

	public ScenarioDlg(Frame owner, String title) {
		// The true argument makes the dialog modal. The layout is built before localCenter so the
		// dialog's contents already exist when it is centred.
		super(owner, title, true);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		buildLayout();
		localCenter();
	}

	public void bind(Scenario scenario) {
		// The scenario reference is kept so that onOk writes into the same object; onOk fails with
		// a null scenario if bind was never called.
		this.scenario = scenario;
		hostField.setText(scenario.svrhost);
		portField.setText(scenario.svrport + "");
		contextField.setText(scenario.svrcontextname);

		intervalField.setText(scenario.intervalsec + "");
		incCountField.setText(scenario.inccount + "");
		testLastSecField.setText(scenario.testlastsec + "");
		sleepTime1Field.setText(scenario.sleeptime1 + "");
		sleepTime2Field.setText(scenario.sleeptime2 + "");
	}

	void buildLayout() {
		Container cp = getContentPane();
		// Controls added without a CFormlineBreak share a row with the next label. So the interval
		// and user-count fields sit on one row, and the two sleep times sit on another with "--"
		// between them.
		CFormlayout formlayout = new CFormlayout(2, 2);
		cp.setLayout(formlayout);
		Dimension dim = new Dimension(120, 27);
		Dimension dim2 = new Dimension(60, 27);
		cp.add(new JLabel("服务器IP"));
		hostField = new CPlainTextField();
		hostField.setPreferredSize(dim);
		cp.add(hostField, new CFormlineBreak());

		cp.add(new JLabel("服务端口"));
		portField = new CNumberTextField(0);
		portField.setPreferredSize(dim);
		cp.add(portField, new CFormlineBreak());

		cp.add(new JLabel("应 用 名"));
		contextField = new CPlainTextField();
		contextField.setPreferredSize(dim);
		cp.add(contextField, new CFormlineBreak());
		// The application name cannot be edited, so onOk writes back the shown value, trimmed.
		contextField.setEditable(false);

		cp.add(new JLabel("每间隔秒"));
		intervalField = new CNumberTextField(0);
		intervalField.setPreferredSize(dim2);
		cp.add(intervalField);

		cp.add(new JLabel("建用户"));
		incCountField = new CNumberTextField(0);
		incCountField.setPreferredSize(dim2);
		cp.add(incCountField, new CFormlineBreak());

		cp.add(new JLabel("间隔休息"));
		sleepTime1Field = new CNumberTextField(0);
		sleepTime1Field.setPreferredSize(dim2);
		cp.add(sleepTime1Field);

		cp.add(new JLabel("--"));

		sleepTime2Field = new CNumberTextField(0);
		sleepTime2Field.setPreferredSize(dim2);
		cp.add(sleepTime2Field);
		cp.add(new JLabel("秒"), new CFormlineBreak());

		cp.add(new JLabel("满员测试"));
		testLastSecField = new CNumberTextField(0);
		testLastSecField.setPreferredSize(dim2);
		cp.add(testLastSecField);
		cp.add(new JLabel("秒"), new CFormlineBreak());

		cp.add(createOkcancelPane(), new CFormlineBreak());
	}

	/**
	 * Fields are written in order, and Integer.parseInt throws on empty or non-numeric text. If
	 * the port is invalid, the host has already been changed and super.onOk is never reached.
	 */
	protected void onOk() {
		scenario.svrhost = hostField.getText().trim();
		scenario.svrport = Integer.parseInt(portField.getText());
		scenario.svrcontextname = contextField.getText().trim();

		scenario.intervalsec = Integer.parseInt(intervalField.getText());
		scenario.inccount = Integer.parseInt(incCountField.getText());
		scenario.testlastsec = Integer.parseInt(testLastSecField.getText());
		scenario.sleeptime1 = Integer.parseInt(sleepTime1Field.getText());
		scenario.sleeptime2 = Integer.parseInt(sleepTime2Field.getText());
		// Called only after every value has been written into the scenario.
		super.onOk();
	}
}
