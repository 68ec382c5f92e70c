/*
 * Contract for a child-table extension service. The caller injects the run context and data
 * source, reads the service name, parameter definitions and returned column names, then calls
 * doExtService.
 */
package com.callebex.npserver.databridge.service;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.databridge.executor.DatabridgeRunContext;
import com.callebex.npserver.databridge.wrapper.DatabridgeserviceParamWrap;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.LogictableExtserviceWrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

/**
 * 子表扩展服务的接口。
 *
 */
public interface LogictableExtserviceIF {
	public void setRuncontext(DatabridgeRunContext runcontext);
	public void setDatasource(Datasourcewrap datasource);	//注入当前的datasource对象。
	public String getServicename();	//服务的名称。
	public DatabridgeserviceParamWrap[] getParams();	//参数定义。
	public String[] getExterncolnames();	//返回给子表的列名。
	/**
	 * Takes the bridge, transaction, logical table, the child table's data set subds and the
	 * extension definition, and returns a DBTableModel; failures propagate as exceptions.
	 */
	public DBTableModel doExtService(Databridgewrap databridge, Ltranwrap ltran, Logictablewrap logictable, DBTableModel subds, LogictableExtserviceWrap extservice)throws Exception;
}
