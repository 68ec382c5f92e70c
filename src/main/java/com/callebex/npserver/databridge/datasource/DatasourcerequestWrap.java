/*
 * A request payload built from a Datasourcewrap and serialized with Gson. It copies the pool
 * settings and leaves sql, paging, schema, table and sequence fields for the caller to fill.
 */
package com.callebex.npserver.databridge.datasource;

import com.google.gson.Gson;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;

public class DatasourcerequestWrap{
	public String connectpoolname;
	public int localremote=0;//0:本局域网，1：INTERNETDATASOURCE
	public String remoteurl="";
	public boolean extconnectpool;
	public String sql="";
	public int startrow, maxrow;
	public String schema="";
	public String tablename="";
	public String seqname="";
		
	public DatasourcerequestWrap(Datasourcewrap ds){
		this.connectpoolname=ds.connectpoolname;
		this.localremote=ds.localremote;
		// localremote 1 marks an Internet source; any other value sets remoteurl to null, which
		// Gson's default settings leave out of the JSON.
		if (localremote==1) 
			this.remoteurl=ds.remoteurl;
		else
			this.remoteurl=null;
		this.extconnectpool=ds.extconnectpool;
	}
	public String toGson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	public String getConnectpoolname() {
		// Without an external pool, the name reported is always 主连接, whatever connectpoolname
		// holds.
		if (!extconnectpool) return "主连接";
		else return connectpoolname;
	}

	
	
	
}
