/*
 * Describes the hov attached to one column: which class supplies it, in which contexts it is
 * offered, and how its result columns map onto form columns, which getHovcolname looks up in
 * reverse.
 */
package com.callebex.np.gui.ste;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Names the hov class of a column and pairs the hov's result columns with the columns of the form
 * that receive them (hov column -> form column).
 */
public class Hovdefine {
	protected String hovclassname;
	protected String colname;
	protected String usecontext = "";
	/**
	 * Keyed by hov column, so putting the same hov column again replaces its form column.
	 */
	protected HashMap<String, String> colpairmap = new HashMap<String, String>();

	public Hovdefine(String hovclassname, String colname) {
		this.hovclassname = hovclassname;
		this.colname = colname;
	}

	public void putColpair(String hovcolname, String formcolname) {
		colpairmap.put(hovcolname, formcolname);
	}

	public HashMap<String, String> getColpairmap() {
		return colpairmap;
	}

	/**
	 * The hov column that fills the given form column; the form column name itself when no pair
	 * names it.
	 */
	public String getHovcolname(String formcolname) {
		// Scans the values case-insensitively, so with the pair CODE->custcode,
		// getHovcolname("CUSTCODE") gives CODE; if two hov columns feed one form column, the map's
		// iteration order decides which one is returned.
		for (Iterator<String> it = colpairmap.keySet().iterator(); it.hasNext();) {
			String hovcol = it.next();
			if (formcolname.equalsIgnoreCase(colpairmap.get(hovcol)))
				return hovcol;
		}
		return formcolname;
	}

	public String getHovclassname() {
		return hovclassname;
	}

	public String getColname() {
		return colname;
	}

	/**
	 * Where the hov is offered, comma separated: "编辑", "查询".
	 */
	public void setUsecontext(String usecontext) {
		this.usecontext = usecontext;
	}

	public String getUsecontext() {
		return usecontext;
	}
}
