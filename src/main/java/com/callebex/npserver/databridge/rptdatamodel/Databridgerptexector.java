package com.callebex.npserver.databridge.rptdatamodel;

import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.rule.define.ExprCalcer;
import com.callebex.np.util.LargeselectHelper;
import com.callebex.npserver.databridge.executor.DatabridgeRunContext;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.rptdatamodel.setup.RptsystemParam;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptparamWrap;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptselectWrap;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptsortWrap;
import com.callebex.npserver.databridge.setup.ClientDatasourceExector;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.GlobaldatasourcesWrap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 报表数据提取引擎：依次执行报表数据模型的查询(${条件.参数}、${系统.参数}代入值)，
 * "查询结果新增"的查询把结果行追加到报表结果，否则按关联列把赋值列写入已有的行
 * (查询中引用了结果列${列名}时，对每一行单独查询)；然后计算计算列、过滤、排序、保留行数。
 */
public class Databridgerptexector {
	Category log = Category.getInstance(Databridgerptexector.class);
	protected DatabridgeRunContext runcontext;
	protected RptsystemParam systemparams;
	protected DatabridgerptdatamodelWrap rptdatamodel;
	protected RptcalccbIF callback = null;
	protected GlobaldatasourcesWrap globalds = null;
	int maxrowcount = Integer.MAX_VALUE;
	boolean stopped = false;
	private LargeselectHelper selectHelper;

	public Databridgerptexector() {
	}

	public void setRuncontext(DatabridgeRunContext runcontext) {
		this.runcontext = runcontext;
	}

	public void setSystemparams(RptsystemParam systemparams) {
		this.systemparams = systemparams;
	}

	public void setRptdatamodel(DatabridgerptdatamodelWrap rptdatamodel) {
		this.rptdatamodel = rptdatamodel;
	}

	public void setCallback(RptcalccbIF callback) {
		this.callback = callback;
	}

	/**
	 * 每个查询最多取的行数
	 */
	public void setMaxrowcount(int maxrowcount) {
		this.maxrowcount = maxrowcount;
	}

	public DBTableModel doCalcReport(HashMap params) throws Exception {
		appendMessage("开始计算报表" + rptdatamodel.datamodelname + "，查询数据源");
		globalds = GlobaldatasourcesWrap.query();
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new CLinenoDisplayinfo());
		for (DBColumnInfo c : rptdatamodel.columns) {
			String title = c.getCnname();
			cols.add(new DBColumnDisplayInfo(c.getColumnname(), c.getColtype(),
					title == null || title.length() == 0 ? c.getColumnname() : title));
		}
		DBTableModel result = new DBTableModel(cols);
		for (RptselectWrap select : rptdatamodel.selects) {
			if (!select.useflag)
				continue;
			checkStopped();
			appendMessage("开始查询" + select.selectname);
			String sql = buildSelectsql(rptdatamodel, select.selectsql, params, systemparams);
			if (select.append) {
				DBTableModel dm = doQuery(select, sql, maxrowcount);
				for (int r = 0; r < dm.getRowCount(); r++) {
					result.appendRow();
					assign(select, dm, r, result, result.getRowCount() - 1);
				}
			} else if (sql.indexOf("${") >= 0) {
				// 查询引用了结果列，每行代入该行的值查询一次
				for (int row = 0; row < result.getRowCount(); row++) {
					checkStopped();
					HashMap<String, String> rowvalues = new HashMap<String, String>();
					for (DBColumnInfo c : rptdatamodel.columns) {
						rowvalues.put(c.getColumnname(), result.getItemValue(row, c.getColumnname()));
					}
					DBTableModel dm = doQuery(select, replaceVars(sql, rowvalues), 1);
					if (dm.getRowCount() > 0)
						assign(select, dm, 0, result, row);
				}
			} else {
				DBTableModel dm = doQuery(select, sql, maxrowcount);
				HashMap<String, Integer> keyrows = new HashMap<String, Integer>();
				for (int r = 0; r < dm.getRowCount(); r++) {
					keyrows.put(relateKey(select, dm, r, false), r);
				}
				for (int row = 0; row < result.getRowCount(); row++) {
					Integer r = keyrows.get(relateKey(select, result, row, true));
					if (r != null)
						assign(select, dm, r, result, row);
				}
			}
		}
		checkStopped();
		appendMessage("开始计算计算列");
		ExprCalcer calcer = new ExprCalcer(result);
		for (DBColumnInfo c : rptdatamodel.columns) {
			if (!c.isDbcalccol() || c.getDbcalcexpr() == null || c.getDbcalcexpr().trim().length() == 0)
				continue;
			for (int row = 0; row < result.getRowCount(); row++) {
				result.setItemValue(row, c.getColumnname(), calcer.calc(row, c.getDbcalcexpr()));
			}
		}
		String filterexpr = rptdatamodel.filerwrap.filterexpr;
		if (filterexpr != null && filterexpr.trim().length() > 0) {
			appendMessage("开始过滤");
			for (int row = result.getRowCount() - 1; row >= 0; row--) {
				if (!"1".equals(calcer.calc(row, filterexpr)))
					result.removeRow(row);
			}
		}
		if (rptdatamodel.sortwrap.sortinfos.size() > 0) {
			appendMessage("开始排序");
			StringBuffer sortexpr = new StringBuffer();
			for (RptsortWrap.Sortinfo si : rptdatamodel.sortwrap.sortinfos) {
				if (sortexpr.length() > 0)
					sortexpr.append(":");
				sortexpr.append(si.colname + ":" + si.ascdesc);
			}
			result.sort(sortexpr.toString());
		}
		if (rptdatamodel.filerwrap.usekeeprow) {
			while (result.getRowCount() > rptdatamodel.filerwrap.keeprowcount) {
				result.removeRow(result.getRowCount() - 1);
			}
		}
		// 计算的结果不是修改：各行同查询出的行，不算新增
		for (int row = 0; row < result.getRowCount(); row++) {
			result.synvalue2dbvalue(row);
			result.setdbStatus(row, 0);
		}
		appendMessage("生成报表结束，共" + result.getRowCount() + "行");
		if (callback != null)
			callback.finished(0);
		return result;
	}

	/**
	 * 把查询结果第srcrow行按赋值定义写入结果的第row行
	 */
	void assign(RptselectWrap select, DBTableModel dm, int srcrow, DBTableModel result, int row) {
		for (Columnassignwrap ca : select.colassigns) {
			if (select.append || !ca.relatecol)
				result.setItemValue(row, ca.targetcolname, dm.getItemValue(srcrow, srccolname(ca)));
		}
	}

	/**
	 * 关联列的值连成的键，target为true时取结果列
	 */
	String relateKey(RptselectWrap select, DBTableModel dm, int row, boolean target) {
		StringBuffer key = new StringBuffer();
		for (Columnassignwrap ca : select.colassigns) {
			if (ca.relatecol)
				key.append(dm.getItemValue(row, target ? ca.targetcolname : srccolname(ca))).append('\u0001');
		}
		return key.toString();
	}

	/**
	 * 返回列：RptselectSetuppane存为${列名}
	 */
	static String srccolname(Columnassignwrap ca) {
		String s = ca.srccolname.trim();
		return s.startsWith("${") && s.endsWith("}") ? s.substring(2, s.length() - 1).trim() : s;
	}

	void checkStopped() throws Exception {
		if (stopped)
			throw new Exception("用户中止查询");
	}

	/**
	 * 在查询的数据源上执行sql：本地数据源经服务器大数据量查询，远程数据源用ClientDatasourceExector
	 */
	DBTableModel doQuery(RptselectWrap select, String sql, int maxrow) throws Exception {
		Datasourcewrap wrap = globalds == null ? null : globalds.getDatasource(select.datasourcename);
		if (wrap == null)
			throw new Exception("查询" + select.selectname + "的数据源不存在:" + select.datasourcename);
		DBTableModel rtdm = null;
		if (wrap.localremote == 0) {
			selectHelper = new LargeselectHelper();
			selectHelper.setConnectpoolname(wrap.connectpoolname);
			rtdm = selectHelper.doSelect(sql, 0, maxrow);
			if (rtdm == null)
				throw new Exception("执行查询" + select.selectname + "错误:" + selectHelper.getLasterror() + ":" + sql);
		} else {
			ClientDatasourceExector cds = ClientDatasourceExector.createInstance(wrap);
			try {
				rtdm = cds.doSelect(sql, 0, maxrow);
			} finally {
				cds.close();
			}
			if (rtdm == null)
				throw new Exception("执行查询" + select.selectname + "错误:" + sql);
		}
		return rtdm;
	}

	protected void appendMessage(String msg) {
		log.info(msg);
		if (callback != null)
			callback.message(msg);
	}

	public void stopQuery() {
		stopped = true;
		if (selectHelper != null)
			selectHelper.stopQuery();
	}

	/**
	 * 代入${条件.参数名}和${系统.系统参数}的值(字符串常量)，其它${}原样保留
	 */
	public static String buildSelectsql(DatabridgerptdatamodelWrap datamodel, String sql,
			HashMap paramvalues, RptsystemParam sysparam) throws Exception {
		HashMap<String, String> values = new HashMap<String, String>();
		for (RptparamWrap param : datamodel.params) {
			values.put("条件." + param.paramname, (String) paramvalues.get(param.paramname));
		}
		for (String sp : RptsystemParam.systemparams) {
			values.put("系统." + sp, sysparam.getValue(sp));
		}
		return replaceVars(sql, values);
	}

	/**
	 * 测试用sql：参数与结果列代入同类型的样例值，用来取查询的返回列
	 */
	public static String buildTestsql(DatabridgerptdatamodelWrap datamodel, String selectsql)
			throws Exception {
		HashMap<String, String> values = new HashMap<String, String>();
		for (RptparamWrap param : datamodel.params) {
			values.put("条件." + param.paramname, sampleValue(param.paramtype));
		}
		for (String sp : RptsystemParam.systemparams) {
			values.put("系统." + sp, sampleValue(sp.equals(RptsystemParam.system_sysdate) ? "date" : "number"));
		}
		for (DBColumnInfo c : datamodel.columns) {
			values.put(c.getColumnname(), sampleValue(c.getColtype()));
		}
		return replaceVars(selectsql, values);
	}

	static String sampleValue(String type) {
		if ("date".equals(type))
			return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		if ("number".equals(type))
			return "0";
		return "";
	}

	/**
	 * 把sql中values有的${名}换成引号括起的值(值中的引号加倍)，值为null时换成null
	 */
	static String replaceVars(String sql, HashMap<String, String> values) {
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		while (true) {
			int p1 = sql.indexOf("${", pos);
			int p2 = p1 < 0 ? -1 : sql.indexOf("}", p1);
			if (p2 < 0)
				break;
			String name = sql.substring(p1 + 2, p2).trim();
			sb.append(sql, pos, p1);
			if (values.containsKey(name)) {
				String v = values.get(name);
				sb.append(v == null ? "null" : "'" + v.replace("'", "''") + "'");
			} else {
				sb.append(sql, p1, p2 + 1);
			}
			pos = p2 + 1;
		}
		sb.append(sql.substring(pos));
		return sb.toString();
	}
}
