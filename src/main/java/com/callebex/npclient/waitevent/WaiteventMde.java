/*
 * Wires the live wait-event screen by creating a WaiteventMaster and a WaiteventDetail on the
 * shared frame, with itself as their parent.
 */
package com.callebex.npclient.waitevent;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

public class WaiteventMde extends CMdeModel {
	public WaiteventMde(){
		
	}
	public WaiteventMde(CFrame frame,String name){
		super(frame,name);
		
	}
	protected CMasterModel createMastermodel(){
		
		return new WaiteventMaster(frame,"等待事件",this);
	}
	
	protected CDetailModel createDetailmodel(){
		
		return new WaiteventDetail(frame,"SQL语句",this);
	}

	
	
	/**
	 * Master and detail are related through the same column, sql_id, which the master selects from
	 * v$session and the detail reads from v$sql.
	 */
	public String getMasterRelatecolname() {
		
		return "sql_id";
	}
	public String getDetailRelatecolname() {
		
		return "sql_id";
	}
	public String getSaveCommandString() {
		
		return "";
	}
	
	
}
