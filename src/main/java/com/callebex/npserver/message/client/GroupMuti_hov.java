/*
 * Multi-select lookup over message groups. The methods below define its grid, its SQL, its search
 * conditions, and the returned groupid, groupname and opcode.
 */
package com.callebex.npserver.message.client;

import com.callebex.np.gui.control.CMultiHov;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.UserManager;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.util.Vector;

import javax.swing.table.TableModel;

public class GroupMuti_hov extends CMultiHov {

	public GroupMuti_hov() {
		super();
	}

	protected TableModel createTablemodel() {
		Vector defs = new Vector();
		defs.add(new DBColumnDisplayInfo("groupname", "varchar", "人员组"));
		defs.add(new DBColumnDisplayInfo("opcode", "varchar", "操作码"));
		defs.add(new DBColumnDisplayInfo("groupid", "varchar", "人员组ID"));
		DBTableModel mbmodel = new DBTableModel(defs);
		return mbmodel;
	}

	public String getDefaultsql() {
		// The current user id is appended each time the SQL is built. The list therefore holds
		// groups of type 1 plus groups whose userid is that user; for example, userid 7 gives
		// "userid = 7".
		return "select groupid,opcode,groupname,type,userid from np_message_group where type=1 or userid = "+UserManager.getCurrentUser().getUserid()+" order by groupid asc";
	}

	public Querycond getQuerycond() {
		Querycond qc = new Querycond();

		DBColumnDisplayInfo dbc = new DBColumnDisplayInfo("opcode", "varchar",
				"操作码");
		// Only the opcode condition is marked uppercase.
		dbc.setUppercase(true);
		qc.add(new Querycondline(qc, dbc));
		DBColumnDisplayInfo dbc1 = new DBColumnDisplayInfo("groupname",
				"varchar", "人员组");
		qc.add(new Querycondline(qc, dbc1));
		DBColumnDisplayInfo dbc2 = new DBColumnDisplayInfo("groupid", "number",
				"人员组ID");
		qc.add(new Querycondline(qc, dbc2));

		return qc;
	}
	/**
	 * The returned order is groupid, groupname, opcode, which differs from the grid order.
	 */
	public String[] getColumns() {
		return new String[] { "groupid", "groupname", "opcode" };
	}
	public String getDesc() {
		return "选择人员组";
	}
}
