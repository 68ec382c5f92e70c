/*
 * Fills the toolbar in its constructor by calling createButtons, which subclasses override to
 * choose the buttons; every button forwards its command to one shared ActionListener. isUsebutton
 * filters buttons as they are added. The print button either opens the print-plan menu or sends
 * 打印, and setQuerybuttonText switches the query button's title and command together.
 */
package com.callebex.np.gui.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Toolbar of a single-table screen. Each button's action command is its title and goes to the
 * listener (the model): 查询 (停止 while a query runs), 新增, 修改, 删除, 撤消修改, 保存, 导出,
 * 打印, 退出功能, then the screen's own commands added by addCommandbutton. The print button (command "print") drops down the print plans added by
 * addPrintmenu and sends "打印" when there are none. Subclasses leave buttons out through
 * isUsebutton.
 */
public class CStetoolbar extends CToolbar {
	/**
	 * The shared target of every button and every print-menu item.
	 */
	protected ActionListener actionlistener;
	/**
	 * Stays null when isUsebutton leaves 查询 out.
	 */
	protected JButton querybutton = null;
	protected JButton printbutton = null;
	protected JPopupMenu printmenu = new JPopupMenu();

	public CStetoolbar(ActionListener l) {
		super();
		this.actionlistener = l;
		// createButtons and isUsebutton run from here, before any subclass's field initializers,
		// so overrides may only use state set up by CStetoolbar.
		createButtons();
	}

	protected void createButtons() {
		querybutton = addCommandbutton("查询", "查询");
		addCommandbutton("新增", "新增一行");
		addCommandbutton("修改", "修改当前行");
		addCommandbutton("删除", "删除当前行");
		addCommandbutton("撤消修改", "撤消当前行的修改");
		addCommandbutton("保存", "保存");
		addCommandbutton("导出", "导出数据");
		addPrintbutton();
		addCommandbutton("退出功能", "关闭功能");
	}

	/**
	 * Adds the button of a command (when isUsebutton allows it); null when left out. A screen adds
	 * its own commands (those its on_actionPerformed handles) in its createToolbar.
	 */
	public JButton addCommandbutton(String command, String tips) {
		// The title equals the command, so 查询 both shows as and sends 查询.
		return addCommandbutton(command, command, tips);
	}

	/**
	 * Adds a button titled title that sends command.
	 */
	public JButton addCommandbutton(String title, String command, String tips) {
		if (!isUsebutton(command))
			return null;
		JButton btn = new JButton(title);
		btn.setActionCommand(command);
		btn.setToolTipText(tips);
		// Not focusable, so a click leaves keyboard focus in the field being edited.
		btn.setFocusable(false);
		btn.addActionListener(actionlistener);
		add(btn);
		return btn;
	}

	protected void addPrintbutton() {
		if (!isUsebutton("打印"))
			return;
		printbutton = new JButton("打印");
		// The button's own command is print, but the listener only ever receives 打印. That event is
		// built from the click, so the SHIFT or CTRL modifiers still reach the listener.
		printbutton.setActionCommand("print");
		printbutton.setName("print");
		printbutton.setToolTipText("打印 (SHIFT预览/Control设置)");
		printbutton.setFocusable(false);
		printbutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// When print plans exist, the menu drops below the button and the listener gets
				// the chosen item's command instead.
				if (printmenu.getComponentCount() > 0) {
					printmenu.show(printbutton, 0, printbutton.getHeight());
				} else if (actionlistener != null) {
					actionlistener.actionPerformed(new ActionEvent(CStetoolbar.this, e.getID(), "打印", e.getModifiers()));
				}
			}
		});
		add(printbutton);
	}

	/**
	 * Whether the button of the action is shown.
	 */
	protected boolean isUsebutton(String actionname) {
		return true;
	}

	/**
	 * Adds a print plan to the print button's menu; the command (e.g. "DOCPRINT_plan") goes to the
	 * listener with the keys held (SHIFT preview, CTRL setup).
	 */
	public void addPrintmenu(String label, String command) {
		JMenuItem item = new JMenuItem(label);
		item.setActionCommand(command);
		// Menu items go straight to the listener, without passing through the print button's
		// handler.
		item.addActionListener(actionlistener);
		printmenu.add(item);
	}

	public void clearPrintmenu() {
		printmenu.removeAll();
	}

	/**
	 * Title and command of the query button ("查询", or "停止" during a query).
	 */
	public void setQuerybuttonText(String text) {
		// Does nothing when the query button was left out.
		if (querybutton == null)
			return;
		querybutton.setText(text);
		// The command changes together with the title, so the listener receives 停止 while a query
		// runs and 查询 afterwards.
		querybutton.setActionCommand(text);
	}
}
