/*
 * Sends datasource operations as ClientRequest messages to an application server, or in process in
 * debug mode, and unpacks the replies. createInstance stores the Datasourcewrap and calls connect;
 * the auth string that comes back is kept in connectAuthString, and createRequest stamps it into
 * the ParamCommand of later requests. Most operations build that request, append the datasource as
 * JSON in a StringCommand, add their own payload and pass it to sendRequest. A reply whose status
 * does not start with "+OK" is thrown as an Exception carrying that status; otherwise results are
 * read from reply commands at index 1 and up.
 */
package com.callebex.npserver.databridge.setup;

import com.google.gson.Gson;
import com.callebex.np.client.RemoteConnector;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.databridge.datasource.Batchparamreturn;
import com.callebex.npserver.databridge.datasource.Batchparams;
import com.callebex.npserver.databridge.datasource.CheckrecordModified;
import com.callebex.npserver.databridge.datasource.ConstraintcheckAction;
import com.callebex.npserver.databridge.datasource.DBActionBase;
import com.callebex.npserver.databridge.datasource.DatasourcerequestWrap;
import com.callebex.npserver.databridge.datasource.InsertAction;
import com.callebex.npserver.databridge.datasource.OracleDatasource;
import com.callebex.npserver.databridge.datasource.SavedbmodelAction;
import com.callebex.npserver.databridge.datasource.SelecthelpWrap;
import com.callebex.npserver.databridge.datasource.UpdateAction;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.util.Vector;

import org.apache.log4j.Category;

public class ClientDatasourceExector {
	Category logger=Category.getInstance(ClientDatasourceExector.class); 
	private Datasourcewrap datasource;
	/**
	 * Locks on the class while it builds an instance. For a local datasource (localremote 0),
	 * remoteurl on the caller's Datasourcewrap is overwritten with the default app server URL
	 * before connecting. connect makes a round trip, so if it fails the exception propagates and
	 * no instance is returned.
	 */
	public synchronized static ClientDatasourceExector createInstance(Datasourcewrap datasource) throws Exception{
		ClientDatasourceExector clientdatasourceexec=new ClientDatasourceExector();
		clientdatasourceexec.datasource=datasource;
		if(datasource.localremote==0){
			datasource.remoteurl=DefaultNPParam.defaultappsvrurl;
		}
		clientdatasourceexec.connectAuthString=clientdatasourceexec.connect();
		return clientdatasourceexec;
	}
	private ClientDatasourceExector(){
		
	}
	DBTableModel tableNamesCache = null;

	/**
	 * Target of every request built in this class, whichever operation it carries.
	 */
	static String requestTarget = "npserver:datasource";

	/**
	 * Stays empty until connect returns; disconnect sets it back to empty only after the send did
	 * not throw.
	 */
	private String connectAuthString = "";

	
	/**
	 * startrow and maxrow travel to the server inside the datasource JSON, and the rows come back
	 * as the DBTableModel in reply command 1.
	 */
	public DBTableModel doSelect(String sql,int startrow ,int maxrow) throws Exception{
		ClientRequest idq = this.createRequest("doSelect");
		DatasourcerequestWrap drw=new DatasourcerequestWrap(this.datasource);
		drw.sql=sql;
		drw.startrow=startrow;
		drw.maxrow=maxrow;
		idq.addCommand(new StringCommand(drw.toGson()));
		ServerResponse sr = this.sendRequest(drw, idq);
		if (!sr.getCommand().startsWith("+OK")) {
			throw new Exception(sr.getCommand());
		} else {
			DataCommand dc = (DataCommand) sr
					.commandAt(1);
			return dc.getDbmodel();
		}
	}
	/**
	 * Opens an OracleDatasource directly on the default pool from DBConnectPoolFactory; no request
	 * is sent and connectAuthString is not used.
	 */
	public OracleDatasource connectDebugds() throws Exception{
		OracleDatasource ds=new OracleDatasource();
		ds.connect(DBConnectPoolFactory.getInstance().getDefaultpool());
		return ds;
	}
	
	public DBTableModel listtablenames(String schema) throws Exception {
		if (schema == null) {
			schema = "";
		}
		// A null schema becomes the empty string, and the name is upper-cased before sending, e.g.
		// "scott" is sent as "SCOTT".
		schema = schema.toUpperCase();
		if (this.tableNamesCache != null)
			return this.tableNamesCache;
		ClientRequest idq = this.createRequest("listtablenames");
		DatasourcerequestWrap drw=new DatasourcerequestWrap(this.datasource);
		drw.schema=schema;
		idq.addCommand(new StringCommand(drw.toGson()));
		ServerResponse sr = this.sendRequest(drw, idq);
		if (!sr.getCommand().startsWith("+OK")) {
			throw new Exception(sr.getCommand());
		} else {
			DataCommand dc = (DataCommand) sr
					.commandAt(1);
			return dc.getDbmodel();
		}

	}

	public DBTableModel listtablecols(String schema, String tablename) throws Exception {
		if (schema == null) {
			schema = "";
		}
		schema = schema.toUpperCase();

		ClientRequest idq = this.createRequest("listtablecols");
		DatasourcerequestWrap drw=new DatasourcerequestWrap(this.datasource);
		drw.schema=schema;
		drw.tablename=tablename;
		idq.addCommand(new StringCommand(drw.toGson()));
		ServerResponse sr = this.sendRequest(drw, idq);
		if (!sr.getCommand().startsWith("+OK")) {
			throw new Exception(sr.getCommand());
		} else {
			DataCommand dc = (DataCommand) sr
					.commandAt(1);
			return dc.getDbmodel();
		}
	}

	public String getSeq(String schema, String seqname) throws Exception {
		if (schema == null) {
			schema = "";
		}
		schema = schema.toUpperCase();
		ClientRequest idq = this.createRequest("getseq");
		DatasourcerequestWrap drw=new DatasourcerequestWrap(this.datasource);
		drw.schema=schema;
		drw.seqname=seqname;
		idq.addCommand(new StringCommand(drw.toGson()));
		ServerResponse sr = this.sendRequest(drw, idq);
		if (!sr.getCommand().startsWith("+OK")) {
			throw new Exception(sr.getCommand());
		} else {
			StringCommand dc = (StringCommand) sr
					.commandAt(1);
			return dc.getString();
		}
	}

	public String getPrimarykeyname(String schema, String tablename) throws Exception {
		if (schema == null) {
			schema = "";
		}
		schema = schema.toUpperCase();
		ClientRequest idq = this.createRequest("getpkname");
		DatasourcerequestWrap drw=new DatasourcerequestWrap(this.datasource);
		drw.tablename=tablename;
		drw.schema=schema;
		idq.addCommand(new StringCommand(drw.toGson()));
		ServerResponse sr = this.sendRequest(drw, idq);
		if (!sr.getCommand().startsWith("+OK")) {
			throw new Exception(sr.getCommand());
		} else {

			StringCommand dc = (StringCommand) sr
					.commandAt(1);
			return dc.getString();
		}
	}

	/**
	 * The server answers with one colon-separated string that is split here, e.g. "ID:SEQNO" gives
	 * {"ID","SEQNO"}; an empty reply gives a one-element array holding "".
	 */
	public String[] getPrimarykeyColumns(String schema, String tablename) throws Exception {
		if (schema == null) {
			schema = "";
		}
		schema = schema.toUpperCase();
		ClientRequest idq = this.createRequest("getpkcols");
		DatasourcerequestWrap drw=new DatasourcerequestWrap(this.datasource);
		drw.schema=schema;
		drw.tablename=tablename;

		idq.addCommand(new StringCommand(drw.toGson()));
		ServerResponse sr = this.sendRequest(drw, idq);
		if (!sr.getCommand().startsWith("+OK")) {
			throw new Exception(sr.getCommand());
		} else {

			StringCommand dc = (StringCommand) sr
					.commandAt(1);
			return dc.getString().split(":");
		}
	}

	public String getSysdate() throws Exception {
		ClientRequest idq = this.createRequest("getsysdate");
		DatasourcerequestWrap drw=new DatasourcerequestWrap(this.datasource);

		idq.addCommand(new StringCommand(drw.toGson()));
		ServerResponse sr = this.sendRequest(drw, idq);
		if (!sr.getCommand().startsWith("+OK")) {
			throw new Exception(sr.getCommand());
		} else {
			StringCommand dc = (StringCommand) sr
					.commandAt(1);
			return dc.getString();
		}
	}

	public void execSaveactions(Vector<DBActionBase> actions) throws Exception {
		// The "count" parameter is the number of actions. After the datasource JSON, each action
		// adds a type tag and its JSON, and save-model and check-modified actions add a
		// DataCommand with their model as well. Example: one InsertAction and one
		// SavedbmodelAction give count "2" and, after the two header commands, "insertaction",
		// json, "savedmaction", json, data.
		ClientRequest idq = this.createRequest("execsaveactions");
		((ParamCommand) idq.commandAt(1)).addParam("count",String.valueOf(actions.size()));
		DatasourcerequestWrap drw=new DatasourcerequestWrap(this.datasource);
		idq.addCommand(new StringCommand(drw.toGson()));
		
		for (DBActionBase action : actions) {
			String agson = action.toGson();
			if (action instanceof InsertAction) {
				idq.addCommand(new StringCommand("insertaction"));
				idq.addCommand(new StringCommand(agson));
			} else if (action instanceof UpdateAction) {
				idq.addCommand(new StringCommand("updateaction"));
				idq.addCommand(new StringCommand(agson));
			} else if (action instanceof SavedbmodelAction) {
				idq.addCommand(new StringCommand("savedmaction"));
				idq.addCommand(new StringCommand(agson));	
				SavedbmodelAction sa=(SavedbmodelAction)action;
				DataCommand dc=new DataCommand();
				idq.addCommand(dc);
				dc.setDbmodel(sa.getDm());
			} else if (action instanceof CheckrecordModified) {
				idq.addCommand(new StringCommand("checkmodifyaction"));
				idq.addCommand(new StringCommand(agson));	
				DataCommand dc=new DataCommand();
				idq.addCommand(dc);
				dc.setDbmodel(((CheckrecordModified)action).getOrgdbmodel());
			} else if (action instanceof ConstraintcheckAction) {
				idq.addCommand(new StringCommand("constraintcheckaction"));
				idq.addCommand(new StringCommand(agson));	
			} else {
				// An action of any other type throws here, before anything is sent, so none of the
				// batch reaches the server.
				throw new Exception("不明dbaction:"+action);
			}
		}
		ServerResponse sr = this.sendRequest(drw, idq);
		if (!sr.getCommand().startsWith("+OK")) {
			throw new Exception(sr.getCommand());
		}
	}

	/**
	 * Sets startrow and maxrow on the caller's SelectHelper, then runs it as a batch of one and
	 * returns its single model.
	 */
	public DBTableModel select(SelectHelper sh,int startrow,int maxrow) throws Exception {
		Vector<SelectHelper> sha = new Vector<SelectHelper>();
		sh.setStartrow(startrow);
		sh.setMaxrow(maxrow);
		sha.add(sh);

		return this.selectBatch(sha).get(0);
	}

	public Vector<DBTableModel> selectBatch(
			Vector<SelectHelper> shs) throws Exception {

		ClientRequest idq = this.createRequest("selecthelper");
		((ParamCommand) idq.commandAt(1)).addParam("count",shs.size()+"");
		DatasourcerequestWrap drw=new DatasourcerequestWrap(this.datasource);
		idq.addCommand(new StringCommand(drw.toGson()));
		for (SelectHelper sh : shs) {
			SelecthelpWrap shw=new SelecthelpWrap(sh);
			idq.addCommand(new StringCommand(shw.toGson()));
		}
		ServerResponse sr = this.sendRequest(drw, idq);
		if (!sr.getCommand().startsWith("+OK")) {
			throw new Exception(sr.getCommand());
		} else {
			ParamCommand pc = (ParamCommand) sr
					.commandAt(1);
			Vector<DBTableModel> result = new Vector<DBTableModel>();
			// Reply commands 0 and 1 are skipped; each later command is taken as one result model.
			// For three helpers the loop reads indexes 2, 3 and 4.
			for (int i = 2; i < sr.getCommandcount(); i++) {
				result.add(((DataCommand) sr.commandAt(i)).getDbmodel());
			}
			return result;
		}
	}

	
	public Batchparamreturn batchparamSelect(Batchparams batchparams) throws Exception{
		ClientRequest idq = this.createRequest("batchparamselect");
		ParamCommand pc =(ParamCommand) idq.commandAt(1);
		// usecache goes as "1" or "0"; the sql and maxrow parameters are added to the same
		// ParamCommand after the datasource JSON has been appended.
		pc.addParam("usecache", batchparams.usecache?"1":"0");
		DatasourcerequestWrap drw=new DatasourcerequestWrap(this.datasource);
		idq.addCommand(new StringCommand(drw.toGson()));
		pc.addParam("sql",batchparams.sql);
		pc.addParam("maxrow",batchparams.maxrow+"");
		DataCommand dbparam=new DataCommand();
		idq.addCommand(dbparam);
		
		// The bind parameters travel as a DBTableModel built by Batchparams, not as request
		// parameters.
		dbparam.setDbmodel(batchparams.createParamdbmodel());
			
		
		ServerResponse sr = this.sendRequest(drw, idq);
		if (!sr.getCommand().startsWith("+OK")) {
			// The SQL text is appended to the status so the failing statement shows in the error.
			throw new Exception(sr.getCommand()+":"+batchparams.sql);
		} else {
			StringCommand sc=(StringCommand)sr.commandAt(1);
			// Reply command 1 holds JSON decoded with Gson into Batchparamreturn, and the result
			// rows from command 2 are attached to it.
			Batchparamreturn bpr=new Gson().fromJson(sc.getString(),Batchparamreturn.class);
			DataCommand dc = (DataCommand) sr.commandAt(2);
			bpr.dbmodel=dc.getDbmodel();
			return bpr;
			
		}
		
	}
	
	/**
	 * For a local datasource (localremote 0): when running on the server an error is only logged
	 * and the request still goes to ds.remoteurl; otherwise the default app server URL is used.
	 * With debug set to 1 the request is handled in process by SendHelper and no URL is used. For
	 * any other localremote the request's auth string is cleared and it is submitted to
	 * ds.remoteurl.
	 */
	ServerResponse  sendRequest(DatasourcerequestWrap ds,ClientRequest idq)throws Exception{
		String remoteurl=ds.remoteurl;
		if(ds.localremote==0){
			if (DefaultNPParam.runonserver) {
				Category logger=Category.getInstance(ClientDatasourceExector.class);
				try{
					throw new Exception("在服务器上不该用clientdatasourceexec访问本地datasource");
				}catch(Exception e){
					logger.error("error",e);
				}
			}else{
				remoteurl=DefaultNPParam.defaultappsvrurl;
			}
			if(DefaultNPParam.debug==1){
				return SendHelper.sendRequest(idq);
			}
		}else{
			idq.setAuthstring("");
		}
		RemoteConnector r = new RemoteConnector();
		ServerResponse sr = r.submitRequest(
				remoteurl, idq);
		return sr;
	}
	/**
	 * Callers add their parameters to this ParamCommand by reading it back with commandAt(1).
	 */
	ClientRequest createRequest(String name) {
		ClientRequest idq = new ClientRequest(
				requestTarget);
		ParamCommand pc = new ParamCommand();
		pc.addParam("datasourcecommand", name);
		pc.addParam("connectauthstring", this.connectAuthString);
		idq.addCommand(pc);
		return idq;
	}

	/**
	 * Builds its request by hand rather than through createRequest, because no auth string exists
	 * yet; it sends the user id and MD5 password and returns the connectauthstring value from the
	 * reply's ParamCommand.
	 */
	String connect() throws Exception {
		ClientRequest idq = new ClientRequest(
				requestTarget);
		ParamCommand pc = new ParamCommand();
		pc.addParam("datasourcecommand", "connect");
		pc.addParam("employeeid", this.datasource.remoteuserid);
		pc.addParam("password", this.datasource.remotepasswordmd5);
		idq.addCommand(pc);
		DatasourcerequestWrap drw=new DatasourcerequestWrap(this.datasource);
		idq.addCommand(new StringCommand(drw.toGson()));
		ServerResponse sr = this.sendRequest(drw, idq);
		if (!sr.getCommand().startsWith("+OK")) {
			throw new Exception(sr.getCommand());
		} else {
			ParamCommand dc = (ParamCommand) sr
					.commandAt(1);
			return dc.getValue("connectauthstring");
		}

	}

	public void close(){
		this.disconnect();
	}
	/**
	 * Routes the message like sendRequest, but without the run-on-server check and using
	 * datasource.remoteurl directly. The reply is ignored, and any exception is printed and
	 * swallowed, so callers never see a failure.
	 */
	public void disconnect() {
		ClientRequest idq = new ClientRequest(
				requestTarget);
		ParamCommand pc = new ParamCommand();
		pc.addParam("datasourcecommand", "disconnect");
		pc.addParam("connectauthstring", this.connectAuthString);
		idq.addCommand(pc);
		try {
			if(this.datasource.localremote==1){
				idq.setAuthstring("");
			}
			DatasourcerequestWrap drw=new DatasourcerequestWrap(this.datasource);
			idq.addCommand(new StringCommand(drw.toGson()));
			if(DefaultNPParam.debug==1 &&this.datasource.localremote==0){
				SendHelper.sendRequest(idq);
			}else{
				RemoteConnector r = new RemoteConnector();
				r.submitRequest( this.datasource.remoteurl, idq);
			}
			this.connectAuthString = "";
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * This sends the commit; a reply status not starting with "+OK" is thrown.
	 */
	public void commit() throws Exception {
		ClientRequest idq = this.createRequest("commit");
		DatasourcerequestWrap drw=new DatasourcerequestWrap(this.datasource);
		idq.addCommand(new StringCommand(drw.toGson()));
		ServerResponse sr = this.sendRequest(drw, idq);
		if (!sr.getCommand().startsWith("+OK")) {
			throw new Exception(sr.getCommand());
		}
	}

	/**
	 * The reply status is not checked, so only exceptions thrown by sendRequest reach the caller.
	 */
	public void rollback() throws Exception {
		ClientRequest idq = this.createRequest("rollback");
		DatasourcerequestWrap drw=new DatasourcerequestWrap(this.datasource);
		idq.addCommand(new StringCommand(drw.toGson()));

		ServerResponse sr = this.sendRequest(drw, idq);
	}

	
	/**
	 * Sends an empty auth string, so it works on an instance that never called connect.
	 */
	private DBTableModel fetchExtconnectPool() throws Exception{
		ClientRequest idq = new ClientRequest(
				requestTarget);
		ParamCommand pc = new ParamCommand();
		pc.addParam("datasourcecommand", "listextconnectpool");
		pc.addParam("connectauthstring", "");
		idq.addCommand(pc);
		DatasourcerequestWrap drw=new DatasourcerequestWrap(this.datasource);
		idq.addCommand(new StringCommand(drw.toGson()));
		ServerResponse sr = this.sendRequest(drw, idq);
		if (!sr.getCommand().startsWith("+OK")) {
			throw new Exception(sr.getCommand());
		} else {
			DataCommand dc = (DataCommand) sr
					.commandAt(1);
			return dc.getDbmodel();
		}

	}
	
	/**
	 * Builds the instance without createInstance, so no connect round trip is made and remoteurl
	 * keeps the value in dsw.
	 */
	public static DBTableModel listExtconnectpool(Datasourcewrap dsw) throws Exception{
		ClientDatasourceExector exector=new ClientDatasourceExector();
		exector.datasource=dsw;
		return exector.fetchExtconnectPool();
	}
	
}
