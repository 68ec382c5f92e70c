/*
 * Saves np_op_ap rows from request command 2 in one transaction. It commits and replies "+OK" when
 * save2DB reports result 0. Otherwise it rolls back and replies "-ERROR:" with the save's message
 * or the exception's message.
 */
package com.callebex.np.server.process;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DBModel2Jdbc;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;

import java.sql.Connection;

/**
 * "np:保存授权属性" (npx.ste.OpefileapSetupdlg): [1] ParamCommand opid, roleid, apefile;
 * [2] DataCommand rows of np_op_ap (apid, roleopid, apname, aptype, apvalue). Reply "+OK" or
 * "-ERROR:..".
 */
public class Opapprocessor extends RequestProcessorAdapter {

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		if (!"np:保存授权属性".equals(req.getCommand())) {
			return super.process(userinfo, req, resp);
		}
		// Only command 2 is read. The parameters in command 1 are not used by this processor.
		DBTableModel model = ((DataCommand) req.commandAt(2)).getDbmodel();
		// getConnection runs outside the try, so its failure leaves process without an "-ERROR:"
		// reply.
		Connection con = getConnection();
		try {
			ResultCommand rc = DBModel2Jdbc.save2DB(con, userinfo, "np_op_ap", null, model.getDisplaycolumninfos(),
					model, null, false);
			if (rc.getResult() != 0) {
				con.rollback();
				resp.addCommand("-ERROR:" + rc.getMessage());
			} else {
				con.commit();
				resp.addCommand("+OK");
			}
		} catch (Exception e) {
			// Exceptions thrown by save2DB are rolled back here as well, and the connection is
			// always closed in finally.
			con.rollback();
			resp.addCommand("-ERROR:" + e.getMessage());
		} finally {
			close(con);
		}
		return 0;
	}
}
