/*
 * Settings for one pivot column: size, which aggregate and percent rows to compute, sort order and
 * a value filter. The count methods tell how many extra rows the flags add, and filter decides
 * whether a value passes, using filtermap only while usefilter is on.
 */
package com.callebex.npserver.rptcenter.pivottable;

import com.callebex.npserver.rptcenter.pivottable.model.ColorExpr;
import com.callebex.npserver.rptcenter.pivottable.model.PivotcolFilter;
import com.callebex.npserver.rptcenter.pivottable.model.ProfitrateWrap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

public class PivotcolumnWrap implements PivotcolFilter, Serializable {
	public String columnname = "";
	public String coltype = "number";
	public String title = "";
	public int colwidth = 100;
	public int rowheight = 22;
	public int tablegroupsumrowheight=22;
	public boolean calcsum = false;
	public boolean calcavg = false;
	public boolean calcmax = false;
	public boolean calcmin = false;
	public boolean calccount = false;
	public boolean calcpercent = false;
	public boolean showexpaned = false;

	public String sortcolname=null;
	public String sortmethod=""; // asc,desc

	public boolean usefilter=false;
	
	public Vector<ColorExpr> colorexprs = new Vector();
	public ProfitrateWrap profitrate = new ProfitrateWrap();

	public PivotcolumnWrap() {

	}

	public PivotcolumnWrap(String columnname) {
		this.columnname = columnname;
	}

	public int getPercentrowcount() {
		int rowcount = 0;
		if (calcpercent)
			rowcount++;
		return rowcount;
	}

	/**
	 * One row per set flag among sum, avg, max and min, so 0 to 4; calccount is not counted. With
	 * sum and max on the result is 2.
	 */
	public int getSumrowcount() {
		int rowcount = 0;
		if (calcsum)
			rowcount++;
		if (calcavg)
			rowcount++;
		if (calcmax)
			rowcount++;
		if (calcmin)
			rowcount++;
		return rowcount;
	}

	public int width() {
		return colwidth;
	}
	public HashMap<String,String> filtermap = new HashMap();
	
	/**
	 * Passes every value while filtering is off or no values are listed, so an enabled but empty
	 * filter hides nothing; otherwise only keys mapped to a non-null value pass.
	 */
	@Override
	public boolean filter(String v ) {
	 if (!usefilter)
		 return true;
	 if (filtermap.size() == 0)
		 return true;
	 return filtermap.get(v) != null;
	}

	public int getPrecision() {
		return 10;
	}
}
