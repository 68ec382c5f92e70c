/*
 * Progress dialog for a report calculation, built on CDefaultProgress. It sets its title and adds
 * a centered button at the bottom whose action only calls close(). It packs after the button is
 * added, so the dialog's size includes the button, then centers itself over the owner frame.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.np.gui.control.CDefaultProgress;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * 报表计算进度对话框：显示计算过程的消息，show()模式显示直到计算结束调用close()，
 * 或用户按"中止查询"关闭(调用者随后中止查询)。
 */
public class RptProgress extends CDefaultProgress {
	public RptProgress(Frame owner) {
		super(owner);
		setTitle("报表计算");
		JPanel buttonpane = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonpane.add(new JButton(new AbstractAction("中止查询") {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		}));
		getContentPane().add(buttonpane, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}
}
