/*
 * Adds the sending rules to SteProcessor's save of messages through two hooks. on_beforesave fills
 * the status and send date on each row before it is written. on_aftersave then fans a sent row out
 * into inbox rows for the named users and the members of the named groups, using the same
 * connection.
 */
package com.callebex.npserver.message.server;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.DBModel2Jdbc;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.message.client.SendMsg_ste;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.LinkedHashSet;

/**
 * Save of SendMsg_ste (np_message). A new message starts as a draft (usestatus 1); a row saved with
 * usestatus 2 is sent: it gets its senddate and one np_message_received row for every id in
 * touserid and every member of the groups in togroupid.
 */
public class Sendmsg_dbprocess extends SteProcessor {
	protected CSteModel getSteModel() {
		return new SendMsg_ste(null);
	}

	protected String getTablename() {
		return "np_message";
	}

	public void on_beforesave(Connection con, Userruninfo userinfo, DBTableModel dbmodel, int row)
			throws Exception {
		// An empty status is treated as a draft, "1".
		if (dbmodel.getItemValue(row, "usestatus").length() == 0) {
			dbmodel.setItemValue(row, "usestatus", "1");
		}
		if (dbmodel.getItemValue(row, "usestatus").equals("2")) {
			// senddate is taken from the database clock through the connection, not the client's.
			// It is set again every time a row is saved with status 2.
			dbmodel.setItemValue(row, "senddate", DBModel2Jdbc.getSysdatetime(con));
		}
	}

	public void on_aftersave(Connection con, Userruninfo userinfo, DBTableModel saveddbmodel, int row)
			throws Exception {
		// Deleted rows and rows that aren't sent produce no inbox rows.
		if (saveddbmodel.getRecordThunk(row).getDbdeleted() == 1
				|| !saveddbmodel.getItemValue(row, "usestatus").equals("2")) {
			return;
		}
		// The set drops duplicates while keeping order, so a user named directly and also in a
		// group gets one row. touserid "u1, ,u2" yields u1 and u2.
		LinkedHashSet<String> receivers = new LinkedHashSet<String>();
		for (String id : saveddbmodel.getItemValue(row, "touserid").split(",")) {
			if (id.trim().length() > 0)
				receivers.add(id.trim());
		}
		for (String groupid : saveddbmodel.getItemValue(row, "togroupid").split(",")) {
			if (groupid.trim().length() == 0)
				continue;
			SelectHelper sh = new SelectHelper("select userid from np_message_group_user where groupid=?");
			sh.bindParam(groupid.trim());
			// Reads at most 100000 members per group. Member userids are added untrimmed.
			DBTableModel members = sh.executeSelect(con, 0, 100000);
			for (int i = 0; i < members.getRowCount(); i++) {
				receivers.add(members.getItemValue(i, "userid"));
			}
		}
		PreparedStatement ps = con.prepareStatement(
				"insert into np_message_received(msgid,touserid,usestatus) values(?,?,2) on conflict do nothing");
		try {
			for (String userid : receivers) {
				// msgid is read from the saved model, after the message row has been written.
				ps.setString(1, saveddbmodel.getItemValue(row, "msgid"));
				ps.setString(2, userid);
				ps.executeUpdate();
			}
		} finally {
			ps.close();
		}
	}
}
