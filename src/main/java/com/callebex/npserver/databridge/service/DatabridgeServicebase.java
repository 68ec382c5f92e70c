/*
 * Base for services that hold a run context and a data source set through setters. getLocalconnect
 * delegates to the run context, so setRuncontext must be called first. commit and rollback have
 * empty bodies here.
 */
package com.callebex.npserver.databridge.service;

import com.callebex.npserver.databridge.executor.DatabridgeRunContext;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;

import java.sql.Connection;

public class DatabridgeServicebase {
	protected DatabridgeRunContext runcontext;
	protected Datasourcewrap datasource;
	
	protected Connection getLocalconnect(Datasourcewrap datasource)throws Exception{
		return runcontext.getLocalconnect(datasource);
	}
	public DatabridgeRunContext getRuncontext() {
		return runcontext;
	}
	public void setRuncontext(DatabridgeRunContext runcontext) {
		this.runcontext = runcontext;
	}
	public Datasourcewrap getDatasource() {
		return datasource;
	}
	public void setDatasource(Datasourcewrap datasource) {
		this.datasource = datasource;
	}
	public void commit(){
		
	}
	public void rollback(){
		
	}
}
