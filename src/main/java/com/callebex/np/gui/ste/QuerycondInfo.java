/*
 * Turns a query condition, meaning its condition lines and its subqueries, into plain objects that
 * Gson can write to JSON, and applies saved values back onto live condition lines. The constructor
 * reads a Querycond into qlinfos and subquerywarps. toGson and writeGson serialize that state, and
 * createFrom parses it back. bindQuerycondline, getSubquerys and sortProdQuerycond then use the
 * restored lists to fill, rebuild or reorder live query objects.
 */
package com.callebex.np.gui.ste;

import com.google.gson.Gson;
import com.callebex.np.gui.control.Subqueryinfo;
import com.callebex.npclient.classx.Classquerycondlineinfo;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

public class QuerycondInfo {
	protected String condname;
	/**
	 * Holds one entry per source line, in the order the Querycond iterated them; sortProdQuerycond
	 * later uses this order.
	 */
	protected Vector<Querycondlineinfo> qlinfos = new Vector<Querycondlineinfo>();
	protected String version = "";

	/**
	 * Copies every line's column, operator, values, checkbox state and flags, then every subquery,
	 * so that the result holds only serializable values.
	 */
	public QuerycondInfo(Querycond querycond, String condname) {
		this.condname = condname;
		this.qlinfos.clear();
		for (Querycondline ql : querycond) {
			Querycondlineinfo qinfo = new Querycondlineinfo();
			if (ql.getColname().equals("invtype")) {
				int dd = 3;
			}
			this.qlinfos.add(qinfo);
			qinfo.colname = ql.getColname();
			qinfo.mdflag = ql.getMdflag();
			qinfo.opvalue = ql.getOpvalue();
			qinfo.value = ql.getValue();
			qinfo.value1 = ql.getValue1();
			qinfo.used = ql.getCbUse().isSelected();
			qinfo.classcondline = ql.isClasscondline();
			qinfo.setShow(ql.isShow());
			// A null classqlinfo stays null; otherwise the clone() result is stored.
			if (ql.getClassqlinfo() != null) {
				qinfo.classqlinfo = ql.getClassqlinfo().clone();
			}
			qinfo.querymust = ql.isQuerymust();
			qinfo.subquerycallopid = ql.getSubquerycallopid();
		}
		/**
		 * 保存子查询
		 */
		Vector<Subqueryinfo> subqueryinfos = querycond.getSubquerys();
		// subquerywarps is declared further down, but its initializer runs before this body, so
		// the vector already exists here.
		for (Subqueryinfo subinfo : subqueryinfos) {
			Subqueryinfowrap wrap = new Subqueryinfowrap();
			this.subquerywarps.add(wrap);
			wrap.mdflag = subinfo.getMdflag();
			wrap.subquerycolname = subinfo.getSubquerycolname();
			wrap.subqueryname = subinfo.getSubqueryname();
			wrap.subwheres = subinfo.getSubwheres();
			wrap.subqueryopid = subinfo.getSubqueryopid();
			wrap.used = subinfo.getCbUse().isSelected();
			wrap.type = subinfo.getType();
		}
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Saved state of one condition line, matched back to live lines by colname, mdflag and
	 * classcondline.
	 */
	public static class Querycondlineinfo {
		protected String colname; // 查询字段名
		protected String mdflag; // 主从标识
		protected String opvalue; // 查询字段的操作符
		protected String value; // 操作后面的值
		protected String value1; // 操作后面的值1
		protected boolean used; // 是否使用
		protected boolean show; // 是否显示
		protected boolean querymust; // 是否是查询必须的
		protected String subquerycallopid = null;
		protected boolean classcondline = false;// 是否是分类查询(即按分类查询)
		protected Classquerycondlineinfo classqlinfo = null;

		public boolean isShow() {
			return show;
		}

		public void setShow(boolean show) {
			this.show = show;
		}

		public String getColname() {
			return colname;
		}

		public void setColname(String colname) {
			this.colname = colname;
		}

		public String getMdflag() {
			return mdflag;
		}

		public void setMdflag(String mdflag) {
			this.mdflag = mdflag;
		}

		public String getOpvalue() {
			return opvalue;
		}

		public void setOpvalue(String opvalue) {
			this.opvalue = opvalue;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getValue1() {
			return value1;
		}

		public void setValue1(String value1) {
			this.value1 = value1;
		}

		public boolean isUsed() {
			return used;
		}

		public void setUsed(boolean used) {
			this.used = used;
		}

		public boolean isQuerymust() {
			return querymust;
		}

		public void setQuerymust(boolean querymust) {
			this.querymust = querymust;
		}

		public boolean isClasscondline() {
			return classcondline;
		}

		public void setClasscondline(boolean classcondline) {
			this.classcondline = classcondline;
		}

		public String getSubquerycallopid() {
			return subquerycallopid;
		}

		public void setSubquerycallopid(String subquerycallopid) {
			this.subquerycallopid = subquerycallopid;
		}

		public Classquerycondlineinfo getClassqlinfo() {
			return classqlinfo;
		}

		public void setClassqlinfo(Classquerycondlineinfo classqlinfo) {
			this.classqlinfo = classqlinfo;
		}

		public String toString() {
			return this.colname;
		}
	}

	/**
	 * Gson writes every non-transient field, so the JSON includes condname, version, qlinfos and
	 * subquerywarps.
	 */
	public String toGson() {
		Gson gs = new Gson();
		return gs.toJson(this);
	}

	public String getCondname() {
		return condname;
	}

	public void setCondname(String condname) {
		this.condname = condname;
	}

	public Vector<Querycondlineinfo> getQlinfos() {
		return qlinfos;
	}

	public void setQlinfos(Vector<Querycondlineinfo> qlinfos) {
		this.qlinfos = qlinfos;
	}

	/**
	 * Returns null after logging when the text cannot be parsed, so callers must check for null.
	 * Gson creates this class without running its field initializers, so lists missing from the
	 * JSON end up null.
	 */
	static public QuerycondInfo createFrom(String gsonstr) {
		Gson gs = new Gson();
		try {
			return gs.fromJson(gsonstr, QuerycondInfo.class);
		} catch (Exception e) {
			Category.getInstance(QuerycondInfo.class).error("error", e);
		}
		return null;
	}

	/**
	 * Copies saved values onto the given live line from every saved entry that matches it. If
	 * several entries match, the last one in qlinfos wins.
	 */
	public void bindQuerycondline(Querycondline ql) {
		for (Querycondlineinfo qinfo : this.qlinfos) {
			// Entries with a null or empty opvalue never match, so a line saved without an
			// operator keeps its current values.
			if (qinfo.colname.equals(ql.getColname()) && qinfo.mdflag.equals(ql.getMdflag())
							&& qinfo.classcondline == ql.isClasscondline() && qinfo.opvalue != null && qinfo.opvalue.length() > 0) {
				ql.getCombop().setSelectedItem(qinfo.opvalue);
				ql.setOpvalue(qinfo.opvalue);
				ql.setValue(qinfo.value);
				ql.setValue1(qinfo.value1);
				ql.getCbUse().setSelected(qinfo.used);
				ql.setQuerymust(qinfo.isQuerymust());
				ql.setShow(qinfo.isShow());
			}
		}
	}

	/**
	 * Plain copy of one Subqueryinfo's fields, filled in by the constructor and turned back into a
	 * Subqueryinfo by getSubquerys.
	 */
	public static class Subqueryinfowrap {
		public String subqueryname = ""; // 子查询名
		public String subquerycolname = ""; // 子表的主键，外键
		public String subqueryopid = ""; // 子查询的操作
		public String subwheres = ""; // 子查询的where
		public String mdflag = ""; // 是主查询(m)还是从查询(d)
		public boolean used = false;
		public String type;
	}

	protected Vector<Subqueryinfowrap> subquerywarps = new Vector<Subqueryinfowrap>(); // 所有子查询

	/**
	 * Builds new Subqueryinfo objects on every call, so changes made to the returned objects are
	 * not written back into subquerywarps.
	 */
	public Vector<Subqueryinfo> getSubquerys() {
		Vector<Subqueryinfo> ret = new Vector<Subqueryinfo>();
		// Covers objects from createFrom whose JSON had no subquerywarps, which leaves the field
		// null.
		if (subquerywarps == null)
			return ret;
		for (Subqueryinfowrap wp : this.subquerywarps) {
			Subqueryinfo info = new Subqueryinfo(wp.subqueryname, wp.type, wp.mdflag);
			ret.add(info);
			info.getCbUse().setSelected(wp.used);
			info.setSubquerycolname(wp.subquerycolname);
			info.setSubqueryopid(wp.subqueryopid);
			info.setSubwheres(wp.subwheres);
		}
		return ret;
	}

	public String toString() {
		return condname;
	}

	/**
	 * Failures are logged and not thrown, so a caller cannot tell from this method whether the
	 * file was written.
	 */
	public void writeGson(File outf) {
		PrintWriter writer = null;
		try {
			File dd = outf.getParentFile();
			// Creates missing parent directories first, because FileWriter fails when the folder
			// does not exist.
			if (dd != null && !dd.exists()) {
				dd.mkdirs();
			}
			writer = new PrintWriter(new FileWriter(outf));
			Gson gs = new Gson();
			String jsstr = gs.toJson(this);
			writer.println(jsstr);

			writer.close();
		} catch (Exception e) {
			Category.getInstance(QuerycondInfo.class).error("Error", e);
		} finally {
			if (writer != null)
				writer.close();
		}
	}

	/**
	 * Returns a new Querycond whose non-class lines follow the saved order; the remaining lines
	 * are appended in their original order. Example: saved [b, a] and given [a, b, c] give [clone
	 * of b, clone of a, c].
	 */
	public Querycond sortProdQuerycond(Querycond prodquerycond) {
		HashMap<String, Querycondline> mqmap = new HashMap<String, Querycondline>();
		HashMap<String, Querycondline> dqmap = new HashMap<String, Querycondline>();
		// Keys are lowercased column names split by mdflag "d" or anything else. A later duplicate
		// name replaces an earlier one in the map.
		for (Querycondline ql : prodquerycond) {
			if (ql.isClasscondline()) {
				continue;
			}
			if (ql.mdflag.equals("d")) {
				dqmap.put(ql.getColname().toLowerCase(), ql);
			} else {
				mqmap.put(ql.getColname().toLowerCase(), ql);
			}
		}
		HashMap<String, Querycondline> mshowqmap = new HashMap<String, Querycondline>();
		HashMap<String, Querycondline> dshowqmap = new HashMap<String, Querycondline>();
		HashMap<String, Querycondline> mhidqmap = new HashMap<String, Querycondline>();
		HashMap<String, Querycondline> dhidqmap = new HashMap<String, Querycondline>();
		Querycond retqc = new Querycond();
		// Saved entries whose column is absent from the given condition are skipped.
		for (QuerycondInfo.Querycondlineinfo qinfo : this.qlinfos) {
			if (qinfo.isClasscondline()) {
				continue;
			}
			if (qinfo.mdflag.equals("d")) {
				Querycondline ql = dqmap.get(qinfo.getColname().toLowerCase());
				if (ql == null)
					continue;
				Querycondline nql = ql.clone();
				retqc.add(nql);
				// The show and hidden maps are only read for membership below, so which one
				// receives the line does not change the output.
				if (qinfo.isShow()) {
					dshowqmap.put(nql.getColname().toLowerCase(), nql);
				} else {
					dhidqmap.put(nql.getColname().toLowerCase(), nql);
				}
			} else {
				Querycondline ql = mqmap.get(qinfo.getColname().toLowerCase());
				if (ql == null)
					continue;
				Querycondline nql = ql.clone();
				retqc.add(nql);
				if (qinfo.isShow()) {
					mshowqmap.put(nql.getColname().toLowerCase(), nql);
				} else {
					mhidqmap.put(nql.getColname().toLowerCase(), nql);
				}
			}
		}
		// Class lines and lines without a saved entry are added as the original objects, not
		// clones. Every line with a name that was already placed is skipped, including earlier
		// duplicates.
		for (Querycondline ql : prodquerycond) {
			if (ql.mdflag.equals("d")) {
				if (!dshowqmap.containsKey(ql.getColname().toLowerCase()) && !dhidqmap.containsKey(ql.getColname().toLowerCase())) {
					retqc.add(ql);
				}
			} else {
				if (!mshowqmap.containsKey(ql.getColname().toLowerCase()) && !mhidqmap.containsKey(ql.getColname().toLowerCase())) {
					retqc.add(ql);
				}
			}
		}

		// The given condition's Subqueryinfo objects are added to the result as they are, without
		// being rebuilt.
		Vector<Subqueryinfo> v = prodquerycond.getSubquerys();
		retqc.getSubquerys().addAll(v);
		return retqc;
	}

}
