/*
 * A modal date picker built on CDialogOkcancel. Changing either spinner rebuilds a 7 by 7 grid,
 * with weekday labels in the first row and up to six weeks of day buttons below. Clicking a day
 * stores that date at midnight in the default time zone and confirms the dialog, while cancel,
 * Escape or the window close clears it.
 */
package com.callebex.np.gui.control;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal date picker: year and month spinners above the days of the month; a click on a day
 * chooses it. getTimestamp() is the chosen day at 00:00:00, null when cancelled.
 */
public class CCalendar extends CDialogOkcancel {
	/**
	 * Used only to seed the spinners with the current year and month.
	 */
	Calendar cal = Calendar.getInstance();
	JSpinner spYear;
	JSpinner spMonth;
	/**
	 * One row of weekday labels plus six week rows of seven cells, which holds any month whatever
	 * weekday it starts on.
	 */
	JPanel dayspane = new JPanel(new GridLayout(7, 7, 2, 2));
	Timestamp timestamp = null;

	public CCalendar(Frame owner, String title) {
		super(owner, title, true);
		getContentPane().setLayout(new BorderLayout());
		JPanel top = new JPanel();
		spYear = new JSpinner(new SpinnerNumberModel(cal.get(Calendar.YEAR), 1900, 2999, 1));
		// The "0" pattern shows the year without a grouping separator, so it appears as 2024 and
		// not 2,024.
		spYear.setEditor(new JSpinner.NumberEditor(spYear, "0"));
		// Calendar.MONTH counts from 0, so 1 is added for display and buildDays subtracts it
		// again.
		spMonth = new JSpinner(new SpinnerNumberModel(cal.get(Calendar.MONTH) + 1, 1, 12, 1));
		top.add(spYear);
		top.add(new JLabel("年"));
		top.add(spMonth);
		top.add(new JLabel("月"));
		ChangeListener cl = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				buildDays();
			}
		};
		spYear.addChangeListener(cl);
		spMonth.addChangeListener(cl);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(dayspane, BorderLayout.CENTER);
		JPanel bottom = new JPanel();
		// This is the only button. Confirming happens through a click on a day.
		JButton btn = new JButton("取消");
		btn.setActionCommand("cancel");
		btn.addActionListener(this);
		bottom.add(btn);
		getContentPane().add(bottom, BorderLayout.SOUTH);
		buildDays();
		pack();
		localCenter();
	}

	private void buildDays() {
		// Removing first keeps rebuilds from piling up cells in the grid.
		dayspane.removeAll();
		String[] weeks = { "日", "一", "二", "三", "四", "五", "六" };
		for (String w : weeks)
			dayspane.add(new JLabel(w, SwingConstants.CENTER));
		int year = ((Number) spYear.getValue()).intValue();
		int month = ((Number) spMonth.getValue()).intValue() - 1;
		Calendar c = Calendar.getInstance();
		// clear() zeroes the time fields, so c is exactly the first of the month at midnight.
		c.clear();
		c.set(year, month, 1);
		// Sunday gives 0. For example, a month whose first day is a Wednesday has DAY_OF_WEEK 4
		// and first 3, so cells 0 to 2 are blank and cell 3 holds day 1.
		int first = c.get(Calendar.DAY_OF_WEEK) - 1;
		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		Calendar today = Calendar.getInstance();
		// 42 is six rows of seven cells. In a 31-day month that starts on a Saturday (first = 6),
		// day 31 lands in cell 36 and cells 37 to 41 are blank.
		for (int i = 0; i < 42; i++) {
			final int day = i - first + 1;
			if (day < 1 || day > days) {
				dayspane.add(new JLabel(""));
				continue;
			}
			JButton b = new JButton(String.valueOf(day));
			b.setMargin(new java.awt.Insets(1, 1, 1, 1));
			// Today's date is shown in red, and only when the spinners show the current month.
			if (year == today.get(Calendar.YEAR) && month == today.get(Calendar.MONTH)
					&& day == today.get(Calendar.DAY_OF_MONTH))
				b.setForeground(Color.RED);
			// Final copies let the listener below capture this month's year and month.
			final int y = year, m = month;
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Calendar sel = Calendar.getInstance();
					// clear() makes the chosen time 00:00:00.000 in the default time zone.
					sel.clear();
					sel.set(y, m, day);
					// Set before onOk so that getTimestamp already sees it once the modal dialog
					// returns.
					timestamp = new Timestamp(sel.getTimeInMillis());
					onOk();
				}
			});
			dayspane.add(b);
		}
		// Components were replaced after layout, so the panel must be laid out and painted again.
		dayspane.revalidate();
		dayspane.repaint();
	}

	protected void onCancel() {
		// Also reached through Escape and the window close button, because CDialog sends both to
		// onCancel.
		timestamp = null;
		super.onCancel();
	}

	public Timestamp getTimestamp() {
		return ok ? timestamp : null;
	}
}
