/*
 * Mutable holder of one user's identity and working scope, passed between login, the session store
 * and the screens. Every string field starts as "" rather than null, and params carries extra
 * per-session values.
 */
package com.callebex.np.auth;

import java.util.HashMap;

/**
 * The logged-in user: who, in which department and role, for which accounting unit (entry),
 * store (placepoint) and storage; the session key authstring. The client holds the current one
 * (ClientUserManager); the server keeps one per session (UserManager).
 */
public class Userruninfo {
	private String userid = "";
	private String username = "";
	private String deptid = "";
	private String deptname = "";
	private String roleid = "";
	private String rolename = "";
	private String entryid = "";
	/**
	 * Keeps its own value until synEntryid copies entryid into it, so the two can differ after
	 * entryid is set.
	 */
	private String entryidpure = "";
	private String entryname = "";
	private String placepointid = "";
	private String storageid = "";
	private String authareaid = "";
	/**
	 * The session key; UserManager.login fills it, and the store keeps this object under it.
	 */
	private String authstring = "";
	/**
	 * Milliseconds since the epoch of the last use; UserManager.getUser subtracts it from the
	 * current time to decide expiry.
	 */
	private long lastaccesstime = 0;
	/** an external user (not an employee) may run only the screens marked external */
	private boolean external = false;
	/** values kept for the session, e.g. "opdbmodel" (the op list) */
	private HashMap<String, Object> params = new HashMap<String, Object>();

	public Userruninfo() {
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDeptid() {
		return deptid;
	}

	public void setDeptid(String deptid) {
		this.deptid = deptid;
	}

	public String getDeptname() {
		return deptname;
	}

	public void setDeptname(String deptname) {
		this.deptname = deptname;
	}

	public String getRoleid() {
		return roleid;
	}

	public void setRoleid(String roleid) {
		this.roleid = roleid;
	}

	public String getRolename() {
		return rolename;
	}

	public void setRolename(String rolename) {
		this.rolename = rolename;
	}

	public String getEntryid() {
		return entryid;
	}

	public void setEntryid(String entryid) {
		this.entryid = entryid;
	}

	public String getEntryidpure() {
		return entryidpure;
	}

	public void setEntryidpure(String entryidpure) {
		this.entryidpure = entryidpure;
	}

	public String getEntryname() {
		return entryname;
	}

	public void setEntryname(String entryname) {
		this.entryname = entryname;
	}

	public String getPlacepointid() {
		return placepointid;
	}

	public void setPlacepointid(String placepointid) {
		this.placepointid = placepointid;
	}

	public String getStorageid() {
		return storageid;
	}

	public void setStorageid(String storageid) {
		this.storageid = storageid;
	}

	public String getAuthareaid() {
		return authareaid;
	}

	public void setAuthareaid(String authareaid) {
		this.authareaid = authareaid;
	}

	public String getAuthstring() {
		return authstring;
	}

	public void setAuthstring(String authstring) {
		this.authstring = authstring;
	}

	public long getLastaccesstime() {
		return lastaccesstime;
	}

	public void setLastaccesstime(long lastaccesstime) {
		this.lastaccesstime = lastaccesstime;
	}

	public boolean isExternal() {
		return external;
	}

	public void setExternal(boolean external) {
		this.external = external;
	}

	/**
	 * Replaces any earlier value under the same name; the map belongs to this object and is a
	 * plain HashMap without synchronization.
	 */
	public void putParam(String name, Object value) {
		params.put(name, value);
	}

	/**
	 * Makes entryidpure follow entryid after the accounting unit has been changed.
	 */
	public void synEntryid() {
		entryidpure = entryid;
	}

	/**
	 * Prints only identity and the session key; department, scope and params are left out.
	 */
	public String toString() {
		return "userid=" + userid + ",username=" + username + ",roleid=" + roleid + ",authstring=" + authstring;
	}
}
