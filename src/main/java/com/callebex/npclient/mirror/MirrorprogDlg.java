/*
 * Modal progress dialog for MirrorDownload: a banner shows the URL and a summary line, and a bar
 * shows bytes received. The download thread pushes progress through notify and polls isStoped,
 * while the cancel button sets that flag and hides the dialog. Because the dialog is modal,
 * showing it blocks the caller until something hides it.
 */
package com.callebex.npclient.mirror;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.callebex.ide.dialog.StandardDialog;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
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

public class MirrorprogDlg  extends StandardDialog {
	Category logger = Category.getInstance(this.getClass());
	String description;
	/**
	 * banner and progressBar are only assigned in createBannerPanel and createContentPanel, so
	 * notify and log need those panels built first.
	 */
	private JProgressBar progressBar;
	int totalLength ;
	private BannerPanel banner;
	public MirrorprogDlg(Frame owner,String title,String desc,int filetotallength)
			throws HeadlessException {
		super(owner, title, true);
		this.description = desc;
		this.totalLength = filetotallength;
		// Starts with the same result the cancel action sets.
		this.setDialogResult(-1);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public JComponent createBannerPanel() {
		this.banner = new BannerPanel(description, description);
		banner.setFont(new Font("Tahoma", Font.PLAIN, 11));
		banner.setBackground(Color.WHITE);
		banner.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED)); 
		return banner;
	}

	public JComponent createContentPanel() {
		JPanel result = new JPanel();
		progressBar = new JProgressBar();
		progressBar.setMaximum(totalLength);
		Dimension d = new Dimension(300,20);
		progressBar.setPreferredSize(d);
		result.add(progressBar);
		return result;
	}

	public ButtonPanel createButtonPanel() {
		ButtonPanel buttons = new ButtonPanel();
		JButton cancelButton = new JButton();
		cancelButton.setName("CANCEL");
		// Sets stopped before hiding, so the next receiveBytes call on the download thread sees it
		// and aborts.
		cancelButton.setAction(new AbstractAction("中断下载") {
			public void actionPerformed(ActionEvent e) {
				stopped = true;
				setDialogResult(-1);
				MirrorprogDlg.this.setVisible(false);
				logger.debug("中断下载 action :notify dlg disposed");
			}
		});
		setDefaultCancelAction(cancelButton.getAction());
		buttons.addButton(cancelButton);
		buttons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return buttons;
	}
	
	private boolean stopped = false;

	
	/**
	 * Runs on the download thread, so the summary text is built here and the Swing update is
	 * posted with invokeLater. The maximum is reset on every call because the dialog is created
	 * with a total of 0 before the real length is known.
	 */
	public void notify(final int totalsize,final int downloadedsize,long usetimems) {
		final String summary = "已下载" +  StringUtil.bytes2string(downloadedsize) + "/" + StringUtil.bytes2string(totalsize) +"，速度:" + StringUtil.bytespeed2string(downloadedsize, usetimems);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				banner.setSubtitle(summary);
				progressBar.setValue(downloadedsize);
				progressBar.setMaximum(totalsize);
			}
		});
	}
	
	public void log(final String logmsg) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				banner.setSubtitle(logmsg);
			}
		});
	}
	
	/**
	 * Centers the dialog after it has been sized.
	 */
	public void pack() {
		super.pack();
		localCenter();
	}

	public boolean isStoped() {
		return stopped;
	}

	/**
	 * Wakes any thread waiting on this dialog's monitor, then hides it.
	 */
	public void close(int result) {
		synchronized (this) {
			this.notifyAll();
		}
		setVisible(false);
	}
	

	/**
	 * Demo showing the dialog with a 1048576-byte total.
	 */
	public static void main(String[] args) {
		DefaultNPParam.debug=1;
		MirrorprogDlg dlg = new MirrorprogDlg(null, "从镜像下载" , "下载产品公共管理", 1048576);
		dlg.pack();
		dlg.setVisible(true);
	}
}
