package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModelListener;
import com.callebex.npx.ste.Apinfo;

/**
 * Contract for an op run called from the report centre: op id, detail flag, source model, query
 * and STE hooks.
 */
public interface RptcentopruncallIF {
	/**
	 * 对应操作ID
	 * @return 操作ID
	 */
	public String getOpid();
	public  String getDtlflag();
	public  DBTableModel getOrgdm();
	/**
	 * 查询调用
	 */
	public void doQuery();
	
	/**
	 * 增加事件
	 * @param callback
	 */
	public void addStehandler(CSteModelListener callback);
	
	
	/**
	 * 获取对应名称的ste
	 * @param steName
	 * @return STE模型
	 */
	public Apinfo getApinfo( String steName);
}
