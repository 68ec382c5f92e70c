/*
 * Holds the settings of one send-rows rule: button title, hotkey with its Alt and Ctrl flags,
 * server command, an authorization name, condition text, free name/value parameters, and a table
 * name with column/value pairs used by the default command. SendrowRule stores it as JSON through
 * Gson and rebuilds it from that text, and the helper sends its JSON to the server, so the
 * instance field names are the JSON keys; the static constant is left out by Gson.
 */
package com.callebex.np.rule.define;

import com.callebex.np.communicate.NVPair;

import java.util.Vector;

public class SendrowInfo {
	/**
	 * Default server command; isFixcommand tests against it.
	 */
	public static final String FIXCOMMAND = "通用服务器表字段修改";
	protected String btntitle = "";
	/**
	 * New instances use the default command, so isFixcommand is true until setServercommand sets
	 * another name.
	 */
	protected String servercommand = SendrowInfo.FIXCOMMAND;
	protected String hotkey = "";
	/**
	 * Both modifier flags default to false, so a hotkey with neither set is bound without
	 * modifiers.
	 */
	protected boolean hotkeycontrol;
	protected boolean hotkeyalt;

	/**
	 * An empty apname makes SendrowRule skip its authorization check; the value is trimmed there
	 * first.
	 */
	protected String apname = "";
	protected String condwheres = "";
	protected String condmessage = "";
	
	/**
	 * The getter returns this same vector, so entries a caller adds to it change this object; the
	 * setter replaces it outright.
	 */
	protected Vector<NVPair> paramtable = new Vector<NVPair>();

	//固定命令用的参数
	protected String tablename = "";
	/**
	 * Filled by addColumnupdatevalue.
	 */
	protected Vector<NVPair> columnvaluetable = new Vector<NVPair>();
	
	
	public String getBtntitle() {
		return btntitle;
	}
	public void setBtntitle(String btntitle) {
		this.btntitle = btntitle;
	}
	public String getServercommand() {
		return servercommand;
	}
	public void setServercommand(String servercommand) {
		this.servercommand = servercommand;
	}
	public String getHotkey() {
		return hotkey;
	}
	public void setHotkey(String hotkey) {
		this.hotkey = hotkey;
	}
	public boolean isHotkeycontrol() {
		return hotkeycontrol;
	}
	public void setHotkeycontrol(boolean hotkeycontrol) {
		this.hotkeycontrol = hotkeycontrol;
	}
	public boolean isHotkeyalt() {
		return hotkeyalt;
	}
	public void setHotkeyalt(boolean hotkeyalt) {
		this.hotkeyalt = hotkeyalt;
	}
	public Vector<NVPair> getParamtable() {
		return paramtable;
	}
	public void setParamtable(Vector<NVPair> paramtable) {
		this.paramtable = paramtable;
	}
	public String getTablename() {
		return tablename;
	}
	public void setTablename(String tname) {
		this.tablename = tname;
	}
	public Vector<NVPair> getColumnvaluetable() {
		return columnvaluetable;
	}
	public void setColumnvaluetable(Vector<NVPair> columnupdatevalue) {
		this.columnvaluetable = columnupdatevalue;
	}
	public static String getFixcommand() {
		return FIXCOMMAND;
	}
	public String getApname() {
		return apname;
	}
	public void setApname(String apname) {
		this.apname = apname;
	}
	public String getCondwheres() {
		return condwheres;
	}
	public void setCondwheres(String condwheres) {
		this.condwheres = condwheres;
	}
	public String getCondmessage() {
		return condmessage;
	}
	public void setCondmessage(String condmessage) {
		this.condmessage = condmessage;
	}
	
	/**
	 * Appends without checking names, so a repeated name gives two entries.
	 */
	public void addParam(String n,String v){
		this.paramtable.add(new NVPair(n,v));
	}
	public void addColumnupdatevalue(String n,String v){
		this.columnvaluetable.add(new NVPair(n,v));
	}
	
	/**
	 * 是否使用通用修改服务器表字段命令
	 */
	public boolean isFixcommand(){
		// A servercommand set to null makes this throw NullPointerException.
		return this.servercommand.equals(SendrowInfo.FIXCOMMAND);
	}	
}
