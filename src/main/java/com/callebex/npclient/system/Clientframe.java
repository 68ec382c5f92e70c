/*
 * Main client window that shows the navigation panel as the home tab and each running function's
 * root pane as another card in a CardLayout panel, with a custom TRootpane supplying the tab
 * strip. The tabPages vector and the card panel stay in step: index 0 is always the home page, and
 * each Tabpage's key is the name of its card. A static instance field points to the newest window,
 * and constructing a new one first releases and disposes the previous one. Menu actions, status
 * text, wait cursors and shutdown all go through this window, while running and closing functions
 * is handed to OpRunHepler.
 */
package com.callebex.npclient.system;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.client.RemoteConnector;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.SetcursorHelper;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.presstest.ScriptRecorder;
import com.callebex.npclient.system.tabheadw.TRootpane;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import org.apache.log4j.Category;

/**
 * 客户端主窗口. 首页是功能导航(NavigatePanel); 运行的每个功能占一个页签,
 * 功能窗口(COpframe)的内容放进主窗口显示, 它自己的窗口不显示.
 * 同一时刻只有一个主窗口, 切换角色时新建的主窗口替代旧的.
 */
public class Clientframe extends CFrame {
	private static final long serialVersionUID = 1L;
	static Category logger = Category.getInstance(Clientframe.class);
	/**
	 * The window most recently constructed; the static setStatus does nothing while it is still
	 * null.
	 */
	private static Clientframe instance = null;

	/**
	 * 一个页签: 功能号, 功能窗口, 及放在主窗口中的内容
	 */
	public class Tabpage {
		public String opid;
		public COpframe frame;
		String key;
		JComponent comp;

		Tabpage(String opid, COpframe frame, JComponent comp) {
			this.opid = opid;
			this.frame = frame;
			this.comp = comp;
			// The pre-increment gives the home page key "1", the next tab "2", and so on; the
			// counter only grows, so keys are never reused within one window.
			this.key = String.valueOf(++tabseq);
		}

		/**
		 * 从主窗口移走该页签的内容
		 */
		public void release() {
			// Setting comp to null makes a second call do nothing and makes activeComp fall back
			// to the root pane for this tab; the Tabpage itself stays in tabPages.
			if (comp != null) {
				cursorhelpermap.remove(comp);
				cardpanel.remove(comp);
				cardpanel.revalidate();
				cardpanel.repaint();
				comp = null;
			}
		}
	}

	private int tabseq = 0;
	private Vector<Tabpage> tabPages = new Vector<Tabpage>();
	/**
	 * Compared in onActiveIndex to skip re-showing the tab that is already current.
	 */
	private int activeindex = -1;
	private CardLayout cardlayout = new CardLayout();
	private JPanel cardpanel = new JPanel(cardlayout);
	private NavigatePanel mainpanel;
	private OpRunHepler runHelper;
	private JLabel statusLabel = new JLabel(" ");
	private JLabel infoLabel = new JLabel(" ");
	/**
	 * Wait-cursor helpers cached per tab component, so setDefaultcursor restores the cursor
	 * through the same helper that set the wait cursor.
	 */
	private HashMap<JComponent, SetcursorHelper> cursorhelpermap = new HashMap<JComponent, SetcursorHelper>();

	/**
	 * @param title 窗口标题, null时用npcofig.txt的mainwintitle
	 */
	public Clientframe(String title) {
		super(title != null ? title : (DefaultNPParam.mainwintitle != null ? DefaultNPParam.mainwintitle : "NP"));
		// The static instance switches to this window first; only then are the old window's
		// functions marked closed, freed and its window disposed.
		Clientframe old = instance;
		instance = this;
		if (old != null) {
			old.releaseAll();
			old.dispose();
		}
		// OpRunHepler取主窗口和页签表, 所以先建首页再建它
		mainpanel = new NavigatePanel();
		Tabpage home = new Tabpage("", null, mainpanel);
		tabPages.add(home);
		cardpanel.add(mainpanel, home.key);
		runHelper = new OpRunHepler();
		((TRootpane) getRootPane()).addTab("首页");
		// Set after the home tab exists, so a first onActiveIndex(0) returns early; the home card
		// is visible anyway because it is the first card added to the CardLayout.
		activeindex = 0;

		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(cardpanel, BorderLayout.CENTER);
		cp.add(createStatusbar(), BorderLayout.SOUTH);
		cardpanel.setPreferredSize(new Dimension(1024, 680));
		setJMenuBar(createMenubar());

		// Closing the window is routed through closeFrame, so running functions can stop it and
		// the logout request is sent.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeFrame();
			}
		});
		setExtendedState(MAXIMIZED_BOTH);
	}

	/**
	 * Supplies the TRootpane that every getRootPane() cast in this class relies on; its listener
	 * reads tabPages only when a tab event fires.
	 */
	protected JRootPane createRootPane() {
		TRootpane rp = new TRootpane(new TRootpane.TabListener() {
			public void tabSelected(int index) {
				onActiveIndex(index);
			}

			public void tabClosing(int index) {
				// The home page at index 0 can never be closed and out-of-range indexes are
				// ignored; a function tab is closed only when its frame's canClosewindow agrees.
				if (index <= 0 || index >= tabPages.size()) return;
				COpframe frm = tabPages.get(index).frame;
				if (frm != null && frm.canClosewindow()) {
					frm.closeWindow();
				}
			}
		});
		rp.setOpaque(true);
		return rp;
	}

	JPanel createStatusbar() {
		JPanel bar = new JPanel(new BorderLayout());
		bar.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		// The operator, role and department text is read once here, so it stays fixed for the life
		// of this window.
		Userruninfo u = ClientUserManager.getCurrentUser();
		bar.add(new JLabel("操作员:" + u.getUsername() + "  角色:" + u.getRolename() + "  部门:"
				+ u.getDeptname() + "    "), BorderLayout.WEST);
		bar.add(statusLabel, BorderLayout.CENTER);
		infoLabel.setForeground(Color.red);
		bar.add(infoLabel, BorderLayout.EAST);
		return bar;
	}

	JMenuBar createMenubar() {
		JMenuBar mb = new JMenuBar();
		JMenu menu = new JMenu("系统");
		menu.add(menuItem("快速功能", KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_DOWN_MASK),
				e -> runHelper.quickOp()));
		menu.add(menuItem("添加我的功能", null, e -> addMyop()));
		menu.add(menuItem("切换角色", null, e -> {
			SwitchroleDialog dlg = new SwitchroleDialog(this);
			dlg.pack();
			dlg.setVisible(true);
		}));
		menu.add(menuItem("锁屏", KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK), e -> {
			LockScreenDialog dlg = new LockScreenDialog(this);
			dlg.pack();
			dlg.setVisible(true);
		}));
		menu.add(menuItem("系统信息", null, e -> {
			ShowsysinfoDlg dlg = new ShowsysinfoDlg(this);
			dlg.pack();
			dlg.setVisible(true);
		}));
		menu.add(menuItem("APP登录地址", null, e -> {
			try {
				AppLoginDialog dlg = new AppLoginDialog(this);
				dlg.pack();
				dlg.setVisible(true);
			} catch (Exception ex) {
				errorMessage("错误", ex.getMessage());
			}
		}));
		menu.add(menuItem("恢复默认布局", null, e -> mainpanel.resizeByDefault()));
		menu.add(menuItem("停止录制", null, e -> ScriptRecorder.getInstance().stop()));
		menu.addSeparator();
		menu.add(menuItem("退出", null, e -> closeFrame()));
		mb.add(menu);
		return mb;
	}

	/**
	 * A null key stroke leaves the item without an accelerator.
	 */
	JMenuItem menuItem(String text, KeyStroke key, ActionListener l) {
		JMenuItem item = new JMenuItem(text);
		if (key != null) item.setAccelerator(key);
		item.addActionListener(l);
		return item;
	}

	/**
	 * Nothing happens when the dialog is cancelled or yields no opid. Otherwise the opid is stored
	 * on the server, the favourites are fetched again and the navigation panel redraws them; a
	 * send failure or a refusal arrives from NpopManager as a RuntimeException and is shown as an
	 * error message.
	 */
	void addMyop() {
		SelectMyOPDlg dlg = new SelectMyOPDlg(this);
		dlg.pack();
		dlg.setVisible(true);
		if (!dlg.isOk() || dlg.getOpid() == null) return;
		try {
			NpopManager.getInst().addMyOp(dlg.getOpid());
			NpopManager.getInst().fetchFavoriteop();
			mainpanel.showFavorite();
		} catch (Exception ex) {
			errorMessage("错误", ex.getMessage());
		}
	}

	/**
	 * Both static accessors return the same field.
	 */
	public static Clientframe getClientframe() {
		return instance;
	}

	public static Clientframe getInstance() {
		return instance;
	}

	/**
	 * 在主窗口的状态栏显示
	 */
	public static void setStatus(String msg) {
		if (instance != null) {
			instance.statusLabel.setText(msg);
		}
	}

	/**
	 * 在状态栏右边用红字提示
	 */
	public void setInfoMessage(String msg) {
		infoLabel.setText(msg);
	}

	public NavigatePanel getMainpanel() {
		return mainpanel;
	}

	public OpRunHepler getRunHelper() {
		return runHelper;
	}

	public COpframe runOp(String opid, boolean runbackground) {
		return runHelper.runOp(opid, runbackground);
	}

	public COpframe runOp(String opid, boolean runbackground, boolean checkauth) {
		return runHelper.runOp(opid, runbackground, checkauth);
	}

	/**
	 * 服务器重启后提示重新登录
	 */
	public boolean needreboot() {
		return mainpanel.needreboot();
	}

	/**
	 * 页签表, 第0个是首页
	 */
	public Vector<Tabpage> getTabpages() {
		return tabPages;
	}

	/**
	 * 把功能窗口的内容作为新页签加在最后
	 */
	public void addTabpage(String opid, String opname, COpframe frame) {
		// A Swing component has only one parent, so adding the function's root pane to the card
		// panel takes it out of the function's frame. The tab is appended but not activated, and
		// its label falls back to the opid when opname is null.
		JRootPane comp = frame.getRootPane();
		Tabpage tp = new Tabpage(opid, frame, comp);
		tabPages.add(tp);
		cardpanel.add(comp, tp.key);
		((TRootpane) getRootPane()).addTab(opname == null ? opid : opname);
	}

	/**
	 * 显示第index个页签
	 */
	public void onActiveIndex(int index) {
		// Re-selecting the current tab does nothing, so onActived fires only on a real switch. For
		// a function tab the active opid is passed to RemoteConnector before onActived; the home
		// page has no frame and skips both.
		if (index < 0 || index >= tabPages.size() || index == activeindex) return;
		activeindex = index;
		Tabpage tp = tabPages.get(index);
		cardlayout.show(cardpanel, tp.key);
		((TRootpane) getRootPane()).setActiveindex(index);
		if (tp.frame != null) {
			RemoteConnector.setActiveopid(tp.opid);
			tp.frame.onActived();
		}
	}

	/**
	 * 只设当前页签号; -1使下一次onActiveIndex一定重新显示
	 */
	public void setActiveindex(int index) {
		activeindex = index;
	}

	/**
	 * 把功能的页签提到前面
	 */
	public void activeOpid(String opid) {
		// The loop starts at 1 because the home entry has an empty opid and no frame; with
		// duplicate opids the first tab wins, and an unknown opid changes nothing.
		for (int i = 1; i < tabPages.size(); i++) {
			if (tabPages.get(i).opid.equals(opid)) {
				onActiveIndex(i);
				return;
			}
		}
	}

	/**
	 * 关闭功能的页签
	 */
	public void closeTablImpl(String opid) {
		runHelper.CloseAndRemovenode(opid);
	}

	/**
	 * Falls back to the root pane when no tab index is valid or the active tab's content has
	 * already been released.
	 */
	JComponent activeComp() {
		if (activeindex >= 0 && activeindex < tabPages.size() && tabPages.get(activeindex).comp != null) {
			return tabPages.get(activeindex).comp;
		}
		return getRootPane();
	}

	/**
	 * 当前页签显示等待光标
	 */
	public void setWaitcursor() {
		JComponent comp = activeComp();
		// The helper is created once and kept, so setDefaultcursor can find it later. If the
		// active tab changes in between, setDefaultcursor looks up the new tab instead, and the
		// earlier helper is reset only by clearCursorhelpermap.
		SetcursorHelper helper = cursorhelpermap.get(comp);
		if (helper == null) {
			helper = new SetcursorHelper(comp);
			cursorhelpermap.put(comp, helper);
		}
		helper.setWaitcursor();
	}

	public void setDefaultcursor() {
		SetcursorHelper helper = cursorhelpermap.get(activeComp());
		if (helper != null) {
			helper.setDefaultcursor();
		}
	}

	/**
	 * 丢掉记下的光标(页签关闭后)
	 */
	public void clearCursorhelpermap() {
		// Every cached helper restores the default cursor before the map is emptied, so no
		// component is left showing the wait cursor.
		for (SetcursorHelper helper : cursorhelpermap.values()) {
			helper.setDefaultcursor();
		}
		cursorhelpermap.clear();
	}

	/**
	 * 旧主窗口让位时, 放掉其中运行的功能
	 */
	void releaseAll() {
		// Starts at 1 to skip the home page. Each function is marked closed before its memory is
		// freed and its content leaves the card panel; tabPages keeps its entries, and the
		// running-op collection in OpRunHepler is emptied.
		for (int i = 1; i < tabPages.size(); i++) {
			Tabpage tp = tabPages.get(i);
			if (tp.frame != null) {
				tp.frame.setClosed(true);
				tp.frame.freeMemory();
			}
			tp.release();
		}
		runHelper.getRunningop().clear();
	}

	/**
	 * 退出系统: 仍有功能运行时先询问, 通知服务器后结束程序
	 */
	public void closeFrame() {
		// If canClose returns false, nothing else happens and the window stays open.
		if (!runHelper.canClose()) return;
		runHelper.sendCloseallLog();
		MainPanelPositionHelper.get().savePositionsToProperties();
		try {
			// A failed logout is only logged, so the program still exits.
			SendHelper.sendRequest(new ClientRequest("npclient:logout"));
		} catch (Exception e) {
			logger.error("logout", e);
		}
		dispose();
		System.exit(0);
	}
}
