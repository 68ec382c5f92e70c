/*
 * Variant of the source data source node that edits an Ltranwrap's target data source instead of
 * the bridge's source. bind points dswrap at ltran.targetds. The panel reuses the parent's combo
 * box but preselects ltran.targetdsname. onconfirm writes the chosen name and copied definition to
 * the Ltranwrap.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.GlobaldatasourcesWrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

public class TargetDatasourceNode extends SrcDatasourceNode{
	Ltranwrap ltran;
	public TargetDatasourceNode() {}
	
	public TargetDatasourceNode(NodeactionListener actionlistener) {
		super(actionlistener);
	}
	
	/**
	 * super.bind is not called, so the global list is queried here too; otherwise globalds would
	 * stay null.
	 */
	public void bind(Databridgewrap databridge,Ltranwrap ltran) {
		this.databridge = databridge;
		this.dswrap = ltran.targetds;
		this.ltran = ltran;
		globalds = GlobaldatasourcesWrap.query();
	}
	
	public String toString() {
		if(dswrap != null)
			return "目标数据源:" + dswrap.dsname;
		else
			return "目标数据源:未设置";
	}
	
	protected void createSetuppane() {
		super.createSetuppane();
		// This replaces the parent's preselection of the bridge's source name.
		cbdatasources.setSelectedItem(ltran.targetdsname);
	}
	
	public int onconfirm() {
		ltran.targetdsname = (String)cbdatasources.getSelectedItem();
		ltran.targetds.copyFrom(globalds.getDatasource(ltran.targetdsname));
		this.actionListener.nodeChanged(this);
		return 0;
	}
}
