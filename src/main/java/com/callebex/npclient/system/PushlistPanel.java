/*
 * Shows a scrollable stack of clickable label buttons under a toolbar built from the given title
 * and listener. Push entries are kept in a map by push id, so a repeated push updates its button
 * in place. Each message row adds a new button that the map does not track. Clicking a push button
 * opens its operation and, for most frame types, queries the opened model with the push's
 * conditions; clicking a message opens operation 38. setBounds makes button widths follow the
 * panel width.
 */
package com.callebex.npclient.system;

import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.MMdeFrame;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.MultisteFrame;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.gui.tbar.TButton;
import com.callebex.np.gui.tbar.TButtonUI;
import com.callebex.npbi.client.design.BIReportFrame;
import com.callebex.npserver.pushplat.common.Pushinfo;
import com.callebex.npx.ap.Aphelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.apache.log4j.Category;

public class PushlistPanel extends JPanel {
	Category logger = Category.getInstance(PushlistPanel.class);
	private CFormlayout formLayout;
	String toolbarTitle;

	Font font = new Font("宋体", Font.PLAIN, 12);

	private ListoppaneToolbar toolbar;

	JPanel listPanel;
	SizedButton pendingButton = null;

	public PushlistPanel(String toolbartitle, ActionListener al) {
		this.setLayout(new BorderLayout());
		toolbarTitle = toolbartitle;
		setOpaque(true);
		setBackground(Color.white);
		setBorder(BorderFactory.createEmptyBorder());
		toolbar = new ListoppaneToolbar(toolbartitle, "刷新", al);
		add(toolbar, BorderLayout.NORTH);

		listPanel = createListPanel();
		JScrollPane sp = new JScrollPane(listPanel,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setBorder(BorderFactory.createEmptyBorder());
		add(sp, BorderLayout.CENTER);
	}

	// 创建滚动的内容面板
	JPanel createListPanel() {
		JPanel listPanel = new JPanel();
		listPanel.setOpaque(true);
		listPanel.setBackground(Color.white);
		listPanel.setBorder(BorderFactory.createEmptyBorder());
		// Kept in a field because setBounds calls layoutContainer on it directly.
		formLayout = new CFormlayout(0, 2);
		listPanel.setLayout(formLayout);
		return listPanel;
	}

	/**
	 * Holds only push buttons, keyed by push id, and has to stay in step with listPanel; clear and
	 * removePushid update both.
	 */
	HashMap<String, Object> buttons = new HashMap<String, Object>();

	public void appendPushinfo(Pushinfo pushinfo 
			) {
		// A known push id reuses its button, so its text and colour are refreshed without adding a
		// second row.
		SizedButton button = (SizedButton) buttons.get(pushinfo.getPushid());
		boolean add = true;
		if (button == null) {
			PushinfoAction op = new PushinfoAction(pushinfo);
			button = new SizedButton(op);
			buttons.put(pushinfo.getPushid(), button);
		} else {
			add = false;
		}

		StringBuffer sb = new StringBuffer();

		// Levels outside 1 to 3 keep the current foreground: the default for a new button, or the
		// earlier colour for a reused one.
		switch (pushinfo.getLevel()) {
		case 1:
			button.setForeground(Color.red);
			break;
		case 2:
			button.setForeground(Color.orange);
			break;
		case 3:
			button.setForeground(Color.black);
			break;
		}

		// The label is the name plus the row count, so a push named Orders with 5 rows reads
		// Orders(5).
		sb.append(pushinfo.getPushname());

		sb.append("(");
		sb.append(pushinfo.getRowcount() + "");

		sb.append(")");
		button.setText(sb.toString());
		button.setFont(font);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorder(BorderFactory.createEmptyBorder());
		button.setUI(new TButtonUI());
		button.setContentAreaFilled(true);
		button.setBackground(Color.white);
		button.setHorizontalAlignment(SwingConstants.LEFT);
		// Starts at the panel's current width, which is 0 before it is first laid out; setBounds
		// later resets it to that width minus 10.
		button.width = this.getWidth();
		if (add) {
			this.listPanel.add(button, new CFormlineBreak());
		}

		listPanel.revalidate();
		listPanel.repaint();
	}

	/**
	 * Each row adds a fresh button that never enters the buttons map, so removePushid cannot
	 * remove messages and only clear does.
	 */
	public void appendmsg(DBTableModel msgdm) {
		for (int i = 0; i < msgdm.getRowCount(); i++) {
			String msg = msgdm.getItemValue(i, "msg");
			String fromusername = msgdm.getItemValue(i, "fromusername");

			MessageAction op = new MessageAction();
			SizedButton button = new SizedButton(op);
			StringBuffer sb = new StringBuffer();
			sb.append("　　");
			// Pads the sender with full-width spaces to 6 characters, so Li becomes Li followed by
			// four such spaces before the message.
			sb.append(padRight(fromusername, 6));// 用户名宽度6
			sb.append(msg);

			button.setText(sb.toString());
			button.setFont(new Font("宋体", Font.PLAIN, 12));

			button.setMargin(new Insets(0, 0, 0, 0));
			button.setBorder(BorderFactory.createEmptyBorder());
			button.setUI(new TButtonUI());
			button.setContentAreaFilled(true);
			button.setForeground(Color.black);
			button.setBackground(Color.white);

			button.setHorizontalAlignment(SwingConstants.LEFT);
			button.width = this.getWidth();
			this.listPanel.add(button, new CFormlineBreak());
		}
		listPanel.revalidate();
		listPanel.repaint();

	}

	/**
	 * Reports its width and height fields as its preferred size, so the form layout sizes each row
	 * from the width set here and in setBounds.
	 */
	class SizedButton extends TButton {
		int width = 100;
		int height = 20;

		public SizedButton(Action action) {
			super(action);
		}

		public Dimension getPreferredSize() {
			return new Dimension(width, height);
		}
	}

	class PushinfoAction extends AbstractAction {
		Pushinfo pushinfo;

		public PushinfoAction(Pushinfo pushinfo) {
			this.pushinfo = pushinfo;
		}

		public void actionPerformed(ActionEvent e) {
			runPushOp(pushinfo);
		}
	}

	class MessageAction extends AbstractAction {
		public MessageAction() {
		}

		public void actionPerformed(ActionEvent e) {
			logger.info("run opid=38，进入消息");
			Clientframe.getInstance().runOp("38", false);
		}
	}

	// 删除所有标签
	public void clear() {
		for (int i = 0; i < listPanel.getComponentCount(); i++) {
			// Decrementing i after each removal keeps the index at 0, so the loop keeps removing
			// the first component until none remain.
			listPanel.remove(i--);
		}
		buttons.clear();
		repaint();
	}

	// 删除某一个推送类型
	public void removePushid(String pushid) {
		// Unknown ids are ignored; a found button leaves both the map and listPanel.
		SizedButton button = (SizedButton) buttons.remove(pushid);
		if (button != null) {
			listPanel.remove(button);
			invalidate();
			validate();
			repaint();
		}
	}

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// Each SizedButton of listPanel gets the new width less 10, then listPanel is laid out
		// again.
		int pw = 10;
		for (int i = 0; i < listPanel.getComponentCount(); i++) {
			Component c = listPanel.getComponent(i);
			if (c instanceof SizedButton) {
				((SizedButton) c).width = width - pw;
			}
		}
		formLayout.layoutContainer(listPanel);
	}

	void runPushOp(Pushinfo pushinfo) {
		// Opens the push's callopid operation and looks up the model it created, taking the master
		// model for an MdeFrame.
		COpframe opframe = Clientframe.getClientframe().runOp(
				pushinfo.getCallopid(), false);
		// Stays null for a BIReportFrame, so such a report is opened but never queried.
		CSteModel stemodel = null;
		if (opframe instanceof Steframe) {
			stemodel = ((Steframe) opframe).getCreatedStemodel();
		} else if (opframe instanceof MdeFrame) {
			stemodel = ((MdeFrame) opframe).getCreatedMdemodel()
					.getMasterModel();
		} else if (opframe instanceof MultisteFrame) {
			stemodel = ((MultisteFrame) opframe).getCreatedStemodel();
		} else if (opframe instanceof MMdeFrame) {
			stemodel = ((MMdeFrame) opframe).getCreatedStemodel();
		} else if (opframe instanceof BIReportFrame) {

		} else {
			// Also reached when runOp returns null, since instanceof never matches null.
			logger.error("不明要运行的窗口类型" + opframe);
			return;
		}

		// Op "12" opens without running the pushed filter; other ops with a model query with the
		// push's conditions.
		if (stemodel != null && !pushinfo.getCallopid().equals("12")) {
			stemodel.doQuery(Aphelper.filterApwheres(pushinfo.getFullwheres()));
		}
	}

	String padRight(String s, int targetLength) {
		// Appends full-width spaces until the target length is reached; a string already that long
		// is returned unchanged.
		while (s.length() < targetLength) {
			s = s + "　";
		}
		return s;
	}

	public JPanel getToolbar() {
		return toolbar;
	}
}
