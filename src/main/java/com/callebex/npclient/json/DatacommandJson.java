/*
 * Wraps one DBTableModelJson so a table can travel as a command; the model starts null.
 */
package com.callebex.npclient.json;

import lombok.Data;

//携带数据模型的命令
@Data
public class DatacommandJson {
	protected DBTableModelJson dbmodel=null;
	public void setDbmodel(DBTableModelJson dbmodel) {
		this.dbmodel = dbmodel;
	}

	public DBTableModelJson getDbmodel() {
		return dbmodel;
	}
}
