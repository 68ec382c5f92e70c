/*
 * Table model over np_service whose saves use the command string returned by getSaveCommandString.
 * When a row is added, on_new looks up the active opid in np_op and copies that operation's
 * prodname and modulename into the new row.
 */
package com.callebex.npclient.util;

import com.callebex.np.client.RemoteConnector;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

public class Npservice_ste extends CSteModelAp {

	public Npservice_ste(CFrame parentfrm) throws HeadlessException {
		super(parentfrm, "np服务");
	}

	@Override
	public String getTablename() {
		return "np_service";
	}

	@Override
	public String getSaveCommandString() {
		return "com.callebex.npclient.util.Npservice_ste.保存npservice";
	}

	/***
	* 点击新增按钮的时候，将该按钮所对应的系统根据活动的opid自动填写到该新增的记录中
	*/
	@Override
	protected int on_new(int row) {
		//取得活动的opid
		String opid = RemoteConnector.getActiveopid();
		// With no active opid, or an empty one, the new row is left as it is.
		if (opid != null && opid.length()>0) {
			RemotesqlHelper helper = new RemotesqlHelper();
			String sql2 = "select prodname,modulename from np_op where opid=" + opid;
			try{
				DBTableModel dbmdl2 = helper.doSelect(sql2, 0, 1);
				// If the opid matches no np_op row, the new row keeps empty product fields.
				if (dbmdl2.getRowCount()>0) {
					String prodname = dbmdl2.getItemValue(0, "prodname");
					String modulename = dbmdl2.getItemValue(0, "modulename");
					dbmodel.setItemValue(row, "prodname", prodname);
					dbmodel.setItemValue(row, "modulename", modulename);
				}
			}catch(Exception e){
				// A failed lookup is only printed; on_new still returns 0, and the row keeps
				// whatever product fields it had.
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	
}
