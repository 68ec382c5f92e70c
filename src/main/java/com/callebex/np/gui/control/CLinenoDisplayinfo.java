/*
 * Column info for row numbers that is flagged so it is never edited, saved or queried.
 */
package com.callebex.np.gui.control;

/**
 * 行号列:类型和标题都是"行号",不是数据库列,只读,用CTableLinenoRender显示
 */
public class CLinenoDisplayinfo extends DBColumnDisplayInfo {
	public CLinenoDisplayinfo() {
		super("行号", "行号", "行号");
		setReadonly(true);
		setDbcolumn(false);
		setUpdateable(false);
		setQueryable(false);
	}
}
