/*
 * Answers the module and launcher list commands with a database table, adding each jar's current
 * size and MD5 as read from the server library directory. Any other command returns -1 without
 * opening a connection.
 */
package com.callebex.npclient.download;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.MD5Helper;
import com.callebex.np.util.SelectHelper;
import com.callebex.p2p.task.FileuriManagerServer;

import java.io.File;
import java.sql.Connection;

/**
 * npclient:downloadmodules: the module jars of np_module (prodname, modulename, clientjar,
 * clientfilelength, clientjarmd5); npclient:downloadlaunchers: the start jars of np_launcher
 * (jarfilename, md5, clientfilelength). Length and md5 are those of the jar in WEB-INF/lib, where
 * npserver.unifile.下载文件 serves it from.
 */
public class DownloadmoduleProcessor extends RequestProcessorAdapter {

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		boolean modules = "npclient:downloadmodules".equals(req.getCommand());
		if (!modules && !"npclient:downloadlaunchers".equals(req.getCommand()))
			return -1;
		Connection con = null;
		try {
			con = getConnection();
			// The empty literal columns only give the table its size and md5 columns, which are
			// filled per row below, and at most 100000 rows are read.
			DBTableModel dm = new SelectHelper(modules
					? "select prodname,modulename,clientjar,'' clientfilelength,'' clientjarmd5 from np_module order by prodname,modulename"
					: "select jarfilename,'' md5,'' clientfilelength from np_launcher order by jarfilename")
					.executeSelect(con, 0, 100000);
			for (int r = 0; r < dm.getRowCount(); r++) {
				File jar = new File(FileuriManagerServer.getServerLibrarydir(),
						dm.getItemValue(r, modules ? "clientjar" : "jarfilename"));
				// File.length gives 0 for a missing file and the md5 stays empty, so a jar that is
				// not there shows length "0" with no checksum.
				dm.setItemValue(r, "clientfilelength", String.valueOf(jar.length()));
				dm.setItemValue(r, modules ? "clientjarmd5" : "md5", jar.isFile() ? MD5Helper.MD5(jar) : "");
			}
			// The table follows "+OK" as the second part of the reply, where LauncherManager reads
			// it with commandAt(1).
			resp.addCommand("+OK");
			DataCommand dc = new DataCommand();
			dc.setDbmodel(dm);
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
