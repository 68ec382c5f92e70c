/*
 * Holds one special-rule configuration record as public string fields, each starting as an empty
 * string rather than null, together with the column display descriptors of a report model.
 */
package com.callebex.npx.ste;

import com.callebex.np.gui.control.DBColumnDisplayInfo;

import java.util.Vector;

/**
 * <p>Title:专项规则配置信息类 </p>
 * 
 */

public class Zxconfig {
	public String optype = "";
	public String opcode = "";
	public String opid = "";
	public String opname = "";
	public String groupname = "";
	public String tablename = "";
	public String viewname = "";
	public String pkcolname = "";
	public String tablename1 = "";
	public String viewname1 = "";
	public String pkcolname1 = "";
	public String fkcolname1 = "";
	public String sortno = "";
	public String databridgerptmodelname = "";
	/**
	 * The vector is created empty, so callers can add columns without checking for null.
	 */
	public Vector <DBColumnDisplayInfo> rptmodelcols = new Vector<DBColumnDisplayInfo>();

}
