/*
 * Overrides createButtons, which the CStetoolbar constructor calls, to lay out the master
 * commands, the detail commands, and then save, the two exports, print and quit, with separators
 * between the groups. Each title is also the command the listener receives.
 */
package com.callebex.np.gui.control;

import java.awt.event.ActionListener;

/**
 * Toolbar of a master/detail screen: the master's commands, the detail's (新增细单, 修改细单,
 * 删除细单, 撤消细单修改), 保存 for both, 总单导出为 / 细单导出为, 打印, 退出功能.
 */
public class CMdetoolbar extends CStetoolbar {

	public CMdetoolbar(ActionListener l) {
		super(l);
	}

	protected void createButtons() {
		// querybutton is kept so that setQuerybuttonText can later switch it to 停止.
		querybutton = addCommandbutton("查询", "查询");
		addCommandbutton("新增", "新增总单");
		addCommandbutton("修改", "修改总单");
		addCommandbutton("删除", "删除总单");
		addCommandbutton("撤消修改", "撤消总单的修改");
		addSeparator();
		addCommandbutton("新增细单", "新增细单");
		addCommandbutton("修改细单", "修改细单");
		addCommandbutton("删除细单", "删除细单");
		addCommandbutton("撤消细单修改", "撤消细单的修改");
		addSeparator();
		addCommandbutton("保存", "保存");
		addCommandbutton("总单导出为", "导出总单");
		addCommandbutton("细单导出为", "导出细单");
		addPrintbutton();
		addCommandbutton("退出功能", "关闭功能");
	}
}
