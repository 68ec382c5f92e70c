/*
 * Runs the rules stored for one function id. A static cache holds every function's rule rows,
 * loaded in a single query on first use. Each engine instance builds rule objects from its
 * function's rows once, reusing them until freeMemory. The process methods run every rule of a
 * requested type against a caller; a detail-model caller uses the "细单" variant of the type. reload
 * only clears the shared cache.
 */
package com.callebex.np.rule.enginee;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.QuerylinkInfo;
import com.callebex.np.rule.define.AddApprovebuttonRule;
import com.callebex.np.rule.define.AllowmodifymdeExistsdtl;
import com.callebex.np.rule.define.CComboboxDropdownRule;
import com.callebex.np.rule.define.CondforbidmodifyRule;
import com.callebex.np.rule.define.DetailforbidinsertRule;
import com.callebex.np.rule.define.DetailforbidmodifyRule;
import com.callebex.np.rule.define.ExprRule;
import com.callebex.np.rule.define.ExprsumRule;
import com.callebex.np.rule.define.ForbidExitRule;
import com.callebex.np.rule.define.ForbidprintRule;
import com.callebex.np.rule.define.ForbidsaveRule;
import com.callebex.np.rule.define.Initrule;
import com.callebex.np.rule.define.IntercontrolRule;
import com.callebex.np.rule.define.QueryConnectpoolRule;
import com.callebex.np.rule.define.Rulebase;
import com.callebex.np.rule.define.SelfdefApnameRule;
import com.callebex.np.rule.define.Send2databridgeRule;
import com.callebex.np.rule.define.SendrowRule;
import com.callebex.np.rule.define.ServerOrderRule;
import com.callebex.np.rule.define.TableColfgcolorRule;
import com.callebex.np.rule.intercontrol.IntercontrolDef;
import com.callebex.np.rule.intercontrol.IntercontrolExector;

import java.awt.Color;

import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 规则引擎：一个功能(opid)配置的规则保存在表np_op_rule(opid, ruletype, expr)中。
 * 按规则类型找出处理该类型的规则类(静态方法canProcessruletype)，创建规则、设置表达式并执行。
 */
public class Ruleenginee {
	static Category logger = Category.getInstance(Ruleenginee.class);
	/**
	 * createRule tries these classes in this order, so when two classes accept the same type, the
	 * earlier one wins.
	 */
	static final Class[] ruleclasses = { AddApprovebuttonRule.class, AllowmodifymdeExistsdtl.class,
			CComboboxDropdownRule.class, CondforbidmodifyRule.class, DetailforbidinsertRule.class,
			DetailforbidmodifyRule.class, ExprRule.class, ExprsumRule.class, ForbidExitRule.class,
			ForbidprintRule.class, ForbidsaveRule.class, Initrule.class, IntercontrolRule.class,
			QueryConnectpoolRule.class, SelfdefApnameRule.class, Send2databridgeRule.class, SendrowRule.class,
			ServerOrderRule.class, TableColfgcolorRule.class };
	/**
	 * opid -> 该功能的规则行{ruletype, expr}，一次读入所有功能的规则
	 */
	static HashMap<String, Vector<String[]>> oprules = null;

	String opid;
	/**
	 * 已创建的规则，freeMemory后重新创建
	 */
	Vector<Rulebase> rules = null;

	public Ruleenginee(String opid) {
		this.opid = opid;
	}

	static synchronized Vector<String[]> loadRules(String opid) {
		// Loaded under the class lock so concurrent first callers run a single query; one query
		// covers all functions, grouped by opid in ruleid order.
		if (oprules == null) {
			HashMap<String, Vector<String[]>> all = new HashMap<String, Vector<String[]>>();
			try {
				DBTableModel dm = new RemotesqlHelper().doSelect("select opid,ruletype,expr from np_op_rule order by ruleid",
						0, 1000000);
				for (int i = 0; i < dm.getRowCount(); i++) {
					Vector<String[]> v = all.get(dm.getItemValue(i, "opid"));
					if (v == null) {
						v = new Vector<String[]>();
						all.put(dm.getItemValue(i, "opid"), v);
					}
					v.add(new String[] { dm.getItemValue(i, "ruletype"), dm.getItemValue(i, "expr") });
				}
			} catch (Exception e) {
				logger.error("读取规则错误", e);
			}
			// The map is cached even when the query failed, so rules stay empty until reload is
			// called.
			oprules = all;
		}
		Vector<String[]> v = oprules.get(opid);
		// An unknown opid gets a new empty Vector; a known one gets the cached Vector itself.
		return v == null ? new Vector<String[]>() : v;
	}

	/**
	 * 规则改过后重新读入
	 */
	public static synchronized void reload() {
		// Existing engines keep their built rules until freeMemory; only rebuilds after this read
		// the table again.
		oprules = null;
	}

	/**
	 * 创建能处理ruletype的规则，没有规则类时返回null
	 */
	static Rulebase createRule(String ruletype, String expr) {
		for (Class c : ruleclasses) {
			try {
				// Each class's static canProcessruletype is called by reflection; a class that
				// throws is logged and the search continues with the next class.
				Boolean can = (Boolean) c.getMethod("canProcessruletype", String.class).invoke(null, ruletype);
				if (can.booleanValue()) {
					Rulebase rule = (Rulebase) c.getDeclaredConstructor().newInstance();
					rule.setRuletype(ruletype);
					rule.setExpr(expr);
					return rule;
				}
			} catch (Exception e) {
				logger.error("创建规则" + ruletype + "错误", e);
			}
		}
		return null;
	}

	synchronized Vector<Rulebase> getRules() {
		if (rules == null) {
			rules = new Vector<Rulebase>();
			// Rows whose type no class accepts are dropped here, so they never run.
			for (String[] r : loadRules(opid)) {
				Rulebase rule = createRule(r[0], r[1]);
				if (rule != null)
					rules.add(rule);
			}
		}
		return rules;
	}

	/**
	 * 执行本功能所有类型为ruletype的规则，返回第一个非0的结果
	 */
	public int process(Object caller, String ruletype) {
		ruletype = ruletypeof(caller, ruletype);
		int ret = 0;
		for (Rulebase rule : getRules()) {
			if (!rule.getRuletype().equals(ruletype))
				continue;
			try {
				// Every matching rule runs even after one has returned non-zero; the first
				// non-zero result is kept, e.g. results 0, -1, 1 give -1. A rule that throws
				// counts as 0.
				int r = rule.process(caller);
				if (ret == 0)
					ret = r;
			} catch (Exception e) {
				logger.error("规则" + ruletype + "错误", e);
			}
		}
		return ret;
	}

	/**
	 * 计算第row行的计算列
	 */
	public void processCalcColumn(Object caller, String ruletype, int row) {
		ruletype = ruletypeof(caller, ruletype);
		for (Rulebase rule : getRules()) {
			if (!rule.getRuletype().equals(ruletype))
				continue;
			try {
				rule.process(caller, row);
			} catch (Exception e) {
				logger.error("规则" + ruletype + "错误", e);
			}
		}
	}

	/**
	 * 细单模型执行"细单"开头的同名规则类型
	 */
	static String ruletypeof(Object caller, String ruletype) {
		// For a CDetailModel, "计算列" becomes "细单计算列"; a type already starting with "细单" is left as
		// it is.
		return caller instanceof CDetailModel && !ruletype.startsWith("细单") ? "细单" + ruletype : ruletype;
	}

	/**
	 * 对第row行执行类型为ruletype的规则(editingcolname不为null时是该列修改后)，返回第一个非0的结果
	 */
	public int process(Object caller, String ruletype, int row, String editingcolname) {
		ruletype = ruletypeof(caller, ruletype);
		int ret = 0;
		for (Rulebase rule : getRules()) {
			if (!rule.getRuletype().equals(ruletype))
				continue;
			try {
				// A null column name means a whole-row check and calls the two-argument process.
				int r = editingcolname == null ? rule.process(caller, row) : rule.process(caller, row, editingcolname);
				if (ret == 0)
					ret = r;
			} catch (Exception e) {
				logger.error("规则" + ruletype + "错误", e);
			}
		}
		return ret;
	}

	/**
	 * 服务端排序："order by 列 asc,列 desc"，没有规则时返回""
	 */
	public String getSqlOrderby(Object caller) {
		String ruletype = ruletypeof(caller, "服务端排序");
		for (Rulebase rule : getRules()) {
			if (!rule.getRuletype().equals(ruletype))
				continue;
			try {
				String order = ((ServerOrderRule) rule).processOrder(caller);
				if (order == null)
					continue;
				String[] ss = order.split(":");
				StringBuffer sb = new StringBuffer();
				// processOrder gives alternating column and direction parts, so
				// "goodsid:asc:credate:desc" becomes "order by goodsid asc,credate desc".
				for (int i = 0; i < ss.length; i += 2)
					sb.append(i == 0 ? "order by " : ",").append(ss[i]).append(" ").append(ss[i + 1]);
				// The first matching rule that yields a non-null order decides; later rules are
				// not consulted.
				return sb.toString();
			} catch (Exception e) {
				logger.error("规则" + ruletype + "错误", e);
			}
		}
		return "";
	}

	/**
	 * 表格单元格数据颜色，没有规则时返回null
	 */
	public Color getCellColor(Object caller, int row, String colname) {
		String ruletype = ruletypeof(caller, "表格单元格数据颜色");
		for (Rulebase rule : getRules()) {
			if (!rule.getRuletype().equals(ruletype))
				continue;
			try {
				Color c = ((TableColfgcolorRule) rule).processColor(caller, row, colname);
				// The first matching rule that gives a colour decides the colour for that cell.
				if (c != null)
					return c;
			} catch (Exception e) {
				logger.error("规则" + ruletype + "错误", e);
			}
		}
		return null;
	}

	IntercontrolExector icexector = null;

	/**
	 * 综合控制：保存前检查stemodel新增或修改的行(修改保存只查修改的行)，mdemodel为细单时的主从模型。
	 * 返回非0禁止保存
	 */
	public int processIntercontrol(CMdeModel mdemodel, CSteModel stemodel, int mrow) {
		String ruletype = ruletypeof(stemodel, "综合控制");
		for (Rulebase rule : getRules()) {
			if (!rule.getRuletype().equals(ruletype) || rule.getExpr() == null || rule.getExpr().length() == 0)
				continue;
			// One executor is created on first need and reused for later rules and later saves on
			// this engine.
			if (icexector == null)
				icexector = new IntercontrolExector();
			try {
				// The first rule that rejects, or whose check throws, stops the loop and blocks
				// the save; a throw also shows its message to the user.
				if (icexector.processBeforesave(IntercontrolDef.create(rule.getExpr()), mdemodel, stemodel, mrow) != 0)
					return -1;
			} catch (Exception e) {
				logger.error("规则" + ruletype + "错误", e);
				stemodel.errorMessage("综合控制", e.getMessage());
				return -1;
			}
		}
		return 0;
	}

	/**
	 * 级联查询：每条规则的表达式是一个级联查询名
	 */
	public Vector<QuerylinkInfo> processQuerylink(Object caller, String ruletype) {
		Vector<QuerylinkInfo> links = new Vector<QuerylinkInfo>();
		// Works from the raw cached rows rather than built rules, matches the type exactly without
		// the detail prefix, and uses each expr as a link name.
		for (String[] r : loadRules(opid)) {
			if (!r[0].equals(ruletype))
				continue;
			QuerylinkInfo info = new QuerylinkInfo();
			info.querylinkname = r[1];
			links.add(info);
		}
		return links;
	}

	/**
	 * 让本功能的规则在工具条上加按钮
	 */
	public void processAddbutton(Object caller) {
		for (Rulebase rule : getRules()) {
			try {
				rule.processAddbutton(caller);
			} catch (Exception e) {
				logger.error("规则" + rule.getRuletype() + "错误", e);
			}
		}
	}

	/**
	 * 规则按钮的命令：返回处理了它的规则的结果，没有规则处理时返回-1
	 */
	public int processAction(Object caller, java.awt.event.ActionEvent e) {
		for (Rulebase rule : getRules()) {
			// Rules are asked in load order, and the first one returning something other than -1
			// handles the event.
			int r = rule.processAction(caller, e);
			if (r != -1)
				return r;
		}
		return -1;
	}

	/**
	 * 释放已创建的规则，下次使用时重新创建
	 */
	public synchronized void freeMemory() {
		// Only this engine's built rules are dropped; the shared row cache stays, so the next
		// getRules rebuilds from it without a query.
		rules = null;
	}
}
