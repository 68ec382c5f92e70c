/*
 * Runs a data bridge definition held in databridgewrap. run walks the logic transfers in order and
 * gathers source rows either from the entry conditions, once per parent row, or from client rows.
 * prepareSource then enriches and checks those rows. Forward transfers write each row through
 * transferRow and saveTable and then run actions; backward transfers query linked tables through
 * queryBackward and then run actions. Rows are maps keyed by upper-case "TABLE.COLUMN", and
 * ${name} references become bound parameters through sqlParams or inline text through resolve.
 * ltranresults, backwardrows, aggregates and errormessage persist on the instance, and all
 * database work, commit and rollback go through runcontext.
 */
package com.callebex.npserver.databridge.executor;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.rule.define.Send2databridgeRule;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.InsertHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.npserver.databridge.Constant;
import com.callebex.npserver.databridge.actions.LTranActionBase;
import com.callebex.npserver.databridge.datasource.DBActionBase;
import com.callebex.npserver.databridge.datasource.InsertAction;
import com.callebex.npserver.databridge.datasource.UpdateAction;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.service.LogictableExtserviceIF;
import com.callebex.npserver.databridge.setup.ViewltranresultFrame;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.ConstraintcheckWrapper;
import com.callebex.npserver.databridge.wrapper.DatabridgeServiceWrap;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;
import com.callebex.npserver.databridge.wrapper.QueryseqnodeWrap;
import com.callebex.npserver.databridge.wrapper.TrancodeWrap;
import com.callebex.npserver.databridge.wrapper.UpdatesetWrap;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 执行一个数据桥：按逻辑转换逐个查询源逻辑表，正向转换写入目标逻辑表(有则修改无则新增)后对每行执行动作，
 * 反向转换执行后退动作。所有读写通过DatabridgeRunContext，提交和回滚由调用者决定。
 * <br>行数据用"表名.列名"(大写)作key，${表名.列名}引用其值，进入SQL时绑定为参数。
 */
public class DatabridgeExecutor {
	Category logger = Category.getInstance(DatabridgeExecutor.class);
	protected Databridgewrap databridgewrap;
	protected DatabridgeRunContext runcontext;
	/**
	 * Holds one entry per transfer started in the current run. The entry is added before the work
	 * begins, so a failed transfer still appears with its error text.
	 */
	Vector<Ltranresult> ltranresults = new Vector<Ltranresult>();
	/**
	 * check resets this buffer; run only appends to it, so a run's errors follow any warnings from
	 * an earlier check.
	 */
	StringBuffer errormessage = new StringBuffer();

	public DatabridgeExecutor() {
		this(new DatabridgeRunContext());
	}

	public DatabridgeExecutor(DatabridgeRunContext runcontext) {
		this.runcontext = runcontext;
	}

	public void setDatabridgewrap(Databridgewrap databridgewrap) {
		this.databridgewrap = databridgewrap;
	}

	/**
	 * 加载同名.model文件：DatabridgeAutogenDlg把它写在生成类的旁边，运行时从类路径读取
	 */
	protected void loadDatabridge() {
		// The resource name is resolved relative to this class's package.
		String name = getClass().getSimpleName() + Constant.filepostfix;
		try (InputStream in = getClass().getResourceAsStream(name)) {
			if (in == null)
				throw new Exception("找不到数据桥文件" + name);
			// Only the first line is read, so the whole definition must sit on one line.
			databridgewrap = Databridgewrap.create(new BufferedReader(new InputStreamReader(in)).readLine());
		} catch (Exception e) {
			logger.error("加载数据桥失败", e);
			throw new RuntimeException("加载数据桥" + name + "失败:" + e.getMessage(), e);
		}
	}

	/** 检查定义，错误扔出异常，警告放在getErrormessage() */
	public void check() throws Exception {
		// Missing transfers are only a warning. The other problems throw and stop at the first
		// failing transfer.
		errormessage.setLength(0);
		Databridgewrap w = databridgewrap;
		if (w.srclogictable == null)
			throw new Exception("数据桥" + w.databridgename + "没有定义源逻辑表");
		if (w.ltrans.size() == 0)
			errormessage.append("数据桥" + w.databridgename + "没有定义逻辑转换");
		for (Ltranwrap lt : w.ltrans) {
			lt.checkLogictable(w.srclogictable);
			lt.check(w);
			if (lt.direction == Constant.ltrandir_forward && lt.targetds == null)
				throw new Exception("逻辑转换" + lt.ltranname + "没有定义目标数据源");
			if (lt.relatetype == Constant.ltrantype_relatetable && lt.relatetable == null)
				throw new Exception("逻辑转换" + lt.ltranname + "没有定义关系表");
		}
	}

	/** 用入口条件查询源逻辑表并执行 */
	public void doDatabridge(String entrywheres) throws Exception {
		run(entrywheres, null, null, null);
	}

	/** 对上级的每一行，用querycols(targetcolname=源表.列，srccolname=${上级列})查询源逻辑表并执行 */
	public void doDatabridge(DBTableModel parentrows, Vector<Columnassignwrap> querycols) throws Exception {
		// Parent rows become maps keyed by bare upper-case column names, so ${TABLE.COL} in
		// querycols is found through the fallback in get.
		run(null, querycols, rowsOf(parentrows), null);
	}

	/**
	 * 客户端发来的行：有querycols时用它查询源逻辑表，否则客户端行本身就是源行；
	 * colassigns用客户端的值覆盖源列
	 */
	public void doDatabridge(Send2databridgeRule rule, DBTableModel rows) throws Exception {
		// The rule's otherwheres is combined with each transfer's entrywheres before querying.
		run(rule.getOtherwheres(), rule.getQuerycols(), rowsOf(rows), rule.getColassigns());
	}

	void run(String wheres, Vector<Columnassignwrap> querycols, Vector<HashMap<String, String>> paramrows,
			Vector<Columnassignwrap> overrides) throws Exception {
		// Results and backward rows are reset on each run; aggregates is not reset.
		ltranresults.clear();
		backwardrows.clear();
		for (Ltranwrap lt : databridgewrap.ltrans) {
			Ltranresult result = new Ltranresult();
			result.ltranname = lt.ltranname;
			result.errormessage = "";
			ltranresults.add(result);
			String ltwheres = and(wheres, lt.entrywheres);
			Vector<HashMap<String, String>> srcrows = new Vector<HashMap<String, String>>();
			// With no parameter rows the source is queried once. Otherwise each parameter row
			// contributes its own queried rows, or one empty row when there are no querycols.
			if (paramrows == null) {
				srcrows.addAll(querySource(ltwheres, null, null));
			} else {
				for (HashMap<String, String> prow : paramrows) {
					Vector<HashMap<String, String>> rows = new Vector<HashMap<String, String>>();
					if (querycols != null && querycols.size() > 0)
						rows.addAll(querySource(ltwheres, querycols, prow));
					else
						rows.add(new HashMap<String, String>());
					// Overrides write client values over source columns. For example, target
					// "t.qty", source "${QTY}" and a client row {QTY=5} give {T.QTY=5} in every
					// row from that client row.
					if (overrides != null)
						for (HashMap<String, String> r : rows)
							for (Columnassignwrap ca : overrides)
								r.put(ca.targetcolname.toUpperCase(), resolve(ca.srccolname, prow));
					srcrows.addAll(rows);
				}
			}
			// Enrichment and source checks run after all rows are gathered and before any write.
			srcrows = prepareSource(lt, srcrows);
			try {
				if (lt.direction == Constant.ltrandir_backward) {
					for (HashMap<String, String> row : srcrows) {
						queryBackward(lt, lt.queryseqnode, row);
						runActions(lt, lt.backwardactions, row);
					}
					result.runmessage = lt.ltranname + ":源记录" + srcrows.size() + "行，执行反向动作";
				} else {
					result.pkdm = lt.targetlogictable.dbtables.get(0).createPkcoldm();
					// The slots count inserts, updates and actions run, in that order.
					int[] counts = new int[3];
					for (HashMap<String, String> row : srcrows) {
						transferRow(lt, row, result.pkdm, counts);
						// Actions run after the row's write, so they can read the target values
						// merged into the row.
						counts[2] += runActions(lt, lt.backwardactions, row);
					}
					result.runmessage = lt.ltranname + ":源记录" + srcrows.size() + "行，新增" + counts[0] + "行，修改"
							+ counts[1] + "行，执行动作" + counts[2] + "次";
				}
			} catch (Exception e) {
				result.errormessage = lt.ltranname + ":" + e.getMessage();
				errormessage.append(result.errormessage).append("\n");
				// The error is recorded and rethrown, so the remaining transfers do not run and
				// the caller decides whether to roll back.
				throw e;
			}
			logger.info(result.runmessage);
			// The result window opens only when the setting is 1, a forward transfer produced
			// pkdm, and a display is available.
			if (DefaultNPParam.databridgeresultshow == 1 && result.pkdm != null && !GraphicsEnvironment.isHeadless()) {
				ViewltranresultFrame frame = new ViewltranresultFrame(result.pkdm);
				frame.setTitle(result.runmessage);
				frame.pack();
				frame.setVisible(true);
			}
		}
	}

	/** 后向逻辑表的查询结果，key为"逻辑转换名.逻辑表名" */
	HashMap<String, Vector<HashMap<String, String>>> backwardrows = new HashMap<String, Vector<HashMap<String, String>>>();

	/**
	 * 按查询序列查询后向逻辑表：下级节点用relatecols(本逻辑表列=${上级列})查询，第一行的值并入row供后向动作使用
	 */
	void queryBackward(Ltranwrap lt, QueryseqnodeWrap node, HashMap<String, String> row) throws Exception {
		// Walks the query tree depth first. Each child's relatecols become query conditions, with
		// a bare source name wrapped as ${name}; for example, target "B.ID" with source "A.BID"
		// becomes "B.ID=?" bound to the row's A.BID. All result rows are stored, but only the
		// first is merged into row, so deeper children and actions can refer to it.
		for (QueryseqnodeWrap child : node.children) {
			Logictablewrap l = lt.getLogictable(child.logictablename);
			if (l == null)
				throw new Exception("找不到逻辑表定义:" + child.logictablename);
			// A table marked as target side is read from the transfer's target data source; any
			// other table is read from the bridge's source.
			Datasourcewrap ds = Constant.datasourcefrom_target.equals(l.sourcetarget) ? lt.targetds : databridgewrap.srcds;
			Vector<Columnassignwrap> relatecols = new Vector<Columnassignwrap>();
			for (Columnassignwrap ca : child.relatecols) {
				Columnassignwrap qc = new Columnassignwrap();
				qc.targetcolname = ca.targetcolname;
				qc.srccolname = ca.srccolname.indexOf("${") >= 0 ? ca.srccolname : "${" + ca.srccolname + "}";
				relatecols.add(qc);
			}
			Vector<HashMap<String, String>> rows = querySource(l, ds, null, relatecols, row);
			String key = lt.ltranname + "." + l.logictablename;
			if (backwardrows.get(key) == null)
				backwardrows.put(key, new Vector<HashMap<String, String>>());
			backwardrows.get(key).addAll(rows);
			if (rows.size() > 0)
				row.putAll(rows.get(0));
			queryBackward(lt, child, row);
		}
	}

	/** 逻辑转换的后向逻辑表查询到的行 */
	public DBTableModel getLogictabledm(String ltranname, String logictablename) {
		Vector<HashMap<String, String>> rows = backwardrows.get(ltranname + "." + logictablename);
		return toDbmodel(rows == null ? new Vector<HashMap<String, String>>() : rows);
	}

	/** 查询源逻辑表：各表按foreigncols关联，每列取为"表名.列名" */
	Vector<HashMap<String, String>> querySource(String wheres, Vector<Columnassignwrap> querycols,
			HashMap<String, String> prow) throws Exception {
		return querySource(databridgewrap.srclogictable, databridgewrap.srcds, wheres, querycols, prow);
	}

	Vector<HashMap<String, String>> querySource(Logictablewrap slt, Datasourcewrap ds, String wheres,
			Vector<Columnassignwrap> querycols, HashMap<String, String> prow) throws Exception {
		// Select aliases c0, c1 and so on are made in the same order as keys, so result column i
		// is stored under keys[i]. Tables A(id,name) and B(aid) give "select A.id c0,A.name
		// c1,B.aid c2 from A,B …".
		StringBuffer cols = new StringBuffer(), from = new StringBuffer(), where = new StringBuffer();
		Vector<String> keys = new Vector<String>(), params = new Vector<String>();
		for (Dbtablewrap t : slt.dbtables) {
			from.append(from.length() > 0 ? "," : "").append(t.getFullname());
			// With a schema, the table is aliased by its plain name, so "TABLE.COL" references in
			// columns and conditions still work.
			if (t.schema != null && t.schema.length() > 0)
				from.append(" ").append(t.tablename);
			for (DBColumnInfo c : t.cols) {
				// Each foreign column is placed inline as a column reference rather than a bound
				// value, which joins the tables.
				cols.append(cols.length() > 0 ? "," : "").append(t.tablename).append(".").append(c.getColumnname())
						.append(" c").append(keys.size());
				keys.add((t.tablename + "." + c.getColumnname()).toUpperCase());
			}
			for (Columnassignwrap fc : t.foreigncols)
				where = and(where, fc.targetcolname + "=" + unwrap(fc.srccolname));
		}
		if (querycols != null)
			for (Columnassignwrap qc : querycols)
				where = and(where, qc.targetcolname + "=" + sqlParams(qc.srccolname, prow, params));
		// The conditions are bound through ${} only when a parameter row exists; otherwise they go
		// into the SQL as written.
		if (wheres != null && wheres.length() > 0)
			where = and(where, "(" + (prow == null ? wheres : sqlParams(wheres, prow, params)) + ")");
		SelectHelper sh = new SelectHelper("select " + cols + " from " + from + (where.length() > 0 ? " where " + where : ""));
		for (String p : params)
			sh.bindParam(p);
		// The row limit comes from the bridge definition, and null column values are stored as
		// empty strings.
		DBTableModel dm = runcontext.select(ds, sh, 0, databridgewrap.maxqueryrowcount);
		Vector<HashMap<String, String>> rows = new Vector<HashMap<String, String>>();
		for (int r = 0; r < dm.getRowCount(); r++) {
			HashMap<String, String> row = new HashMap<String, String>();
			for (int i = 0; i < keys.size(); i++)
				row.put(keys.get(i), nvl(dm.getItemValue(r, i)));
			rows.add(row);
		}
		return rows;
	}

	/** 源行加上编码转换的返回列、扩展服务的列，再做源约束检查 */
	Vector<HashMap<String, String>> prepareSource(Ltranwrap lt, Vector<HashMap<String, String>> rows) throws Exception {
		for (TrancodeWrap tc : databridgewrap.srclogictable.trancodes) {
			Datasourcewrap ds = Constant.datasourcefrom_target.equals(tc.sourcetarget) ? lt.targetds : databridgewrap.srcds;
			for (HashMap<String, String> row : rows) {
				// Each code conversion runs its query once per row, with ${} bound from that row,
				// and reads at most one result row.
				DBTableModel dm = select(ds, tc.sql, row, 1);
				if (dm.getRowCount() == 0 && tc.noreturnthrowerror)
					throw new Exception("编码转换" + tc.trancodename + "没有返回值");
				// A returned column is stored under its full upper-case name but read from the
				// result by the part after the last dot. No result row gives an empty string
				// unless noreturnthrowerror is set.
				for (String c : tc.returncols)
					row.put(c.toUpperCase(), dm.getRowCount() == 0 ? "" : nvl(dm.getItemValue(0, c.substring(c.lastIndexOf('.') + 1))));
			}
		}
		// The extension service replaces the rows entirely, and the new keys are the upper-case
		// column names of the model it returns.
		if (lt.srclogictableservice != null && lt.srclogictableservice.classname.length() > 0 && rows.size() > 0) {
			LogictableExtserviceIF service = lt.srclogictableservice.createService();
			service.setRuncontext(runcontext);
			service.setDatasource(databridgewrap.srcds);
			DBTableModel dm = toDbmodel(rows);
			rows = rowsOf(service.doExtService(databridgewrap, lt, databridgewrap.srclogictable, dm, lt.srclogictableservice));
		}
		// Source checks run against the source data source on the enriched rows.
		for (HashMap<String, String> row : rows)
			for (ConstraintcheckWrapper ck : lt.srcchecks)
				check(databridgewrap.srcds, ck, row);
		return rows;
	}

	/** 约束检查：表中必须有满足checkwheres的记录，否则扔出warnmessage */
	void check(Datasourcewrap ds, ConstraintcheckWrapper ck, HashMap<String, String> row) throws Exception {
		if (ck.checkwheres == null || ck.checkwheres.length() == 0)
			return;
		// The warning text can contain ${} references, which are filled from the row being
		// checked.
		if (select(ds, "select 1 from " + ck.dbtablename + " where " + ck.checkwheres, row, 1).getRowCount() == 0)
			throw new Exception(resolve(ck.warnmessage == null ? "约束检查失败:" + ck.checkwheres : ck.warnmessage, row));
	}

	/** 一条源行写入目标逻辑表：第一个表按关联列找到则修改，否则新增；子表按foreigncols取上级的值 */
	void transferRow(Ltranwrap lt, HashMap<String, String> row, DBTableModel pkdm, int[] counts) throws Exception {
		Datasourcewrap ds = lt.targetds;
		for (ConstraintcheckWrapper ck : lt.targetchecks)
			if (ck.checktime == Constant.constraintcheck_before)
				check(ds, ck, row);
		// tv holds target values keyed by upper-case "TABLE.COLUMN". It is filled from the column
		// assignments and then grows with looked-up old values and generated keys.
		HashMap<String, String> tv = new HashMap<String, String>();
		for (Columnassignwrap ca : lt.columnassigns)
			tv.put(ca.targetcolname.toUpperCase(), assignValue(lt, ca, row));
		Dbtablewrap first = lt.targetlogictable.dbtables.get(0);
		Vector<String> params = new Vector<String>();
		StringBuffer where = new StringBuffer();
		HashMap<String, String> relrow = null;
		// Relation-table mode first looks up a relation row by the source-side "=" assignments. If
		// one is found, its target-side columns give the where clause that locates the first
		// target record.
		if (lt.relatetype == Constant.ltrantype_relatetable && lt.relatetable != null) {
			StringBuffer relwhere = new StringBuffer();
			Vector<String> relparams = new Vector<String>();
			for (Columnassignwrap ca : lt.relatecolsassigntable)
				if (ca.assignmethod.equals("=") && Constant.datasourcefrom_source.equals(ca.sourcetarget))
					relwhere = and(relwhere, ca.targetcolname + "=" + sqlParams(ca.srccolname, row, relparams));
			if (relwhere.length() == 0)
				throw new Exception("逻辑转换" + lt.ltranname + "的关系表没有源数据源关联列");
			DBTableModel rel = select(ds, "select * from " + lt.relatetable.getFullname() + " where " + relwhere, relparams, 1);
			relrow = new HashMap<String, String>();
			for (Columnassignwrap ca : lt.relatecolsassigntable)
				if (ca.assignmethod.equals("=") && Constant.datasourcefrom_target.equals(ca.sourcetarget)) {
					// The relation column name is the part after the last dot of the assignment's
					// target.
					String relcol = ca.targetcolname.substring(ca.targetcolname.lastIndexOf('.') + 1);
					if (rel.getRowCount() > 0) {
						where = and(where, unwrap(ca.srccolname) + "=?");
						params.add(nvl(rel.getItemValue(0, relcol)));
					}
					relrow.put(relcol, ca.srccolname);
				}
			// A found relation row means no new relation record is needed. If none is found,
			// relrow keeps each relation column with the target reference to fill from tv after
			// the write.
			if (rel.getRowCount() > 0)
				relrow = null;
		} else {
			// Direct mode uses only the assignments whose table prefix equals the first table's
			// name as conditions for locating its record.
			for (Columnassignwrap ca : lt.relatecolsassigndirect)
				if (first.tablename.equalsIgnoreCase(ca.targetcolname.substring(0, Math.max(0, ca.targetcolname.lastIndexOf('.')))))
					where = and(where, ca.targetcolname + "=" + sqlParams(ca.srccolname, row, params));
		}
		// An empty where makes saveTable insert without looking anything up.
		boolean inserted = saveTable(ds, first, tv, where, params);
		counts[inserted ? 0 : 1]++;
		for (int i = 1; i < lt.targetlogictable.dbtables.size(); i++) {
			Dbtablewrap t = lt.targetlogictable.dbtables.get(i);
			// Child tables receive their foreign key values from tv, which now includes the first
			// table's key, whether it was looked up or generated.
			for (Columnassignwrap fc : t.foreigncols)
				tv.put(fc.targetcolname.toUpperCase(), get(tv, unwrap(fc.srccolname)));
			StringBuffer pkwhere = new StringBuffer();
			Vector<String> pkparams = new Vector<String>();
			for (String pk : t.pkcolnames) {
				String v = tv.get((t.tablename + "." + pk).toUpperCase());
				// If any key value is missing, pkwhere is set to null, so saveTable inserts the
				// child record instead of searching for it.
				if (v == null || v.length() == 0) {
					pkwhere = null;
					break;
				}
				pkwhere = and(pkwhere, t.tablename + "." + pk + "=?");
				pkparams.add(v);
			}
			saveTable(ds, t, tv, pkwhere, pkparams);
		}
		if (relrow != null) {
			InsertHelper ih = new InsertHelper(lt.relatetable.getFullname());
			for (String pk : lt.relatetable.pkcolnames) {
				String seq = lt.relatetable.getSeqname(pk);
				// A sequence fills a relation key only when that key is not one of the columns
				// taken from tv.
				if (seq != null && seq.length() > 0 && relrow.get(pk) == null)
					ih.bindParam(pk, runcontext.getSeq(ds, lt.relatetable.schema, seq));
			}
			for (Columnassignwrap ca : lt.relatecolsassigntable)
				if (ca.assignmethod.equals("=") && Constant.datasourcefrom_source.equals(ca.sourcetarget))
					ih.bindParam(ca.targetcolname.substring(ca.targetcolname.lastIndexOf('.') + 1), resolve(ca.srccolname, row));
			for (String relcol : relrow.keySet())
				ih.bindParam(relcol, get(tv, unwrap(relrow.get(relcol))));
			exec(ds, new InsertAction(ih));
		}
		for (ConstraintcheckWrapper ck : lt.targetchecks)
			if (ck.checktime == Constant.constraintcheck_after)
				check(ds, ck, tv);
		// The target values are merged into the source row, so later actions can use
		// ${TARGET.COL}.
		row.putAll(tv);
		// Each written row adds one row to pkdm. Every column takes the tv value under the first
		// table's prefix and its column name.
		int r = pkdm.getRowCount();
		pkdm.appendRow();
		for (int c = 0; c < pkdm.getColumnCount(); c++)
			pkdm.setItemValue(r, c, tv.get((first.tablename + "." + pkdm.getColumnDBName(c)).toUpperCase()));
	}

	/**
	 * 按where找到记录则修改(累加/计数/最大/最小与原值合并，主键取原值)，否则新增(主键缺值时取序列)。
	 * 返回是否新增
	 */
	boolean saveTable(Datasourcewrap ds, Dbtablewrap t, HashMap<String, String> tv, StringBuffer where,
			Vector<String> params) throws Exception {
		String pre = (t.tablename + ".").toUpperCase();
		// The record is looked up with the same alias rule as querySource.
		DBTableModel old = where == null || where.length() == 0 ? null
				: select(ds, "select * from " + t.getFullname() + (t.schema != null && t.schema.length() > 0 ? " " + t.tablename : "")
						+ " where " + where, params, 1);
		if (old != null && old.getRowCount() > 0) {
			StringBuffer sets = new StringBuffer();
			UpdateHelper uh = new UpdateHelper("");
			for (DBColumnInfo c : t.cols) {
				String key = pre + c.getColumnname().toUpperCase();
				String oldv = nvl(old.getItemValue(0, c.getColumnname()));
				// Key columns and columns with no assignment keep the stored value. That value is
				// also put into tv, so child tables and actions see the record as it stands.
				if (t.isPkcol(c.getColumnname()) || !tv.containsKey(key)) {
					tv.put(key, oldv);
					continue;
				}
				// An add, count, max or min assignment is combined with the old value; any other
				// assignment replaces it.
				String v = merge(aggregates.get(key), oldv, tv.get(key));
				tv.put(key, v);
				sets.append(sets.length() > 0 ? "," : "").append(c.getColumnname()).append("=").append(param(c));
				uh.bindParam(v);
			}
			// With nothing to set, no statement runs, but the write still counts as an update.
			if (sets.length() == 0)
				return false;
			// The update is keyed by primary key values taken from the stored record, not by the
			// lookup condition.
			StringBuffer pkwhere = new StringBuffer();
			for (String pk : t.pkcolnames) {
				pkwhere = and(pkwhere, pk + "=?");
				uh.bindParam(tv.get(pre + pk.toUpperCase()));
			}
			uh.setSql("update " + t.getFullname() + " set " + sets + " where " + pkwhere);
			exec(ds, new UpdateAction(uh));
			return false;
		}
		InsertHelper ih = new InsertHelper(t.getFullname());
		for (DBColumnInfo c : t.cols) {
			String key = pre + c.getColumnname().toUpperCase();
			String v = tv.get(key);
			// An empty primary key takes the next value of the table's sequence. The generated
			// value is put into tv so child tables can use it.
			if ((v == null || v.length() == 0) && t.isPkcol(c.getColumnname())) {
				String seq = t.getSeqname(c.getColumnname());
				if (seq == null || seq.length() == 0)
					throw new Exception("表" + t.tablename + "主键列" + c.getColumnname() + "没有赋值，也没有序列");
				v = runcontext.getSeq(ds, t.schema, seq);
				tv.put(key, v);
			}
			// Columns with no value in tv are left out of the insert; an empty string is still
			// bound.
			if (v == null)
				continue;
			if (isDate(c))
				ih.bindDateParam(c.getColumnname(), v);
			else
				ih.bindParam(c.getColumnname(), v);
		}
		exec(ds, new InsertAction(ih));
		return true;
	}

	/** 聚合赋值方式，key为目标列 */
	HashMap<String, String> aggregates = new HashMap<String, String>();

	/**
	 * Records the target column's aggregate method for saveTable's update path. The map persists
	 * across rows and runs and is cleared only by a later non-aggregate assignment to the same
	 * column.
	 */
	String assignValue(Ltranwrap lt, Columnassignwrap ca, HashMap<String, String> row) throws Exception {
		Datasourcewrap ds = lt.targetds;
		String m = ca.assignmethod;
		String key = ca.targetcolname.toUpperCase();
		if (m.equals(Constant.colassignmethod_add) || m.equals(Constant.colassignmethod_count)
				|| m.equals(Constant.colassignmethod_max) || m.equals(Constant.colassignmethod_min))
			aggregates.put(key, m);
		else
			aggregates.remove(key);
		String v;
		// A sequence value returns directly, so defaultvalue never applies to it. Count yields
		// "1", which an insert stores and an update adds to the old value.
		if (m.equals(Constant.colassignmethod_constant))
			v = ca.srccolname;
		else if (m.equals(Constant.colassignmethod_system))
			v = systemValue(ds, unwrap(ca.srccolname));
		else if (m.equals(Constant.colassignmethod_seq)) {
			Dbtablewrap t = lt.targetlogictable.getTable(ca.targetcolname.substring(0, Math.max(0, ca.targetcolname.lastIndexOf('.'))));
			return runcontext.getSeq(ds, t == null ? "" : t.schema, unwrap(ca.srccolname));
		} else if (m.equals(Constant.colassignmethod_count))
			v = "1";
		else
			v = resolve(ca.srccolname, row);
		// An empty result falls back to the column's default value.
		return v.length() == 0 ? ca.defaultvalue : v;
	}

	/** 修改时新值与原值合并 */
	static String merge(String method, String oldv, String v) {
		// With no aggregate method the new value replaces the old one. Empty text counts as zero,
		// and non-numeric text makes BigDecimal throw.
		if (method == null)
			return v;
		BigDecimal o = new BigDecimal(oldv.length() == 0 ? "0" : oldv), n = new BigDecimal(v.length() == 0 ? "0" : v);
		// For max, old 3 and new 5 give "5".
		if (method.equals(Constant.colassignmethod_max))
			return (o.compareTo(n) >= 0 ? o : n).toPlainString();
		// Min keeps the old value only when it is present and not larger, so an empty old value
		// with new 4 gives "4".
		if (method.equals(Constant.colassignmethod_min))
			return (oldv.length() > 0 && o.compareTo(n) <= 0 ? o : n).toPlainString();
		// Add and count both sum the two values, so old 3 and new 2 give "5".
		return o.add(n).toPlainString();
	}

	String systemValue(Datasourcewrap ds, String name) throws Exception {
		// The database time needs no user; every other system value requires user information from
		// runcontext.
		if (name.equals(Constant.system_sysdate))
			return runcontext.getSysdate(ds);
		Userruninfo u = runcontext.getUserinfo();
		if (u == null)
			throw new Exception("没有用户信息，不能取系统参数" + name);
		if (name.equals(Constant.system_userid))
			return nvl(u.getUserid());
		if (name.equals(Constant.system_roleid))
			return nvl(u.getRoleid());
		if (name.equals(Constant.system_deptid))
			return nvl(u.getDeptid());
		if (name.equals(Constant.system_entryid))
			return nvl(u.getEntryid());
		if (name.equals(Constant.system_storageid))
			return nvl(u.getStorageid());
		if (name.equals(Constant.system_placepointid))
			return nvl(u.getPlacepointid());
		throw new Exception("不明系统参数" + name);
	}

	/** 执行动作：成功执行subactionswhensuccess，失败执行subactionswhenfailure。返回执行的动作数 */
	int runActions(Ltranwrap lt, Vector<LTranActionBase> actions, HashMap<String, String> row) throws Exception {
		// The count starts with this list's size and adds the counts of the sub-actions run, at
		// every level.
		int n = actions.size();
		for (LTranActionBase a : actions) {
			// Actions marked as source side use the bridge's source; all other actions use the
			// transfer's target.
			Datasourcewrap ds = Constant.datasourcefrom_source.equals(a.sourcetarget) ? databridgewrap.srcds : lt.targetds;
			// Only a select with no row sets ok to false; every other action that returns normally
			// counts as a success.
			boolean ok = true;
			String t = a.actiontype;
			if (t.equals(LTranActionBase.actiontype_throwexception)) {
				throw new Exception(resolve(a.errormessage == null || a.errormessage.length() == 0 ? a.desc : a.errormessage, row));
			} else if (t.equals(LTranActionBase.actiontype_select)) {
				DBTableModel dm = select(ds, "select * from " + a.dbtablename + where(a.wheres), row, 1);
				ok = dm.getRowCount() > 0;
				// The found row's columns are merged into the row as upper-case "TABLE.COLUMN" for
				// later actions.
				for (int c = 0; ok && c < dm.getColumnCount(); c++)
					row.put((a.dbtablename + "." + dm.getColumnDBName(c)).toUpperCase(), nvl(dm.getItemValue(0, c)));
			} else if (t.equals(LTranActionBase.actiontype_insert)) {
				InsertHelper ih = new InsertHelper(a.inserttablename);
				for (UpdatesetWrap us : a.insertcols)
					ih.bindParam(us.targetcolname, setValue(ds, us, row));
				exec(ds, new InsertAction(ih));
			} else if (t.equals(LTranActionBase.actiontype_update)) {
				UpdateHelper uh = new UpdateHelper("");
				StringBuffer sets = new StringBuffer();
				for (UpdatesetWrap us : a.updatesets) {
					String c = us.targetcolname, m = us.assignmethod, v = setValue(ds, us, row);
					sets.append(sets.length() > 0 ? "," : "").append(c).append("=");
					// Count increments the column and binds nothing, which is why continue skips
					// the bind below.
					if (m.equals(Constant.colassignmethod_count)) {
						sets.append("nvl(" + c + ",0)+1");
						continue;
					} else if (m.equals(Constant.colassignmethod_add))
						sets.append("nvl(" + c + ",0)+?");
					else if (m.equals(Constant.colassignmethod_max) || m.equals(Constant.colassignmethod_min)) {
						// Max and min bind the value twice, for nvl(c,?) and for the second
						// argument. Max 7 gives "c=greatest(nvl(c,?),?)" bound as 7, 7.
						sets.append(m.equals(Constant.colassignmethod_max) ? "greatest" : "least").append("(nvl(" + c + ",?),?)");
						uh.bindParam(v);
					} else
						sets.append("?");
					uh.bindParam(v);
				}
				// The where parameters are appended to the same bind list after the set values, so
				// they line up with the ? placeholders in order.
				uh.setSql("update " + a.dbtablename + " set " + sets + where(sqlParams(a.wheres, row, uh.getVars())));
				exec(ds, new UpdateAction(uh, "1".equals(a.updatesysmodifydate)));
			} else if (t.equals(LTranActionBase.actiontype_delete)) {
				UpdateHelper uh = new UpdateHelper("");
				uh.setSql("delete from " + a.dbtablename + where(sqlParams(a.wheres, row, uh.getVars())));
				exec(ds, new UpdateAction(uh, false));
			} else if (t.equals(LTranActionBase.actiontype_callsp)) {
				UpdateHelper uh = new UpdateHelper("");
				StringBuffer ps = new StringBuffer();
				for (UpdatesetWrap us : a.callparams) {
					// The procedure gets one ? per call parameter, in list order.
					ps.append(ps.length() > 0 ? ",?" : "?");
					uh.bindParam(setValue(ds, us, row));
				}
				uh.setSql("call " + a.callspname + "(" + ps + ")");
				exec(ds, new UpdateAction(uh, false));
			} else if (t.equals(LTranActionBase.actiontype_callservice)) {
				callService(ds, a, row);
			} else if (t.equals(LTranActionBase.actiontype_calldatabridge)) {
				// Builds a one-row model whose columns are the call parameter names. Each querycol
				// maps back to ${name}, so the called bridge queries its source with these values.
				Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
				Vector<Columnassignwrap> querycols = new Vector<Columnassignwrap>();
				for (UpdatesetWrap us : a.callparams) {
					cols.add(new DBColumnDisplayInfo(us.targetcolname, "varchar"));
					Columnassignwrap ca = new Columnassignwrap();
					ca.targetcolname = us.targetcolname;
					ca.srccolname = "${" + us.targetcolname + "}";
					querycols.add(ca);
				}
				DBTableModel dm = new DBTableModel(cols);
				dm.appendRow();
				for (UpdatesetWrap us : a.callparams)
					dm.setItemValue(0, us.targetcolname, setValue(ds, us, row));
				new DatabridgeplanExecutor().doPlandatabridge(runcontext, a.calldatabridgeplan, a.calldatabridgename, dm, querycols);
			}
			n += runActions(lt, ok ? a.subactionswhensuccess : a.subactionswhenfailure, row);
		}
		return n;
	}

	/** 调用数据桥服务：classname的functionname方法，参数按服务参数的顺序都是String，值按callparams的顺序 */
	void callService(Datasourcewrap ds, LTranActionBase a, HashMap<String, String> row) throws Exception {
		DatabridgeServiceWrap sw = databridgewrap.getSerivce(a.callservicename);
		if (sw == null)
			throw new Exception("没有定义数据桥服务" + a.callservicename);
		// The argument count follows the service's parameter definitions. Missing values are
		// padded with "", and extra call parameters are ignored.
		Object[] args = new Object[sw.params.size()];
		Class[] types = new Class[args.length];
		for (int i = 0; i < args.length; i++) {
			args[i] = i < a.callparams.size() ? setValue(ds, a.callparams.get(i), row) : "";
			types[i] = String.class;
		}
		// The class is loaded through the configured loader when one is set, otherwise through
		// this class's loader, and is built with its no-argument constructor.
		Object service = Class.forName(sw.classname, true, DefaultNPParam.classloader == null
				? getClass().getClassLoader() : DefaultNPParam.classloader).getDeclaredConstructor().newInstance();
		// Any public one-argument method named setRuncontext or setDatasource is invoked before
		// the service function.
		for (Method m : service.getClass().getMethods()) {
			if (m.getName().equals("setRuncontext") && m.getParameterCount() == 1)
				m.invoke(service, runcontext);
			if (m.getName().equals("setDatasource") && m.getParameterCount() == 1)
				m.invoke(service, ds);
		}
		// The function must take exactly as many String parameters as there are service
		// parameters.
		service.getClass().getMethod(sw.functionname, types).invoke(service, args);
	}

	/** 动作列赋值：常数/序列号/系统参数，其他为${}引用的文本 */
	String setValue(Datasourcewrap ds, UpdatesetWrap us, HashMap<String, String> row) throws Exception {
		String m = us.assignmethod;
		// "value" and "SEQ" are accepted along with the constants.
		if (m.equals("value") || m.equals(Constant.colassignmethod_constant))
			return us.srccolname;
		if (m.equals("SEQ") || m.equals(Constant.colassignmethod_seq))
			return runcontext.getSeq(ds, "", unwrap(us.srccolname));
		if (m.equals(Constant.colassignmethod_system))
			return systemValue(ds, unwrap(us.srccolname));
		return resolve(us.srccolname, row);
	}

	DBTableModel select(Datasourcewrap ds, String sql, HashMap<String, String> row, int maxrow) throws Exception {
		Vector<String> params = new Vector<String>();
		// ${} references in the SQL become ? placeholders bound from the row.
		String psql = sqlParams(sql, row, params);
		return select(ds, psql, params, maxrow);
	}

	DBTableModel select(Datasourcewrap ds, String sql, Vector<String> params, int maxrow) throws Exception {
		SelectHelper sh = new SelectHelper(sql);
		for (String p : params)
			sh.bindParam(p);
		return runcontext.select(ds, sh, 0, maxrow);
	}

	void exec(Datasourcewrap ds, DBActionBase action) throws Exception {
		// Each write runs alone through runcontext, which owns the connection and the transaction.
		Vector<DBActionBase> actions = new Vector<DBActionBase>();
		actions.add(action);
		runcontext.execSaveactions(ds, actions);
	}

	/** 把${name}换成?，值按顺序放入params */
	static String sqlParams(String text, HashMap<String, String> row, Vector<String> params) {
		StringBuffer sb = new StringBuffer();
		int p = 0, s;
		// "a=${X.Y} and b=1" with row {X.Y=5} gives "a=? and b=1" and params [5].
		while ((s = text.indexOf("${", p)) >= 0) {
			int e = text.indexOf("}", s);
			// An unclosed "${" stops the scan, and the rest is kept as literal text.
			if (e < 0)
				break;
			sb.append(text, p, s).append("?");
			params.add(get(row, text.substring(s + 2, e)));
			p = e + 1;
		}
		return sb.append(text.substring(p)).toString();
	}

	/** 把${name}换成值 */
	static String resolve(String text, HashMap<String, String> row) {
		if (text == null)
			return "";
		StringBuffer sb = new StringBuffer();
		int p = 0, s;
		// This works like sqlParams but puts the value into the text; for example, "No ${X.Y}"
		// with X.Y=5 gives "No 5".
		while ((s = text.indexOf("${", p)) >= 0) {
			int e = text.indexOf("}", s);
			if (e < 0)
				break;
			sb.append(text, p, s).append(get(row, text.substring(s + 2, e)));
			p = e + 1;
		}
		return sb.append(text.substring(p)).toString();
	}

	/** 取值：先按全名，找不到再按"."后的列名 */
	static String get(HashMap<String, String> row, String name) {
		// Names are matched in upper case. A missing "A.QTY" falls back to "QTY", and a name
		// missing under both gives "".
		String v = row.get(name.toUpperCase());
		if (v == null && name.indexOf('.') >= 0)
			v = row.get(name.substring(name.lastIndexOf('.') + 1).toUpperCase());
		return nvl(v);
	}

	static String unwrap(String s) {
		s = s.trim();
		// A name with no ${ } wrapper is returned trimmed as it is.
		return s.startsWith("${") && s.endsWith("}") ? s.substring(2, s.length() - 1) : s;
	}

	static String where(String wheres) {
		return wheres == null || wheres.trim().length() == 0 ? "" : " where " + wheres;
	}

	static String and(String a, String b) {
		// Each non-empty side is parenthesized; an empty or null side returns the other side
		// unchanged.
		if (a == null || a.trim().length() == 0)
			return b;
		return b == null || b.trim().length() == 0 ? a : "(" + a + ") and (" + b + ")";
	}

	static StringBuffer and(StringBuffer sb, String cond) {
		if (sb == null)
			sb = new StringBuffer();
		// A null buffer starts a new one. Conditions are joined with " and " and no parentheses
		// are added.
		return sb.append(sb.length() > 0 ? " and " : "").append(cond);
	}

	static boolean isDate(DBColumnInfo c) {
		return c.getColtype() != null && c.getColtype().toLowerCase().startsWith("date");
	}

	static String param(DBColumnInfo c) {
		// Date columns are bound as text in year-month-day hour:minute:second form and converted
		// by to_date.
		return isDate(c) ? "to_date(?,'yyyy-mm-dd hh24:mi:ss')" : "?";
	}

	static String nvl(String s) {
		return s == null ? "" : s;
	}

	/** 行转成DBTableModel，列为第一行的key */
	static DBTableModel toDbmodel(Vector<HashMap<String, String>> rows) {
		// Columns come from the first row's keys. Later rows lacking a key get null, extra keys
		// are dropped, and no rows gives a model with no columns.
		Vector<String> keys = new Vector<String>(rows.size() == 0 ? new Vector<String>() : rows.get(0).keySet());
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		for (String k : keys)
			cols.add(new DBColumnDisplayInfo(k, "varchar"));
		DBTableModel dm = new DBTableModel(cols);
		for (HashMap<String, String> row : rows) {
			int r = dm.getRowCount();
			dm.appendRow();
			for (String k : keys)
				dm.setItemValue(r, k, row.get(k));
		}
		return dm;
	}

	/** DBTableModel的行转成"列名"(大写)为key的行 */
	static Vector<HashMap<String, String>> rowsOf(DBTableModel dm) {
		Vector<HashMap<String, String>> rows = new Vector<HashMap<String, String>>();
		for (int r = 0; r < dm.getRowCount(); r++) {
			HashMap<String, String> row = new HashMap<String, String>();
			for (int c = 0; c < dm.getColumnCount(); c++)
				row.put(dm.getColumnDBName(c).toUpperCase(), nvl(dm.getItemValue(r, c)));
			rows.add(row);
		}
		return rows;
	}

	public Vector<Ltranresult> getLtranresults() {
		return ltranresults;
	}

	/** 逻辑转换产生的目标主键行；没有时为空表 */
	public DBTableModel getTargetpkdm(String ltranname) {
		// The first result with this name and a primary key model wins.
		for (Ltranresult r : ltranresults)
			if (r.ltranname.equals(ltranname) && r.pkdm != null)
				return r.pkdm;
		return new DBTableModel(new Vector<DBColumnDisplayInfo>());
	}

	public void commit() throws Exception {
		runcontext.commit();
	}

	public void rollback() {
		runcontext.rollback();
	}

	public String getErrormessage() {
		return errormessage.toString();
	}
}
