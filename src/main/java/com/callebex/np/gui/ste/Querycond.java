/*
 * Collects the condition lines and subqueries of a query and turns them into SQL where text. Each
 * Querycondline builds its own condition. buildWheres keeps the lines and selected subqueries on
 * the requested side, master or detail, and append joins the non-empty pieces with "and".
 * Querycondline's constructor reads the hov forms set here through getHovcondIF, so setHovcond and
 * setDetailHovcond must be called before lines are created.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.HovcondIF;
import com.callebex.np.gui.control.Subqueryinfo;

import java.util.Vector;

/**
 * The condition lines of a query, master lines (mdflag "m") and detail lines ("d"), plus the
 * user's subqueries. getWheres() and getDetailWheres() join the used lines with "and".
 */
public class Querycond extends Vector<Querycondline> {
	/**
	 * Never null after setSubquerys, which replaces null with an empty vector.
	 */
	protected Vector<Subqueryinfo> subquerys = new Vector<Subqueryinfo>();
	protected Steform hovcond;
	protected Steform detailHovcond;

	public Querycond() {
	}

	/**
	 * The form whose hov conditions apply to the hovs of the master lines.
	 */
	public void setHovcond(Steform form) {
		this.hovcond = form;
	}

	/**
	 * The form whose hov conditions apply to the hovs of the detail lines.
	 */
	public void setDetailHovcond(Steform form) {
		this.detailHovcond = form;
	}

	/**
	 * Only mdflag "d" picks the detail form; any other flag, null included, picks the master form.
	 * Returns null when the chosen form is unset.
	 */
	HovcondIF getHovcondIF(String mdflag) {
		Object form = "d".equals(mdflag) ? detailHovcond : hovcond;
		return form instanceof HovcondIF ? (HovcondIF) form : null;
	}

	public Querycondline getQuerycondline(String colname) {
		for (Querycondline ql : this) {
			// Case-insensitive; the first match wins, so later lines with a duplicate column name
			// are never returned.
			if (ql.getColname().equalsIgnoreCase(colname))
				return ql;
		}
		return null;
	}

	public Vector<Subqueryinfo> getSubquerys() {
		return subquerys;
	}

	public void setSubquerys(Vector<Subqueryinfo> subquerys) {
		this.subquerys = subquerys == null ? new Vector<Subqueryinfo>() : subquerys;
	}

	/**
	 * Where of the master lines and master subqueries ("" when none is used).
	 */
	public String getWheres() {
		return buildWheres(false);
	}

	/**
	 * Where of the detail lines and detail subqueries.
	 */
	public String getDetailWheres() {
		return buildWheres(true);
	}

	/**
	 * Where a hov adds to its default SQL.
	 */
	public String getHovWheres() {
		// Gives the same text as getWheres, so detail lines never reach a hov.
		return getWheres();
	}

	protected String buildWheres(boolean detail) {
		StringBuffer sb = new StringBuffer();
		for (Querycondline ql : this) {
			// A line is detail only when its flag is exactly "d"; every other flag counts as
			// master.
			if ("d".equals(ql.getMdflag()) != detail)
				continue;
			append(sb, ql.getWheres());
		}
		for (Subqueryinfo sub : subquerys) {
			// Subqueries whose use checkbox is not ticked add nothing.
			if ("d".equals(sub.getMdflag()) != detail || !sub.getCbUse().isSelected())
				continue;
			// A null or blank filtered text adds nothing, so no empty "()" is ever appended.
			String w = sub.getSubwheres() == null ? "" : Subqueryinfo.filter(sub.getSubwheres()).trim();
			if (w.length() > 0)
				append(sb, "(" + w + ")");
		}
		return sb.toString();
	}

	static void append(StringBuffer sb, String w) {
		if (w == null || w.length() == 0)
			return;
		if (sb.length() > 0)
			sb.append(" and ");
		sb.append(w);
	}
}
