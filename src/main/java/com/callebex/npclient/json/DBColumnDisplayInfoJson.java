/*
 * Holds display and edit settings for one database column as a Lombok data class, so accessors,
 * equals, hashCode and toString are generated for every field.
 */
package com.callebex.npclient.json;

import lombok.Data;

/**
 * Filed Display Information
 * 
 */
@Data
public class DBColumnDisplayInfoJson {
	protected String colname = "";
	protected String coltype = "";
	protected String title = "";
	protected boolean pk = false; // isprimarykey
	protected String editcomptype = "";
	protected int labelwidth;
	protected boolean linebreak = false;
	protected boolean uppercase = false;
	protected boolean readonly = false;
	protected boolean withtime = false;
	protected boolean updateable = false;
	protected boolean dbcolumn = false;
	protected boolean queryable = false;
	protected int numberscale = 0;
	protected String seqname = ""; // sequence name
	/**
	 * focusable is the only flag that starts true, and all the others start false.
	 */
	protected boolean focusable = true; // edit
	protected String initvalue = "";
	protected int tablecolumnwidth = 65; // table colum width
	protected String numberdisplayformat = "";//number display format

}
