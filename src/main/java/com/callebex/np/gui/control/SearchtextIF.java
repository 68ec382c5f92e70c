package com.callebex.np.gui.control;

//////////////////////功能文本框（带查找帮助）可能与popmenulist配套使用
public interface SearchtextIF{
	//文字输入时产生
	public void textInputed(CSearchText txtsearch);
	//如果焦点在列表中，下一行
	public void nextRow();
	//如果焦点在列表中，上一行
	public void priorRow();
	//确认
	public void confirm(CSearchText txtsearch);
	//取消
	public void cancel(CSearchText txtsearch);
}
