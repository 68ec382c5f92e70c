package com.callebex.npclient.json;

import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

import lombok.Data;

/**
 * send to server DB operation interface Command
 * 
 * 
 */
@Data
public class ClientRequestJson {
	protected String authstring = "";
	protected Vector<String> commandindexes = new Vector<String>(); // operation command
	protected Vector<StringCommandJson> stringcmds = new Vector<StringCommandJson>(); // operation command
	protected Vector<ParamCommandJson> paramcmds = new Vector<ParamCommandJson>(); // operation command

	protected Vector<SqlcommandJson> sqlcmds = new Vector<SqlcommandJson>(); // operation command
	protected Vector<DBTableModelJson> dbmodelcmds = new Vector<DBTableModelJson>(); // operation command
	protected Vector<ResultcommandJson> resultcmds = new Vector<ResultcommandJson>(); // operation command

	protected String version = "version3"; // version info
	protected HashMap<String, String> contextmap = new HashMap<String, String>(); // ClientRequest context info

	public ClientRequestJson() {
	}

	/**
	 * constructure single string command
	 * 
	 * @param commandstring
	 */
	public ClientRequestJson(String commandstring) {
		addCommand(new StringCommandJson(commandstring)); // fill command to one row StringCommandJson
	}

	/**
	 * add command to ClientRequestJson
	 * 
	 * @param obj
	 */
	public void addCommand(Object obj) {
		Category cat = Category.getInstance(this.getClass()); // log info
		if (obj instanceof StringCommandJson) { // single string command
			// Read before add, so rowcount is the new element's zero-based row.
			int rowcount = stringcmds.size();
			stringcmds.add((StringCommandJson) obj); // add command to vector
			addCommandIndex("stringcmds", rowcount); // set common Index info
		} else if (obj instanceof ParamCommandJson) { // parameter
			int rowcount = paramcmds.size();
			paramcmds.add((ParamCommandJson) obj); // add command to vector
			addCommandIndex("paramcmds", rowcount); // rowcount
		} else if (obj instanceof SqlcommandJson) { // sqlcommand
			int rowcount = sqlcmds.size();
			sqlcmds.add((SqlcommandJson) obj); // add command to vector
			addCommandIndex("sqlcmds", rowcount);
		} else if (obj instanceof DBTableModelJson) { // dbtablemodels command
			int rowcount = dbmodelcmds.size(); // row
			dbmodelcmds.add((DBTableModelJson) obj); // add command to vector
			addCommandIndex("dbmodelcmds", rowcount);
		} else if (obj instanceof ResultcommandJson) { // add result command to client
			int rowcount = resultcmds.size();
			resultcmds.add((ResultcommandJson) obj); // add command to vector
			addCommandIndex("resultcmds", rowcount);
		} else {
			// A null obj fails every instanceof and throws NullPointerException from getClass
			// here.
			String errormsg = "不支持类型" + obj.getClass().getName();
			cat.error(errormsg);
			throw new RuntimeException(errormsg);
		}

	}

	/**
	 * set command index table
	 * 
	 * @param tablename
	 * @param index
	 */
	private void addCommandIndex(String tablename, int index) {
		// These table names must match the ones commandAt compares against.
		commandindexes.add(tablename + ":" + index); // every index information (table name,index in table)
	}

	/**
	 * get sequence index command(tablename,index).
	 * 
	 * @param index 序号
	 * @return Object one of follow (StringCommandJson,ParamCommandJson
	 *         SqlcommandJson, DBTableModelJson, ResultcommandJson)
	 */
	public Object commandAt(int index) {

		Category cat = Category.getInstance(this.getClass()); // get log info
		// Only the upper bound is checked; a negative index throws from Vector.get instead.
		if (index >= commandindexes.size()) { // too much command
			String errormsg = "只有" + commandindexes.size() + "个命令";
			cat.error(errormsg);
			throw new RuntimeException(errormsg);
		}
		String idx = commandindexes.get(index); // ex "stringcmds:1"
		// Table names hold no colon, so everything after the first one is the row number.
		int i = idx.indexOf(":"); // find first ":"
		String tablename = idx.substring(0, i); // table name
		// A row past the end of its vector throws from elementAt.
		int r = Integer.parseInt(idx.substring(i + 1)); // ex idex
		if (tablename.equals("stringcmds")) { // string command
			return stringcmds.elementAt(r); // return string command
		} else if (tablename.equals("paramcmds")) { // ParamCommandJson
			return paramcmds.elementAt(r);
		} else if (tablename.equals("sqlcmds")) { // sqlcommandjosn
			return sqlcmds.elementAt(r);
		} else if (tablename.equals("dbmodelcmds")) { // table command
			return dbmodelcmds.elementAt(r);
		} else if (tablename.equals("resultcmds")) { // result command
			return resultcmds.elementAt(r);
		} else {
			String errormsg = "不明类型tablename=" + tablename;
			cat.error(errormsg);
			throw new RuntimeException(errormsg);
		}

	}

	/**
	 * get the string of the first command.
	 * 
	 * @return String the first command's string, or null if it is not a
	 *         StringCommandJson
	 */
	public String getCommand() {
		// An empty request gives null instead of the exception commandAt would throw.
		if (commandindexes.size() == 0)
			return null;
		Object obj = commandAt(0); // get the first command
		// A first command of another type also gives null, even when later commands are strings.
		if (!(obj instanceof StringCommandJson))
			return null;
		StringCommandJson scj = (StringCommandJson) obj; // StringCommandJson
		return scj.getString(); // get the String of the first command
	}

	/**
	 * get command count
	 * 
	 * @return int
	 */
	public int getCommandcount() {
		return commandindexes.size(); // get command table count
	}

	/**
	 * set context value.
	 * 
	 * @param key
	 * @param value
	 */
	public void putContextvalue(String key, String value) {
		contextmap.put(key, value); // set ClientRequestJson context
	}

	public String getContextvalue(String key) {
		return contextmap.get(key); // get ClientRequestJson context
	}

	public HashMap<String, String> getContextmap() {
		return contextmap;
	}

	// get version information
	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		StringBuffer sbf = new StringBuffer();
		// Shows null for the command when getCommand does, and null msgid when the context lacks
		// that key.
		sbf.append("clientrequest:" + getCommand()).append( // command
				",msgid=" + getContextvalue("msgid")); // msgid
		return sbf.toString();
	}

}
