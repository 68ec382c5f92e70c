/*
 * Manual end-to-end check against a running npserver. It logs in as user "1" with an empty
 * password and stores the returned authstring globally through RemoteConnector. It then downloads
 * the launcher list and loads launcher jars. Next it runs a 300-row select on pub_goods twice:
 * once through a Sendworker and once through ClusterManager, printing each goodsname. Last, it
 * sends a request naming that select's msgid as todeletemsgid. Static DefaultNPParam flags are
 * changed along the way, so the order of the steps matters.
 */
package com.callebex.npserver.cluster.setup;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.client.RemoteConnector;
import com.callebex.np.client.connectpool.RemoteConnectpool;
import com.callebex.np.client.connectpool.Sendworker;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.SqlCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.MD5Helper;
import com.callebex.npclient.download.LauncherManager;
import com.callebex.npserver.server.sysproc.ClusterManager;

import org.apache.log4j.Category;

public class Testmsgid {
    Category log = Category.getInstance(Testmsgid.class);

    void runCacheDeleteTest() throws Exception{
		// ClusterManager.getInstance is first called while debug and develop are 1. Both flags go
		// back to 0 before any request is built.
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;
		DefaultNPParam.debugdbsid = "orcl";
		DefaultNPParam.debugdbip = "203.0.113.245";
		DefaultNPParam.debugdbusrname = "zx3";
		DefaultNPParam.debugdbpasswd = "<db-password>";
		DefaultNPParam.prodcontext = "npserver";

		ClusterManager manager1 = ClusterManager.getInstance();

		DefaultNPParam.debug = 0;
		DefaultNPParam.develop = 0;
		ClientRequest autorequest = new ClientRequest("npclient:login");
		ParamCommand authparamcmd = new ParamCommand();
		autorequest.addCommand(authparamcmd);

        authparamcmd.addParam("userid", "1");
        String password = "";
        // The password goes out both hashed with MD5Helper and in clear text.
        authparamcmd.addParam("password", MD5Helper.MD5(password));
        authparamcmd.addParam("clearpassword", password);
        authparamcmd.addParam("mac", "00-00-00-00-00-00(203.0.113.1)");
        authparamcmd.addParam("checkmac", "false");
        authparamcmd.addParam("useopcode", "false");

		String svrurl = "http://203.0.113.6:18081/npserver/clientrequest.do";
		RemoteConnectpool connectpool = new RemoteConnectpool(svrurl, autorequest);

        Sendworker worker = new Sendworker(0, svrurl, autorequest, null);
		// run() is called directly, so the login completes on this thread before the reply is
		// read.
		worker.run();

        // The reply's second command is expected to be a ParamCommand carrying authstring. A
        // different layout throws ClassCastException, which ends up in main's printStackTrace.
        ParamCommand authparam = (ParamCommand) worker.getSvrresp().commandAt(1);
        Userruninfo ruinfo;
        ruinfo = new Userruninfo();
        String authstring = authparam.getValue("authstring");
        ruinfo.setAuthstring(authstring);
        // Set before the later requests are built, so they are sent after the login's authstring
        // is registered.
        RemoteConnector.setAuthstring(authstring);

		String delcache = autorequest.getContextvalue("msgid");
		delcache = delcache + ".删除缓存";

			ClientRequest downloadreq = new ClientRequest("npclient:downloadlaunchers");
			RemoteConnectpool connectpool1 = new RemoteConnectpool(svrurl, downloadreq);
			ServerResponse downloadresp = connectpool1.doSend();
			// The launcher list is likewise expected as a DataCommand in the reply's second slot.
			DataCommand launchersCmd = (DataCommand) downloadresp.commandAt(1);
			DBTableModel launchersModel = launchersCmd.getDbmodel();

			// The default server URL is set just before the launcher jars are loaded.
			DefaultNPParam.defaultappsvrurl = "http://203.0.113.6:18081/npserver/clientrequest.do";
			LauncherManager.getInst().loadLuncherjars();


		String svrurl1 = "http://203.0.113.6:18081/npserver/clientrequest.do";
        String statement = "select * from pub_goods";
		ClientRequest reqclt = new ClientRequest("select");
		SqlCommand selectcom = new SqlCommand(statement);
		selectcom.setStartrow(0);
		// Asks for rows from offset 0, at most 300 of them.
		selectcom.setMaxrowcount(300);
		reqclt.addCommand(selectcom);


		Sendworker worker1 = new Sendworker(0, svrurl1, reqclt, null);


		worker1.run();
        log.info(worker1.getRespStatus());
			// Only a FINISHED worker has its reply printed; any other status is just logged above.
			if (worker1.getRespStatus() == Sendworker.SendworkerStatus.FINISHED) {
					ServerResponse svrmsg = worker1.getSvrresp();
						System.out.println(svrmsg.getCommand());
				}
        // The msgid is read from the same request that is then sent a second time through
        // ClusterManager. The cache-delete request below targets this id.
        String selmid =  reqclt.getContextvalue("msgid");
        ServerResponse resquery = manager1.send2ServerhostHttpclient(reqclt, null);
        String respcommand = resquery.getCommand();
        System.out.println(respcommand);

        // Assumes the reply's second command holds the result rows; goodsname is printed once per
        // row.
        DataCommand selectdata = (DataCommand) resquery.commandAt(1);
        DBTableModel viewModel = selectdata.getDbmodel();
        for (int i = 0; i < viewModel.getRowCount(); i++) {
            System.out.println(viewModel.getItemValue(i, "goodsname"));
        }
            ClientRequest requestclr = new ClientRequest("删除缓存"+selmid);
            // The msgid is authstring, a dot, the current epoch milliseconds, then a fixed suffix:
            // with authstring "A" at 1700000000000 ms it starts "A.1700000000000.".
            requestclr.putContextvalue("msgid", requestclr.getAuthstring()+ "." + String.valueOf(System.currentTimeMillis()) + ".删除缓存");
            requestclr.putContextvalue("todeletemsgid", selmid);

		Sendworker worker2 = new Sendworker(0, svrurl, requestclr, null);

		      worker2.run();
        log.info(worker2.getRespStatus());
			if (worker2.getRespStatus() == Sendworker.SendworkerStatus.FINISHED) {
					ServerResponse svrmsg = worker2.getSvrresp();
						System.out.println(svrmsg.getCommand());
				}
    }
	/**
	 * Overrides the flags and server URL before the run; any exception from the run is printed,
	 * not rethrown.
	 */
	public static void main(String args[]) {
        DefaultNPParam.debug = 0;
        DefaultNPParam.develop = 0;
        DefaultNPParam.defaultappsvrurl = "http://203.0.113.6:18081/npserver/clientrequest.do";
        DefaultNPParam.prodcontext = "npserver";
        Testmsgid instan = new Testmsgid();
        try {
            instan.runCacheDeleteTest();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
