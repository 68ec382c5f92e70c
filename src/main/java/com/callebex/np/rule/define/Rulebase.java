/*
 * Base for all rule classes. It stores ruletype and expr and gives do-nothing versions of each
 * hook: three process overloads, setupUI, processAddbutton and processAction. Subclasses override
 * only the hooks their type uses. It also supplies helpers that search a component tree for the
 * toolbar and its buttons, and that add a button sharing the toolbar's listeners.
 */
package com.callebex.np.rule.define;

import com.callebex.np.gui.control.CStetoolbar;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;

/**
 * 功能规则的基类。规则引擎按规则类型(ruletype)创建规则，设置表达式(expr)，再由模型在相应时机调用。
 * 调用者(caller)是CSteModel、CMdeModel、CMasterModel、CDetailModel或DBTableModel。
 */
public class Rulebase {
	protected String expr = "";
	protected String ruletype = "";

	public String getRuletype() {
		return ruletype;
	}

	public void setRuletype(String ruletype) {
		this.ruletype = ruletype;
	}

	public String getExpr() {
		return expr;
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}

	/**
	 * 执行规则，返回0表示通过，非0表示禁止或未处理
	 */
	public int process(Object caller) throws Exception {
		return 0;
	}

	/**
	 * 对第row行执行规则
	 */
	public int process(Object caller, int row) throws Exception {
		return 0;
	}

	/**
	 * 第row行的列editingcolname修改后执行规则
	 */
	public int process(Object caller, int row, String editingcolname) throws Exception {
		return 0;
	}

	/**
	 * 打开设置对话框设置expr，返回true表示设置了
	 */
	public boolean setupUI(Object caller) throws Exception {
		return false;
	}

	/**
	 * 在工具条上加规则的按钮
	 */
	public void processAddbutton(Object caller) throws Exception {
	}

	/**
	 * 处理规则按钮的命令，-1表示不是本规则的命令
	 */
	public int processAction(Object caller, ActionEvent e) {
		return -1;
	}

	/**
	 * 在界面中找工具条
	 */
	protected CStetoolbar findToolbar(Container rootpanel) {
		// Depth-first search that returns the first CStetoolbar found, the root itself included.
		if (rootpanel == null)
			return null;
		if (rootpanel instanceof CStetoolbar)
			return (CStetoolbar) rootpanel;
		for (Component c : rootpanel.getComponents()) {
			if (c instanceof Container) {
				CStetoolbar toolbar = findToolbar((Container) c);
				if (toolbar != null)
					return toolbar;
			}
		}
		return null;
	}

	protected CStetoolbar findStetoolbar(Container rootpanel) {
		return findToolbar(rootpanel);
	}

	/**
	 * 隐藏命令(或标题)为name的按钮
	 */
	protected void hideButton(CStetoolbar toolbar, String name) {
		AbstractButton button = findButton(toolbar, name);
		if (button != null)
			button.setVisible(false);
	}

	AbstractButton findButton(Container container, String name) {
		for (Component c : container.getComponents()) {
			// Buttons are matched but not searched inside; other containers are searched in child
			// order. A null name matches the first button found.
			if (c instanceof AbstractButton) {
				AbstractButton b = (AbstractButton) c;
				if (name == null || name.equals(b.getActionCommand()) || name.equals(b.getText()))
					return b;
			} else if (c instanceof Container) {
				AbstractButton b = findButton((Container) c, name);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/**
	 * 在工具条上加一个按钮，命令发给工具条原有按钮的监听者
	 */
	protected void addButton(CStetoolbar toolbar, String title, String tips, String actioncommand) {
		JButton button = new JButton(title);
		button.setToolTipText(tips);
		button.setActionCommand(actioncommand);
		// The new button borrows the listeners of the toolbar's first button, so its action
		// command reaches the same handler. If the toolbar has no buttons, the new one gets no
		// listeners.
		AbstractButton other = findButton(toolbar, null);
		if (other != null) {
			for (ActionListener l : other.getActionListeners())
				button.addActionListener(l);
		}
		toolbar.add(button);
		// revalidate lays out the toolbar again so the new button shows up.
		toolbar.revalidate();
	}
}
