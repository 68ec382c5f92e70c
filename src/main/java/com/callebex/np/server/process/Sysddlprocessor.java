/*
 * Looks up a system dictionary's options. It joins sys_ddl to sys_ddl_dtl on sysid, matches the
 * keyword sent in command 1, and replies "+OK" with a DataCommand of ddlid and ddlname ordered by
 * ddlid. An unknown keyword gives an empty row model.
 */
package com.callebex.np.server.process;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;

import java.sql.Connection;

/**
 * "查询系统选项字典": [1] StringCommand keyword of a system dictionary (sys_ddl). Reply "+OK",
 * [1] DataCommand of its options (ddlid, ddlname from sys_ddl_dtl, by ddlid).
 */
public class Sysddlprocessor extends RequestProcessorAdapter {

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		if (!"查询系统选项字典".equals(req.getCommand())) {
			return super.process(userinfo, req, resp);
		}
		String keyword = ((StringCommand) req.commandAt(1)).getString();
		// getConnection runs before the try, so its failure propagates out of process.
		Connection con = getConnection();
		try {
			SelectHelper sh = new SelectHelper("select d.ddlid,d.ddlname from sys_ddl s,sys_ddl_dtl d "
					+ "where s.sysid=d.sysid and upper(s.keyword)=upper(?) order by d.ddlid");
			sh.bindParam(keyword);
			DBTableModel model = sh.executeSelect(con);
			resp.addCommand("+OK");
			DataCommand dc = new DataCommand();
			dc.setDbmodel(model);
			resp.addCommand(dc);
		} finally {
			// Always rolled back, since the lookup only reads.
			con.rollback();
			close(con);
		}
		return 0;
	}
}
