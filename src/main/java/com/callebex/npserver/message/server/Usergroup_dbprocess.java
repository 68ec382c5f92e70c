package com.callebex.npserver.message.server;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.server.process.MdeProcessor;

import java.sql.Connection;
import java.util.Vector;

/**
 * Save of UserGroup_mde: groups (np_message_group, a new one takes its groupid from
 * np_message_group_seq) and their members, rows of np_message_group_user_v written to
 * np_message_group_user (groupid, userid; the names of the view are not saved).
 */
public class Usergroup_dbprocess extends MdeProcessor {
	/**
	 * Only its save command and relate columns are used: UserGroup_mde needs the client's session
	 * to build.
	 */
	protected CMdeModel getMdeModel() {
		return new CMdeModel() {
			protected CMasterModel createMastermodel() {
				return null;
			}

			protected CDetailModel createDetailmodel() {
				return null;
			}

			public String getMasterRelatecolname() {
				return "groupid";
			}

			public String getDetailRelatecolname() {
				return "groupid";
			}

			public String getSaveCommandString() {
				return "npmessage.人员组管理";
			}
		};
	}

	protected String getMastertablename() {
		return "np_message_group";
	}

	protected String getDetailtablename() {
		return "np_message_group_user_v";
	}

	public String getDbDetailtablename() {
		return "np_message_group_user";
	}

	public void doSave(Connection con, Userruninfo userinfo, DBTableModel masterdbmodel,
			DBTableModel detaildbmodel, Vector<ResultCommand> results, boolean commit) throws Exception {
		masterdbmodel.getColumninfo("groupid").setSeqname("np_message_group_seq");
		for (DBColumnDisplayInfo ci : detaildbmodel.getDisplaycolumninfos()) {
			if (!ci.getColname().equalsIgnoreCase("groupid") && !ci.getColname().equalsIgnoreCase("userid"))
				ci.setUpdateable(false);
		}
		super.doSave(con, userinfo, masterdbmodel, detaildbmodel, results, commit);
	}
}
