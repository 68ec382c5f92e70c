/*
 * Form panel that edits one DatabridgeMonitorSvrWrap in place. The constructor fills the name,
 * auto-start, run-mode radios, delay and hour/minute fields from the wrapper. Nothing is written
 * back until onConfirm parses, clamps and stores each value.
 */
package com.callebex.npserver.databridge.setup;

import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.npserver.databridge.wrapper.DatabridgeMonitorSvrWrap;

import java.awt.Dimension;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class MonitorsvrSetuppane extends JPanel {
	private CPlainTextField nameField;
	private JRadioButton delayRadio;
	private JRadioButton timedRadio;
	private CNumberTextField delayField;
	private CNumberTextField hourField;
	private CNumberTextField minuteField;
	public MonitorsvrSetuppane(DatabridgeMonitorSvrWrap mserver) {
		this.mserver = mserver;
		this.setLayout(new CFormlayout(2, 2));
		this.add(new JLabel("服务器名称"));
		nameField = new CPlainTextField();
		nameField.setPreferredSize(new Dimension(200, 30));
		this.add(nameField);
		nameField.setText(mserver.servername);
		autoStartBox = new JCheckBox("自动启动");
		this.add(autoStartBox, new CFormlineBreak());
		autoStartBox.setSelected(mserver.autostart);
		delayRadio = new JRadioButton("延时运行");
		timedRadio = new JRadioButton("定时运行");
		// The ButtonGroup keeps only one of the two run-mode radios selected at a time.
		ButtonGroup bg = new ButtonGroup();
		bg.add(delayRadio);
		bg.add(timedRadio);
		// 0 = delayed run, otherwise timed run
		if (mserver.exectimetype == 0) {
			delayRadio.setSelected(true);
		} else {
			timedRadio.setSelected(true);
		}
		this.add(delayRadio);
		this.add(new JLabel("延时毫秒"));
		delayField = new CNumberTextField(0);
		delayField.setPreferredSize(new Dimension(100, 30));
		this.add(delayField, new CFormlineBreak());
		delayField.setText(mserver.delaymicrosecond + "");
		this.add(timedRadio);
		hourField = new CNumberTextField(0);
		this.add(hourField);
		hourField.setText(mserver.fixtimehour + "");
		hourField.setPreferredSize(new Dimension(30, 30));
		this.add(new JLabel("时"));
		minuteField = new CNumberTextField(0);
		minuteField.setText(mserver.fixtimeminute + "");
		this.add(minuteField);
		minuteField.setPreferredSize(new Dimension(30, 30));
		this.add(new JLabel("分"), new CFormlineBreak());

	}
	/**
	 * The wrapper being edited; onConfirm assigns its fields directly.
	 */
	DatabridgeMonitorSvrWrap mserver;
	private JCheckBox autoStartBox;

	/**
	 * Copies the form back into mserver field by field. Empty or non-numeric text keeps the
	 * field's current value.
	 */
	public void onConfirm() {
		mserver.servername = nameField.getText().trim();
		mserver.autostart = autoStartBox.isSelected();
		// Only 0 or 1 is stored here, while the constructor treats any nonzero value as timed.
		mserver.exectimetype = delayRadio.isSelected() ? 0
				: 1;
		int delaytime = toInt(delayField.getText(), mserver.delaymicrosecond);
		// The delay has a floor of 1: "0" or "-5" stores 1. Unparsable text keeps the current
		// value, and the same floor then applies to it.
		if (delaytime <= 1)
			delaytime = 1;
		mserver.delaymicrosecond = delaytime;
		int hour = toInt(hourField.getText(), mserver.fixtimehour);
		// An out-of-range hour resets to 0 instead of keeping the current value, so "25" stores 0.
		if (hour < 0 || hour > 23)
			hour = 0;
		mserver.fixtimehour = hour;
		int minute = toInt(minuteField.getText(), mserver.fixtimeminute);
		// Minutes follow the same rule over 0 to 59, so "60" stores 0.
		if (minute < 0 || minute > 59)
			minute = 0;
		mserver.fixtimeminute = minute;
	}

	/**
	 * Trims before parsing, so " 15 " gives 15. Any NumberFormatException falls back to current.
	 */
	private int toInt(String text, int current) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return current;
		}
	}
}
