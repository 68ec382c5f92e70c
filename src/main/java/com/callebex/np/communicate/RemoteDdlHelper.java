/*
 * Sends one request that names a dictionary and keeps the DBTableModel from the reply for
 * getDdlmodel. doSelect must succeed before getDdlmodel returns anything other than null.
 */
package com.callebex.np.communicate;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SendHelper;

/**
 * Fetches the options of a system dictionary from the server ("查询系统选项字典" + StringCommand
 * of the dictionary name; reply "+OK" and a DataCommand).
 */
public class RemoteDdlHelper {
	protected DBTableModel ddlmodel = null;

	public RemoteDdlHelper() {
	}

	public void doSelect(String ddlname) throws Exception {
		// Cleared first, so a failed call leaves getDdlmodel returning null instead of the
		// previous dictionary.
		ddlmodel = null;
		ClientRequest req = new ClientRequest("查询系统选项字典");
		req.addCommand(new StringCommand(ddlname));
		ServerResponse resp = SendHelper.sendRequest(req);
		String result = resp.getCommand();
		// A missing reply text, or one that does not start with "+OK", becomes an exception
		// carrying that text.
		if (result == null || !result.startsWith("+OK")) {
			throw new Exception(result);
		}
		// The cast expects commandAt(1) to be a DataCommand. A reply of any other shape raises
		// ClassCastException.
		ddlmodel = ((DataCommand) resp.commandAt(1)).getDbmodel();
	}

	public DBTableModel getDdlmodel() {
		return ddlmodel;
	}
}
