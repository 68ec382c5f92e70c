/*
 * Wires the historical wait-event screen by creating a HiswaiteventMaster and a HiswaiteventDetail
 * on the shared frame, with itself as their parent.
 */
package com.callebex.npclient.waiteventhis;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

public class HiswaiteventMde extends CMdeModel {
	public HiswaiteventMde(){
		
	}
	public HiswaiteventMde(CFrame frame,String name){
		super(frame,name);
		
	}
	protected CMasterModel createMastermodel(){
		
		return new HiswaiteventMaster(frame,"等待事件",this);
	}
	
	protected CDetailModel createDetailmodel(){
		
		return new HiswaiteventDetail(frame,"SQL语句",this);
	}

	
	
	/**
	 * Both sides name sql_id as the linking column: the master groups by it and the detail reads
	 * it from v$sql.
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
