/*
 * Modal progress dialog that a download drives through P2pDownloadNotifyIF. Download code may call
 * notify and log from any thread; each update is handed to the Swing event thread with
 * invokeLater. The cancel button raises a flag that the download polls through isStoped. close
 * wakes any thread waiting on the dialog's monitor and then hides the dialog. The banner and
 * progress bar exist only after the create*Panel methods have run, so updates must not arrive
 * before that.
 */
package com.callebex.p2p.gui;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.callebex.ide.dialog.StandardDialog;
import com.callebex.np.util.DefaultNPParam;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.apache.log4j.Category;

public class P2pdownloadprogDlg extends StandardDialog implements
		P2pDownloadNotifyIF {
	Category logger = Category.getInstance(P2pdownloadprogDlg.class);
	String description;
	private JProgressBar progressBar;
	int filetotallength;
	private BannerPanel bannerPanel;
	/**
	 * Set only by the cancel action and never reset, so once a download is cancelled it stays
	 * cancelled for the life of this dialog.
	 */
	private boolean stopped = false;

	public P2pdownloadprogDlg(Frame owner, String title, String desc,
			int filetotallength) throws HeadlessException {
		super(owner, title, true);
		this.description = desc;
		this.filetotallength = filetotallength;
		// Starts at -1, the same value the cancel action sets, so the result reads as -1 unless
		// other code changes it.
		this.setDialogResult(-1);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public JComponent createBannerPanel() {
		bannerPanel = new BannerPanel(description, description);
		bannerPanel.setFont(new java.awt.Font("Tahoma", 0, 11));
		bannerPanel.setBackground(Color.WHITE);
		bannerPanel.setBorder(BorderFactory
				.createBevelBorder(BevelBorder.LOWERED));
		return bannerPanel;
	}

	public JComponent createContentPanel() {
		JPanel ct = new JPanel();
		progressBar = new JProgressBar();
		// Only a starting maximum; every notify call replaces it with the totalsize it is passed.
		progressBar.setMaximum(filetotallength);
		progressBar.setPreferredSize(new Dimension(300, 20));
		ct.add(progressBar);
		return ct;
	}

	public ButtonPanel createButtonPanel() {
		ButtonPanel pnl = new ButtonPanel();
		JButton cancelButton = new JButton();
		cancelButton.setName("CANCEL");
		cancelButton.setAction(new AbstractAction("中断下载") {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopped = true;
				setDialogResult(-1);
				setVisible(false);
				logger.debug("中断下载 action :notify dlg disposed");
			}
		});
		// Registers the cancel button's action as the dialog's default cancel action, so that path
		// also sets the stop flag.
		this.setDefaultCancelAction(cancelButton.getAction());
		pnl.addButton(cancelButton, ButtonPanel.CANCEL_BUTTON);
		
		pnl.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return pnl;
	}

	@Override
	public void notify(int totalsize, int downloadedsize, long usetimems) {
		// Builds the text on the calling thread so that only finished values are handed to the
		// event thread.
		final String message = "已下载"
				+ com.callebex.np.util.StringUtil.bytes2string(downloadedsize) + "/"
				+ com.callebex.np.util.StringUtil.bytes2string(totalsize) + "，速度:"
				+ com.callebex.np.util.StringUtil.bytespeed2string(downloadedsize,
						usetimems);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				bannerPanel.setSubtitle(message);
				progressBar.setValue(downloadedsize);
				progressBar.setMaximum(totalsize);
			}
		});
	}

	public void log(String logmsg) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				bannerPanel.setSubtitle(logmsg);
			}
		});
	}

	/**
	 * Centers the dialog after pack, because only then is its final size known.
	 */
	public void pack() {
		super.pack();
		localCenter();
	}

	@Override
	public boolean isStoped() {
		return stopped;
	}

	@Override
	public void close(int result) {
		// notifyAll is legal only while holding this object's monitor, which is why the
		// synchronized block is needed. The result argument is not used here.
		synchronized (this) {
			this.notifyAll();
		}
		this.setVisible(false);
	}

	/**
	 * Standalone preview with a 1 MB maximum and no download behind it.
	 */
	public static void main(String[] args) {
		DefaultNPParam.debug = 1;
		P2pdownloadprogDlg dlg = new P2pdownloadprogDlg(null, "下载模块。",
				"下载产品公共管理", 1024 * 1024);
		dlg.pack();
		dlg.setVisible(true);

	}
}
