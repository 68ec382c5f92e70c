/*
 * Carries one SQL statement with paging bounds; by default it starts at row 0 and asks for at most
 * 100 rows.
 */
package com.callebex.npclient.json;

import lombok.Data;

//传入sql语句的命令
@Data
public class SqlcommandJson{
	protected String sql;
	protected int startrow=0;
	protected int maxrowcount=100;
	
	/**
	 * Leaves sql null until setSql is called.
	 */
	public SqlcommandJson(){}
	public SqlcommandJson(String sql){
		this.sql=sql;
	}
	public String getSql(){
		return sql;
	}
	
	public boolean equals(SqlcommandJson other) {
		if (!super.equals(other)) {
			return false;
		}
		if (!sql.equals(other.sql)){
			return false;
		}
		if (startrow!=other.startrow){
			return false;
		}
		if (maxrowcount!=other.maxrowcount){
			return false;
		}
		return true;
	}

	public int getStartrow() {
		return startrow;
	}

	public void setStartrow(int startrow) {
		this.startrow = startrow;
	}
	
	public int getMaxrowcount(){
		return maxrowcount;
	}

	public void setMaxrowcount(int maxrowcount) {
		this.maxrowcount = maxrowcount;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}
}
