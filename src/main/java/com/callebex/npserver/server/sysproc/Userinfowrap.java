/*
 * Flat copy of a Userruninfo. create() copies the session fields out, createUserruninfo() builds a
 * new Userruninfo from them, and equals(Userruninfo) tells whether a stored copy still matches a
 * live session. expiration is set separately through setExpiration and is never copied into a
 * Userruninfo.
 */
package com.callebex.npserver.server.sysproc;

import com.callebex.np.auth.Userruninfo;

import java.util.Objects;

/**
 * The stored form of a session (Userruninfo without its in-memory params): written as Gson JSON to
 * a file or as a Redis hash whose field lastaccesstime is refreshed on access.
 */
public class Userinfowrap {
	String userid;
	String username;
	String deptid;
	String deptname;
	String roleid;
	String rolename;
	String entryid;
	String entryidpure;
	String entryname;
	String placepointid;
	String storageid;
	String authareaid;
	String authstring;
	boolean external;
	/**
	 * Copied in both directions but ignored by equals, so sessions that differ only in access time
	 * count as equal.
	 */
	long lastaccesstime;
	/** seconds the session lives after its last access */
	int expiration;

	/**
	 * expiration stays 0 here until a caller sets it with setExpiration.
	 */
	public static Userinfowrap create(Userruninfo u) {
		Userinfowrap w = new Userinfowrap();
		w.userid = u.getUserid();
		w.username = u.getUsername();
		w.deptid = u.getDeptid();
		w.deptname = u.getDeptname();
		w.roleid = u.getRoleid();
		w.rolename = u.getRolename();
		w.entryid = u.getEntryid();
		w.entryidpure = u.getEntryidpure();
		w.entryname = u.getEntryname();
		w.placepointid = u.getPlacepointid();
		w.storageid = u.getStorageid();
		w.authareaid = u.getAuthareaid();
		w.authstring = u.getAuthstring();
		w.external = u.isExternal();
		w.lastaccesstime = u.getLastaccesstime();
		return w;
	}

	/**
	 * Builds a new object on each call, filled only from the fields stored here.
	 */
	public Userruninfo createUserruninfo() {
		Userruninfo u = new Userruninfo();
		u.setUserid(userid);
		u.setUsername(username);
		u.setDeptid(deptid);
		u.setDeptname(deptname);
		u.setRoleid(roleid);
		u.setRolename(rolename);
		u.setEntryid(entryid);
		u.setEntryidpure(entryidpure);
		u.setEntryname(entryname);
		u.setPlacepointid(placepointid);
		u.setStorageid(storageid);
		u.setAuthareaid(authareaid);
		u.setAuthstring(authstring);
		u.setExternal(external);
		u.setLastaccesstime(lastaccesstime);
		return u;
	}

	public void setExpiration(int expiration) {
		this.expiration = expiration;
	}

	/** Same session contents (the access time is not compared). */
	public boolean equals(Userruninfo u) {
		// This is an overload taking Userruninfo, not an override of Object.equals. Collections
		// therefore never call it, and hashCode is unaffected. A null argument gives false.
		return u != null && external == u.isExternal()
				&& Objects.equals(userid, u.getUserid())
				&& Objects.equals(username, u.getUsername())
				&& Objects.equals(deptid, u.getDeptid())
				&& Objects.equals(deptname, u.getDeptname())
				&& Objects.equals(roleid, u.getRoleid())
				&& Objects.equals(rolename, u.getRolename())
				&& Objects.equals(entryid, u.getEntryid())
				&& Objects.equals(entryidpure, u.getEntryidpure())
				&& Objects.equals(entryname, u.getEntryname())
				&& Objects.equals(placepointid, u.getPlacepointid())
				&& Objects.equals(storageid, u.getStorageid())
				&& Objects.equals(authareaid, u.getAuthareaid())
				&& Objects.equals(authstring, u.getAuthstring());
	}

	public String toString() {
		// Prints only userid, username, roleid and authstring.
		return "userid=" + userid + ",username=" + username + ",roleid=" + roleid + ",authstring=" + authstring;
	}
}
