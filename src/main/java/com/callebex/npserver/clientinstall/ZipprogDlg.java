/*
 * Shows a modal dialog with a status line and a progress bar for a running download. The owning
 * thread blocks in setVisible(true) until the dialog is hidden. Meanwhile a worker thread posts
 * updates through notify() and log(), which hand the label and bar changes to the Swing event
 * thread with invokeLater.
 */
package com.callebex.npserver.clientinstall;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

public class ZipprogDlg extends JDialog{
	private JProgressBar progressBar;
	private JLabel statusLabel;
	private JPanel bannerPanel;
	private boolean stopped=false;
	String desc;
	int totalLength;
	
	public ZipprogDlg(Frame owner, String title,String desc,int filetotallength) throws HeadlessException {
		// Modal, so showing the dialog blocks the caller; DISPOSE_ON_CLOSE lets the window's close
		// button end that wait.
		super(owner, title, true);
		this.desc=desc;
		this.totalLength=filetotallength;
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	
		statusLabel=new JLabel("");
		statusLabel.setPreferredSize(new Dimension(200, 27));

		setLayout(new BorderLayout());
		add(statusLabel,BorderLayout.NORTH);
		add(createContentPanel(),BorderLayout.CENTER);

		localCenter();
	}

	public  JComponent createBannerPanel() {
		bannerPanel=new JPanel();
		Font font=new Font("Tahoma", Font.PLAIN, 11);
		bannerPanel.setFont(font);
		bannerPanel.setBackground(Color.WHITE);
		bannerPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		return bannerPanel;
	}
	
	
	public  JComponent createContentPanel() {
		JPanel p = new JPanel();

		progressBar = new JProgressBar();
		// The maximum starts from the constructor argument and is replaced on every notify() call.
		progressBar.setMaximum(totalLength);
		progressBar.setPreferredSize(new Dimension(300, 20));
		p.add(progressBar);

		return p;
	}

	public  JPanel createButtonPanel() {
		JPanel p = new JPanel();
		JButton stopButton = new JButton();

		stopButton.setAction(new AbstractAction("中断下载") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Sets the flag read by isStoped() and hides the dialog, which ends a modal wait.
				stopped=true;
				setVisible(false);
			}
		});

		p.add(stopButton);
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return p;
	}

	/**
	 * Overloads rather than overrides Object.notify(), since the parameter list differs; it is
	 * called from the worker thread, so the label and bar are changed on the event thread.
	 */
	public void notify(int totalsize, int downloadedsize,long usetimems) {
		String statusText="已下载"+downloadedsize+"  /  "+totalsize;
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				statusLabel.setText(statusText);	
				progressBar.setValue(downloadedsize);
				progressBar.setMaximum(totalsize);
			}
		});
	}
	public void log(String logmsg){
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				statusLabel.setText(logmsg);	
			}
		});
	}

	@Override
	public void pack() {
		super.pack();
	}

	public boolean isStoped() {
		return stopped;
	}
	
	public void close(int result) {
		synchronized(this){
			// Wakes any threads waiting on this dialog's monitor before the dialog is hidden.
			notifyAll();
		}
		setVisible(false);
	}
	
	/**
	 * Centres using the preferred size; on a 1920×1080 screen a 320×60 dialog goes to (800, 510).
	 */
	public void localCenter(){
		Dimension win = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialog = getPreferredSize();
		setLocation((int) ((win.getWidth() - dialog.getWidth()) / 2.0),
				(int) ((win.getHeight() - dialog.getHeight()) / 2.0));
	}
}
