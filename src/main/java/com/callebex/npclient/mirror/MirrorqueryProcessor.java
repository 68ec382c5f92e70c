/*
 * Request handler that acts on its one command and returns -1 for any other. On success it replies
 * "+OK" and then a DataCommand with at most 1000 mirror rows, starting at row 0. On any exception
 * it logs the error and replies a single "-ERROR:" message instead. The connection is closed in
 * either case.
 */
package com.callebex.npclient.mirror;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;

import java.sql.Connection;

/**
 * npclient.查询镜像 (before login): the usable download mirrors (usestatus >= 2), mirrorid and
 * mirrorname, for the login settings dialog.
 */
public class MirrorqueryProcessor extends RequestProcessorAdapter {

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		if (!"npclient.查询镜像".equals(req.getCommand()))
			return -1;
		Connection con = null;
		try {
			con = getConnection();
			DataCommand dc = new DataCommand();
			dc.setDbmodel(new SelectHelper("select mirrorid,mirrorname from np_download_mirror where usestatus>=2 order by mirrorid")
					.executeSelect(con, 0, 1000));
			resp.addCommand("+OK");
			resp.addCommand(dc);
		} catch (Exception e) {
			logger.error("ERROR " + req.getCommand(), e);
			resp.addCommand("-ERROR:" + e.getMessage());
		} finally {
			close(con);
		}
		return 0;
	}
}
