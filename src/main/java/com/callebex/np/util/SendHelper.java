/*
 * Routes each ClientRequest either to a RemoteConnector at the configured application-server URL
 * or, in debug mode or when running on the server, straight to the in-process ClusterManager. In
 * debug mode requests and responses are deep-copied through a temporary file, so the caller and
 * the local server do not share objects, and each local exchange is passed to the ScriptRecorder.
 * The batching and changepoint helpers build a request, send it through sendRequest and then read
 * the response by fixed command positions. sendRequestWithThread hands the call to a worker thread
 * while a progress window is shown.
 */
package com.callebex.np.util;

import com.callebex.np.client.RemoteConnector;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CDefaultProgress;
import com.callebex.np.presstest.Presstester;
import com.callebex.npclient.presstest.ScriptRecorder;
import com.callebex.npclient.system.ClientlogManager;
import com.callebex.npserver.server.Server;
import com.callebex.npserver.server.sysproc.ClusterManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Category;

public class SendHelper {
	static{
		// In debug mode the local server and the press tester are started once, when the class
		// loads, so they are up before the first in-process send.
		if(DefaultNPParam.debug==1){
			Server.getInstance();
			Presstester.init();
		}
	}
	/**
	 * 作为本地/远程转发原则
	 * 
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static ServerResponse sendRequest(ClientRequest req) throws Exception{
		String url = DefaultNPParam.defaultappsvrurl;

		ServerResponse svrresp = null;
		// The copy keeps the in-process server from seeing any later change the caller makes to
		// its own request object.
		if(DefaultNPParam.debug==1){
			//对request进行深度copy操作
			req = cloneReq(req);
		}
		String printtxt = "";
		// The remote path is taken only when debug is off and this code is not running inside the
		// server; every other combination posts locally.
		if (DefaultNPParam.debug != 1 && DefaultNPParam.runonserver == false) {
			// The log text is the command only when the first command is a StringCommand;
			// otherwise the command column of the log line stays empty.
			if (req.getCommandcount() > 0 && (req.commandAt(0) instanceof StringCommand)) {
				printtxt = req.getCommand();
			}
			RemoteConnector client = new RemoteConnector();
			long begin = System.currentTimeMillis();
			try {
				svrresp = client.submitRequest(url, req);
				String serverperiod = svrresp.getContextvalue("serverperiod");
				// -1 marks a missing or unparsable serverperiod, which drops the server-time
				// column from the log line; e.g. "35" gives a line ending in 成功 and 35.
				long serverprocesstime = -1L;
				try {
					serverprocesstime = Long.parseLong(serverperiod);
				} catch (Exception e) {

				}
				if (serverprocesstime >= 0) {
					ClientlogManager.info(String.format("命令\t%s\t%d\t成功\t%d", printtxt,
							System.currentTimeMillis() - begin, serverprocesstime));
				} else {
					ClientlogManager.info(String.format("命令\t%s\t%d\t成功", printtxt, System.currentTimeMillis()
							- begin));
				}

			} catch (Exception e) {
				// Failures are logged with the elapsed time and the exception message, then
				// rethrown unchanged.
				ClientlogManager.info(String.format("命令\t%s\t%d\t%s", printtxt, System.currentTimeMillis() - begin,
						e.getMessage()));
				throw e;
			}
		} else {
			svrresp = ClusterManager.getInstance().doPost(req);
			if(DefaultNPParam.debug==1){
				//对response进行深度copy操作
				svrresp = cloneResponse(svrresp);
			}
			// Only local sends are recorded here; remote sends are only logged.
			ScriptRecorder.getInstance().addRequestresp(req, svrresp);
		}
		return svrresp;
	}

	/**
	 * Deep copy by writing the request to a temp file and reading it back into a fresh
	 * ClientRequest. On any error it is logged and the original object is returned, so a caller
	 * can get back the same instance instead of a copy.
	 */
	public static ClientRequest cloneReq(ClientRequest req) {
		File tempf = null;
		FileOutputStream fos=null;
		FileInputStream  fis=null;
		try {
			tempf = File.createTempFile("clientreq", ".dat");
			fos = new FileOutputStream(tempf);
			req.writeData(fos);
			fos.flush();
			fos.close();
			fis =new FileInputStream(tempf);
			ClientRequest clonereq = new ClientRequest();
			clonereq.readData(fis);
			fis.close();
			
			return clonereq;
		} catch (Exception ex) {
			Category.getInstance(SendHelper.class).error("Error", ex);
			return req;
		}finally{
			if(fis!=null){
				try{
					fis.close();
				}catch(IOException e){}
			}
			if(fos!=null){
				try{
					fos.close();
				}catch(IOException e){}
			}
			if (tempf != null) {
				tempf.delete();
			}
		}
	}
	public static ServerResponse cloneResponse(ServerResponse resp) {
		File tempf = null;
		FileOutputStream fos=null;
		FileInputStream  fis=null;
		try {
			tempf = File.createTempFile("clientreq", ".dat");
			fos = new FileOutputStream(tempf);
			resp.writeData(fos);
			fos.flush();
			fos.close();
			fis =new FileInputStream(tempf);
			ServerResponse clonereq = new ServerResponse();
			clonereq.readData(fis);
			fis.close();
			// reqversion is carried over by setter, separately from the writeData/readData round
			// trip.
			clonereq.setReqversion(resp.getReqversion());
			
			return clonereq;
		} catch (Exception ex) {
			Category.getInstance(SendHelper.class).error("Error", ex);
			return resp;
		}finally{
			if(fis!=null){
				try{
					fis.close();
				}catch(IOException e){}
			}
			if(fos!=null){
				try{
					fos.close();
				}catch(IOException e){}
			}
			if (tempf != null) {
				tempf.delete();
			}
		}
	}
	

	public static ServerResponse sendRequestWithThread(ClientRequest req, CDefaultProgress prog) throws Exception {
		SubmitRequestThread t = new SubmitRequestThread(req, prog);
		t.setDaemon(true);
		t.start();
		// The result is read after prog.show() returns; isOk decides whether the worker's response
		// is returned or its stored error is thrown.
		prog.show();
		if (t.isOk()) {
			return t.getSvrresp();
		} else {
			throw t.getError();
		}
	}
	/**
	 * 合并多条请求一次性发送
	 * 
	 * @param reqs
	 * @return
	 * @throws Exception
	 */
	public static Vector<ServerResponse> sendMulticommand(Vector<ClientRequest> reqs) throws Exception {
		// Builds a colon-joined list of command counts, one per request, sent as the cmdcounts
		// parameter; e.g. requests with 2, 1 and 3 commands give "2:1:3".
		StringBuffer cmdcountstr = new StringBuffer();
		for (int i = 0; i < reqs.size(); i++) {
			ClientRequest req = reqs.elementAt(i);
			if (cmdcountstr.length() > 0) {
				cmdcountstr.append(":");
			}
			cmdcountstr.append(req.getCommandcount() + "");
		}
		ClientRequest creq = new ClientRequest("np:复合命令");
		ParamCommand parmcmd = new ParamCommand();
		creq.addCommand(parmcmd);
		parmcmd.addParam("cmdcounts", cmdcountstr.toString());
		// All commands of all requests are appended flat, in request order, after the
		// ParamCommand.
		for (int i = 0; i < reqs.size(); i++) {
			ClientRequest req = reqs.elementAt(i);
			for (int j = 0; j < req.getCommandcount(); j++) {
				creq.addCommand(req.commandAt(j));
			}
		}
		ServerResponse svrresp = sendRequest(creq);

		// 下面解析结果
		ParamCommand respp = (ParamCommand) svrresp.commandAt(1);

		String respstr = respp.getValue("cmdcounts");
		String[] str_respcounts = respstr.split(":");
		int respcounts[] = new int[str_respcounts.length];
		for (int i = 0; i < str_respcounts.length; i++) {
			respcounts[i] = Integer.parseInt(str_respcounts[i]);
		}
		Vector<ServerResponse> result = new Vector<ServerResponse>();
		int index = 2;
		// Commands are dealt out in order by count; e.g. cmdcounts "2:1" puts response commands 2
		// and 3 into the first ServerResponse and command 4 into the second.
		for (int i = 0; i < respcounts.length; i++) {
			ServerResponse msg = new ServerResponse();
			result.add(msg);
			for (int j = 0; j < respcounts[i]; j++) {
				msg.addCommand(svrresp.commandAt(index));
				index++;
			}
		}

		return result;
	}
/**
 * 查询changepoint
 * @param cachename
 * @param pkid
 * @return
 * @throws Exception
 */
	public static String queryCacheChangepoint(String cachename, String pkid) throws Exception {
		ClientRequest req = new ClientRequest("npclient.查询changepoint");
		ParamCommand parmcmd = new ParamCommand();
		parmcmd.addParam("cachename", cachename);
		parmcmd.addParam("primarykeyvalue", pkid);
		req.addCommand(parmcmd);

		ServerResponse svrresp = sendRequest(req);
		// Any status not starting with +OK becomes an Exception carrying the status text.
		if (!svrresp.getCommand().startsWith("+OK")) {
			throw new Exception(svrresp.getCommand());
		}
		// The changepoint is read from the ParamCommand at position 1 of the response.
		ParamCommand firstcmd = (ParamCommand) svrresp.commandAt(1);

		return firstcmd.getValue("changepoint");
	}

}
