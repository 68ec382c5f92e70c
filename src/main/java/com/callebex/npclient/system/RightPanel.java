/*
 * Splits the area vertically into a task list above and a message list below, and receives push
 * data through PushshowIF. Callers that may run off the Swing event thread pass in tasks and
 * messages, and each update is handed to the event thread before it touches a list. Appends are
 * queued, while clears block until they are done. The divider position is read from and written
 * back to MainPanelPositionHelper. A flag set by either list's action is read and reset by the
 * caller through isNotifystartimmediate and resetNotifystartimmediate.
 */
package com.callebex.npclient.system;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.pushplat.common.Pushinfo;
import com.callebex.npserver.pushplat.common.PushshowIF;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

/**
 * 右侧面板：上方为任务列表，下方为消息列表
 */
public class RightPanel extends JPanel implements PushshowIF {

	PushlistPanel taskPanel;
	PushlistPanel messagePanel;

	/**
	 * Set on the event thread by either list's listener; it stays true until
	 * resetNotifystartimmediate is called.
	 */
	private boolean notifyStartImmediately = false;

	// 任务列表中的推送信息
	Vector<Pushinfo> pushinfos = new Vector<Pushinfo>();
	Category logger = Category.getInstance(RightPanel.class);

	public RightPanel() {
		super();
		this.initSplitPane();
		this.initPushlistPanels();
		this.installPopupListener();
	}

	private void installPopupListener() {
		// The listener is on this panel itself, so only clicks that reach it and not a child
		// component open the menu, placed at the click point.
		this.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				getPopupMenu().show(RightPanel.this, e.getX(), e.getY());
			}
		});
		
	}

	private JPopupMenu popupMenu = null;
	
	protected JPopupMenu getPopupMenu() {
		// Built once on first use and reused for every later click.
		if(popupMenu==null){
			popupMenu = new JPopupMenu("刷新功能");
			JMenuItem item = new JMenuItem("立即刷新");
			item.setActionCommand("refresh");
			popupMenu.add(item);
		}
		return popupMenu;
	}

	private void initPushlistPanels() {
		taskPanel = new PushlistPanel("我的任务", new TaskPanelListener());
		taskPanel.setBorder(BorderFactory.createEmptyBorder());
		splitPane.setLeftComponent(taskPanel);

		messagePanel = new PushlistPanel("我的消息", new MessagePanelListener());
		messagePanel.setBorder(BorderFactory.createEmptyBorder());
		splitPane.setRightComponent(messagePanel);
	}

	class TaskPanelListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			notifyStartImmediately = true;
		}
	}

	class MessagePanelListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			notifyStartImmediately = true;
		}
	}

	private void initSplitPane() {
		// The custom layout ignores constraints, so the BORDER CENTER argument below has no effect
		// on placement.
		this.setLayout(new SplitLayout());
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		int rightbottomHeight = MainPanelPositionHelper.get().getRightbottomHeight();
		// The stored position is applied before DividerListener is added, so this first setting is
		// not written straight back to the helper.
		splitPane.setDividerLocation(rightbottomHeight);
		this.add(splitPane, BorderLayout.CENTER);
		this.splitPane.setBorder(BorderFactory.createEmptyBorder());
		splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new DividerListener());
		setBorder(BorderFactory.createEmptyBorder());
	}

	class SplitLayout implements LayoutManager {

		public void addLayoutComponent(String name, Component comp) {
		}

		public void layoutContainer(Container parent) {
			// Keeps a 10 px strip free on the right; for example, a 250 px wide panel gets a 240
			// px wide split pane.
			splitPane.setBounds(0, 0, RightPanel.this.getWidth()-10, RightPanel.this.getHeight());

		}

		public Dimension minimumLayoutSize(Container parent) {
			return null;
		}

		public Dimension preferredLayoutSize(Container parent) {
			return splitPane.getPreferredSize();
		}

		public void removeLayoutComponent(Component comp) {
		}

	}

	class DividerListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent evt) {
			Object newValue = evt.getNewValue();
			// The int location arrives boxed as an Integer, and any other value is ignored.
			if (newValue instanceof Integer) {
				Integer integer = (Integer) newValue;
				MainPanelPositionHelper.get().setRightbottomHeight(integer);
			}
		}

	}

	private JSplitPane splitPane;

	public void appendPushinfo(final Pushinfo pushinfo) {
		// The vector is updated at once on the calling thread, so getPushcount counts the entry
		// before the list shows it.
		pushinfos.add(pushinfo);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				taskPanel.appendPushinfo(pushinfo);
			}
		});
	}

	public void clear() {
		pushinfos.clear();
		Runnable runnable = new Runnable() {
			public void run() {
				taskPanel.clear();
			}
		};
		try {
			// Blocks the caller until the list is cleared. invokeAndWait throws an Error if called
			// on the event thread itself. Failures are printed, not rethrown.
			SwingUtilities.invokeAndWait(runnable);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		}
	}

	public int getPushcount() {
		return pushinfos.size();
	}

	public int getMinute() {
		// A fixed value of 30 that is returned to the PushshowIF caller.
		return 30;
	}

	public boolean isNotifystartimmediate() {
		return notifyStartImmediately;
	}

	public void resetNotifystartimmediate() {
		notifyStartImmediately = false;
	}

	public void appendmsg(final DBTableModel dm) {
		// Messages are not added to pushinfos, so getPushcount counts only tasks.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				messagePanel.appendmsg(dm);
			}
		});
	}

	public void clearmsg() {
		Runnable runnable = new Runnable() {
			public void run() {
				messagePanel.clear();
			}
		};
		try {
			SwingUtilities.invokeAndWait(runnable);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		}
	}

	public void updateStatus(String msg) {
		// 此面板不显示状态信息
	}

	public void resetDividePosition() {
		// Applies the position currently stored in the helper, which may differ from the one set
		// at construction.
		int rightbottomHeight = MainPanelPositionHelper.get().getRightbottomHeight();
		this.splitPane.setDividerLocation(rightbottomHeight);
	}

	// 从任务列表中移除指定的推送
	public void removePushid(String pushid){
		taskPanel.removePushid(pushid);
	}
}
