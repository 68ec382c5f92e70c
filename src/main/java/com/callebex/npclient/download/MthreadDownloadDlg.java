/*
 * Modal progress dialog for a multi-threaded download. Download threads call the two notify
 * overloads, which queue label, bar and block-map updates onto the event thread, and they call
 * hide() when done. A modal setVisible(true) blocks, so the end signal can come before, during or
 * after the dialog appears. The volatile finished flag and a 200 ms Swing timer that polls it
 * close the dialog in every one of these orders.
 */
package com.callebex.npclient.download;

import com.callebex.npserver.clientinstall.Blockinfo;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * 多线程下载的进度对话框(模态). 下载线程调notify报告进度, 结束时调hide();
 * hide()可以在setVisible(true)之前或之后、在任何线程调用.
 */
public class MthreadDownloadDlg extends JDialog {
	private static final long serialVersionUID = 1L;
	JLabel lbStatus = new JLabel("准备下载...");
	JProgressBar progress = new JProgressBar(0, 100);
	Antpanel antpanel = new Antpanel();
	/**
	 * Written by any thread in hide() and read on the event thread by setVisible and the timer,
	 * hence volatile.
	 */
	volatile boolean finished = false;
	Timer closeTimer;

	public MthreadDownloadDlg(Frame owner, String title) {
		super(owner, title, true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(lbStatus, BorderLayout.NORTH);
		cp.add(progress, BorderLayout.SOUTH);
		antpanel.setPreferredSize(new Dimension(400, 60));
		cp.add(antpanel, BorderLayout.CENTER);
		setLocationRelativeTo(owner);
		// 结束信号可能在对话框显示前到达, 定时检查
		closeTimer = new Timer(200, e -> {
			if (finished) {
				closeTimer.stop();
				super.hide();
			}
		});
	}

	/**
	 * @param total 文件总字节数
	 * @param downloaded 已下载字节数
	 * @param threadcount 下载线程数
	 */
	public void notify(final int total, final int downloaded, final int threadcount) {
		SwingUtilities.invokeLater(() -> {
			lbStatus.setText("已下载 " + downloaded + " / " + total + " 字节, " + threadcount + " 个线程");
			// Multiplies in long before dividing so large byte counts cannot overflow int, e.g.
			// 30,000,000 of 60,000,000 gives 50; a total of 0 or less shows 0 instead of dividing
			// by zero.
			progress.setValue(total <= 0 ? 0 : (int) (downloaded * 100L / total));
		});
	}

	public void notify(final ArrayList<Blockinfo> blocks) {
		SwingUtilities.invokeLater(() -> {
			antpanel.setBlocks(blocks);
			antpanel.repaint();
		});
	}

	public void setVisible(boolean b) {
		if (b) {
			// When hide() already ran, the modal show is skipped entirely so it never blocks with
			// nobody left to close it.
			if (finished) return;
			closeTimer.start();
		}
		super.setVisible(b);
	}

	/**
	 * 下载结束, 关闭对话框
	 */
	@SuppressWarnings("deprecation")
	public void hide() {
		finished = true;
		SwingUtilities.invokeLater(() -> {
			// Hides only a shown dialog; earlier signals are covered by the check in setVisible
			// and by closeTimer.
			if (isVisible()) super.hide();
		});
	}
}
