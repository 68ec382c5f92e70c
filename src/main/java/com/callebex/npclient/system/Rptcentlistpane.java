/*
 * Shows the reports of one directory as a column of flat, left-aligned buttons in a vertically
 * scrolling panel under a title label. bind() records the directory in curDir and rebuilds the
 * buttons from its report list. A click runs ReportAction, which calls openReport: it checks the
 * user's query right, downloads the report file under conf/, loads it, drops styles the user may
 * not query unless they hold the edit right, then opens it in a RptcentRunFrame. openReport reads
 * curDir, so bind must run before any button is clicked.
 */
package com.callebex.npclient.system;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.tbar.TButton;
import com.callebex.np.gui.tbar.TButtonUI;
import com.callebex.npclient.download.MThreadDownloadhelper;
import com.callebex.npserver.rptcenter.setup.RptauthInfo;
import com.callebex.npserver.rptcenter.setup.RptcentRunFrame;
import com.callebex.npserver.rptcenter.setup.RptstyleauthInfo;
import com.callebex.npserver.rptcenter.wrap.RptcentWrap;
import com.callebex.npserver.rptcenter.wrap.RptcentdirWrap;
import com.callebex.npserver.rptcenter.wrap.RptstyleWrap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * 报表目录清单面板
 */

public class Rptcentlistpane extends JPanel {

	/**
	 * Form-layout panel that holds the report buttons; ReportButton reads its width to size
	 * itself, and bind clears and refills it.
	 */
	private JComponent reportPanel;

	private JLabel titleLabel;

	public Rptcentlistpane() {
		setLayout(new BorderLayout());
		setOpaque(true);
		setBackground(Color.white);
		setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
		add(createTitlePanel(), BorderLayout.NORTH);
		add(createReportPane(), BorderLayout.CENTER);
	}

	/**
	 * Assigns reportPanel and wraps it in a scroll pane with horizontal scrolling turned off,
	 * because the buttons are sized to the panel width.
	 */
	JComponent createReportPane() {
		reportPanel = new JPanel();
		reportPanel.setBackground(Color.white);
		CFormlayout formlayout = new CFormlayout(5, 3);
		reportPanel.setLayout(formlayout);
		JScrollPane sp = new JScrollPane(reportPanel);
		sp.setBorder(BorderFactory.createLineBorder(new java.awt.Color(211,211,211),1));
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		return sp;
	}

	private Component createTitlePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEADING));
		// Placeholder text; bind replaces it with the directory name.
		titleLabel = new JLabel("报表分析abc");
		panel.add(titleLabel);
		titleLabel.setFont(new java.awt.Font("宋体", 1, 12));
		return panel;
	}
	
	/**
	 * 建一个buttom用于加在report
	 * @param wrap
	 * @return
	 */
	ReportButton createReportButton(RptcentWrap wrap) {
		// Each button gets its own action bound to this wrap; the text is set afterwards so the
		// report name replaces the action's empty name.
		ReportButton bt = new ReportButton(new ReportAction(wrap));
		bt.setText(wrap.rptname);
		return bt;
	}
	
	/**
	 * call openReport when report clicked
	 *
	 */
	class ReportAction extends AbstractAction {
		RptcentWrap wrap;
		public ReportAction(RptcentWrap wrap) {
			super("");
			this.wrap=wrap;
		}
		public void actionPerformed(ActionEvent e) {
			openReport(wrap);
		}
	}

	class ReportButton extends TButton {
		public ReportButton(Action a) {
			super(a);
			setFont(new java.awt.Font("宋体", 0, 12));
			setMargin(new Insets(0,0,0,0));
			setBorder(BorderFactory.createEmptyBorder());
			setContentAreaFilled(true);
			setForeground(Color.black);
			setBackground(Color.white);
			setHorizontalAlignment(SwingConstants.LEFT);		
		}
		
		/**
		 * 使用TButtonUI绘制
		 */
		public void updateUI() {
			setUI(new TButtonUI());
		}
		
		/**
		 * 长度等于父panel长度
		 */
		public Dimension getPreferredSize() {
			// Width follows the report panel minus 10 at a height of 21, so a 310-pixel panel
			// gives 300x21; before reportPanel exists the fallback is 200x27.
			if(reportPanel!=null) {
				return new Dimension(reportPanel.getWidth() - 10,21);
			}
			return new Dimension(200,27);
		}
	}

	// 显示的分组
	RptcentdirWrap curDir;

	public void bind(RptcentdirWrap dir) {
		curDir = dir;
		titleLabel.setText("报表分析:"+dir.dirname);
		// 清空reportPanel 上的报表按钮
		while (reportPanel.getComponentCount() > 0) {
			// Removes index 0 until the panel is empty, dropping every old button before the new
			// ones are added.
			reportPanel.remove(0);
		}
		// The same constraint object is passed for every button added below.
		CFormlineBreak cfb=new CFormlineBreak();
		// 把目录下的报表，用buttom显示
		for (RptcentWrap report : (Vector<RptcentWrap>) (Vector) dir.reports) {

			// dir.reports is cast through a raw Vector so it can be iterated as RptcentWrap; an
			// element of another type fails here with ClassCastException.
			ReportButton bt = createReportButton(report);
			reportPanel.add(bt,cfb);
		}
		// Revalidate and repaint are needed so the layout and the screen pick up the changed
		// children.
		reportPanel.revalidate();
		reportPanel.repaint();
	}
	
	/**
	 * 打开一个报表
	 * @param report
	 */
	void openReport(RptcentWrap report) {
		// Permission is looked up from the bound directory's parent ids and id, the report id, and
		// the current user's id and role.
		Userruninfo userruninfo = ClientUserManager.getCurrentUser();
		RptauthInfo auth = RptauthInfo.getAuth(curDir.parentdirids,
				curDir.dirid, report.id, userruninfo.getUserid(), userruninfo
						.getRoleid());
		// Without the query right an error is shown and nothing is downloaded.
		if (!auth.isQueryflag()) {
			CMessageDialog
					.errorMessage((Frame) null, "无权编辑", "你查询报表:" + report.rptname);
			return;
		}
		// 先把报表下载到本地
		File localRptFile = new File("conf/" + curDir.getPath(),
				report.rptname + ".rptcent");
		// The local file is conf/<directory path>/<report name>.rptcent, relative to the working
		// directory; missing parent directories are created first.
		if (!localRptFile.getParentFile().exists())
			localRptFile.getParentFile().mkdirs();
		RptcentWrap rptwrap;
		try {
			// A failed download or a failed parse both land in the catch, which shows the
			// exception message and stops before any frame is opened.
			downloadReport(curDir, report.rptname, localRptFile);
			rptwrap = RptcentWrap.create(localRptFile);
		} catch (Exception e) {
			CMessageDialog.errorMessage(Clientframe.getClientframe(), "下载报表错误", e
					.getMessage());
			return;
		}
		// 如果有样式控制，需要过滤掉无权的样式
		if (!auth.isEditflag()) {
			// Only users without the edit right get this filtering; a style with no permission
			// record stays visible.
			for (int x = 0; x < rptwrap.rptstyles.size(); x++) {
				RptstyleWrap styleWrap = rptwrap.rptstyles.get(x);
				RptstyleauthInfo styleauth = RptstyleauthInfo.getAuth(rptwrap.id,
						styleWrap.stylename, userruninfo.getUserid(), userruninfo
								.getRoleid());
				// 样式权限没有定义时可以访问
				if (styleauth != null) {
					if (!styleauth.isQueryflag()) {
						rptwrap.rptstyles.remove(x);
						// Stepping back after a removal revisits the same index, which now holds
						// the next style: removing index 1 of 3 moves the old index 2 to 1, and
						// the loop's x++ returns to 1.
						x--;
					}
				}
			}
		}
		// Any op already running under the same "<id>:query" key is closed before the new run
		// frame is registered under that key.
		String opkey = rptwrap.id+":query";
		String opname = rptwrap.rptname+":报表";	
		OpRunHepler helper = new OpRunHepler();
		helper.closeOp(opkey);
		RptcentRunFrame btnRunFrame = new RptcentRunFrame();
		helper.runInternalOp(opkey, opname, btnRunFrame);
		// The run frame receives the style-filtered wrap together with the downloaded file.
		btnRunFrame.doRunRpt(curDir, rptwrap,localRptFile);
	}
	
	/**
	 * Sends the directory path and report name as request parameters and has the helper write the
	 * file into the parent folder under its own name; a false result is turned into an Exception
	 * carrying the helper's message, which openReport displays.
	 */
	private void downloadReport(RptcentdirWrap dir,String rptname,File localRptFile) throws Exception {
		MThreadDownloadhelper helper = new MThreadDownloadhelper();
		String title = "下载";
		String downloadfilelabel = "rptcent:下载报表文件";
		ParamCommand params = new ParamCommand();
		params.addParam("rptdirpath", dir.getPath());
		params.addParam("rptname", rptname);
		Frame mframe = null;
		boolean success = helper.download(mframe, title, downloadfilelabel,
				params, localRptFile.getParentFile(), localRptFile
						.getName());
		if (!success) {
			// 下载错误
			throw new Exception(helper.getErrormessage());
		}
	}

}
