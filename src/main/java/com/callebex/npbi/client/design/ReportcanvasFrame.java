/*
 * Keeps a report canvas's settings on top of BIReportFrame: the report op id, name and sort number
 * that callers set, and a dataset definition whose params vector callers fill in place through
 * getDsdefine. It also keeps the last extra where-text passed to doQuery.
 */
package com.callebex.npbi.client.design;

import com.callebex.npbi.client.design.param.BIReportparamdefine;

import java.util.Vector;

/**
 * Plain stand-in for the BI report engine's design canvas, which this tree does not hold: it keeps
 * what its callers set and draws and queries nothing.
 * BI报表设计画布窗口：报表功能的附表信息(主表功能ID、附表名、排序号)和数据集定义(参数)。
 * 这棵代码树中没有BI报表的数据引擎，doQuery只记下调用者给的查询条件。
 */
public class ReportcanvasFrame extends BIReportFrame {
	protected String rptopid = "";
	protected String opname = "";
	protected String sortno = "";
	protected Dsdefine dsdefine = new Dsdefine();
	protected String otherwheres = "";

	/**
	 * 报表数据集定义
	 */
	public static class Dsdefine {
		public Vector<BIReportparamdefine> params = new Vector<BIReportparamdefine>();
	}

	public Dsdefine getDsdefine() {
		return dsdefine;
	}

	/**
	 * 按附加条件查询报表
	 */
	public void doQuery(String otherwheres) {
		// The text is only stored and nothing is queried, so each call replaces the previous text.
		this.otherwheres = otherwheres;
	}

	public String getRptOpid() {
		return rptopid;
	}

	public void setRptopid(String rptopid) {
		this.rptopid = rptopid;
	}

	public String getOpname() {
		return opname;
	}

	public void setOpname(String opname) {
		this.opname = opname;
	}

	public String getSortno() {
		return sortno;
	}

	public void setSortno(String sortno) {
		this.sortno = sortno;
	}
}
