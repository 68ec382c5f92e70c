/*
 * Rewrites one Oracle SQL statement into PostgreSQL through a fixed chain of regex passes in
 * toPGSql. Most passes go through replaceOutsideQuotes, so text inside single-quoted literals is
 * left unchanged. The nvl passes use plain replaceAll because their patterns must match the
 * literals themselves. Simple token rewrites run first, then subquery aliases, rownum to limit and
 * (+) joins, and connect by runs last on the plain single-table select it expects. isPostgres
 * tells a caller whether the connection's database reports itself as PostgreSQL.
 */
package com.callebex.sql.postgres;

import java.sql.Connection;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把程序里的Oracle语句转为PostgreSQL(配合orafce:dual,nvl,decode,to_date等不转).
 * 只处理程序用到的写法:sysdate,seq.nextval/currval,rownum条件,(+)外连接,
 * start with/connect by(简单单表),delete表名前没有from,带#的列名,整数相除,nvl的无类型参数,
 * update的别名set列,insert的表别名,建表/改表的number与modify.
 */
public class ToPostgres {

	public static boolean isPostgres(Connection con) {
		try {
			// Any failure while reading metadata answers false instead of throwing.
			return con.getMetaData().getDatabaseProductName().toLowerCase().indexOf("postgres") >= 0;
		} catch (Exception e) {
			return false;
		}
	}

	public static String toPGSql(String sql) {
		if (sql == null)
			return null;
		String s = replaceOutsideQuotes(sql, "(?i)\\bsysdate\\b", "localtimestamp(0)");
		// seq.nextval becomes nextval('seq') and s.seq.currval becomes currval('s.seq'); the
		// capture allows one optional schema prefix.
		s = replaceOutsideQuotes(s, "(?i)\\b([a-z_][\\w$]*(?:\\.[a-z_][\\w$]*)?)\\.(nextval|currval)\\b", "$2('$1')");
		// Anchored at the start, so only a leading delete gets "from": delete t where ... becomes
		// delete from t where .... The lookahead leaves delete from untouched.
		s = replaceOutsideQuotes(s, "(?i)^(\\s*delete)\\s+(?!from\\b)", "$1 from ");
		s = quoteHashnames(s);
		// Oracle divides integers exactly: 1/24 of a day
		s = replaceOutsideQuotes(s, "(?<![\\w.])(\\d+)(\\s*/\\s*\\d)", "$1.0$2");
		// nvl('','0'): Oracle's '' is null
		s = s.replaceAll("(?i)(\\bnvl\\s*\\(\\s*)''(\\s*,)", "$1null::text$2");
		// to_char(null): orafce's overloads leave it ambiguous; a bare null takes the type it meets
		s = replaceOutsideQuotes(s, "(?i)\\bto_char\\s*\\(\\s*null\\s*\\)", "null");
		// nvl(?,'0'), nvl('v','0'): untyped arguments get a type
		s = s.replaceAll("(?i)(\\bnvl\\s*\\(\\s*(?:\\?|'(?:[^']|'')*')\\s*,\\s*'(?:[^']|'')*')(\\s*\\))", "$1::text$2");
		// update T t set t.col=...: SET columns without the alias
		Matcher um = Pattern.compile("(?i)^\\s*update\\s+[\\w$.]+\\s+(?!set\\b)([\\w$]+)\\s+set\\s").matcher(s);
		// The alias found in "update T a set" is removed only where it prefixes a column after set
		// or a comma and is followed by "=", so set a.x=1, a.y=2 becomes set x=1, y=2.
		if (um.find())
			s = replaceOutsideQuotes(s, "(?i)(\\bset\\s+|,\\s*)" + um.group(1) + "\\.((?:[\\w$]+|\"[^\"]+\")\\s*=)", "$1$2");
		// insert into T alias (cols) values ...: the alias takes as
		s = replaceOutsideQuotes(s, "(?i)^(\\s*insert\\s+into\\s+[\\w$.]+\\s+)(?!values\\b|select\\b|as\\b)([\\w$]+\\s*(?:\\(|values\\b|select\\b))", "$1as $2");
		// Only create table and alter table statements turn number into numeric, so a column named
		// number in a query is untouched. Two modify forms are covered: alter table t modify x
		// varchar(20) and modify (x varchar(20)) both become alter table t alter column x type
		// varchar(20).
		if (s.matches("(?is)^\\s*(create|alter)\\s+table\\s.*")) {
			s = replaceOutsideQuotes(s, "(?i)\\bnumber\\b", "numeric");
			s = replaceOutsideQuotes(s, "(?is)^(\\s*alter\\s+table\\s+[\\w$.]+\\s+)modify\\s*\\(\\s*([\\w$]+)\\s+(.*)\\)\\s*$", "$1alter column $2 type $3");
			s = replaceOutsideQuotes(s, "(?is)^(\\s*alter\\s+table\\s+[\\w$.]+\\s+)modify\\s+([\\w$]+)\\s+(.*?)\\s*$", "$1alter column $2 type $3");
		}
		s = aliasSubqueries(s);
		s = convertRownum(s);
		s = convertOuterjoin(s);
		s = convertConnectby(s);
		// to_char的SSXFF(X为小数点,FF为秒的小数)
		s = s.replace("SSXFF'", "SS.US'");
		return s;
	}

	/**
	 * 只在单引号字符串之外替换
	 */
	static String replaceOutsideQuotes(String sql, String regex, String replacement) {
		Pattern p = Pattern.compile(regex);
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		// Alternates between an unquoted stretch, which gets the regex, and a quoted literal,
		// which is copied as is; pos always lands just after a closing quote.
		while (pos < sql.length()) {
			int q = sql.indexOf('\'', pos);
			if (q < 0)
				q = sql.length();
			// Each stretch is matched on its own, so ^ matches at the start of every stretch and
			// no match can span a literal.
			sb.append(p.matcher(sql.substring(pos, q)).replaceAll(replacement));
			if (q >= sql.length())
				break;
			int e = sql.indexOf('\'', q + 1);
			// A doubled quote is an escaped quote inside the literal, so the scan steps past it:
			// in 'it''s' the literal ends at the last quote.
			while (e >= 0 && e + 1 < sql.length() && sql.charAt(e + 1) == '\'') {
				e = sql.indexOf('\'', e + 2);
			}
			// An unclosed literal runs to the end of the statement and is copied unchanged.
			if (e < 0)
				e = sql.length() - 1;
			sb.append(sql, q, e + 1);
			pos = e + 1;
		}
		return sb.toString();
	}

	/**
	 * select * from (subquery) where ...: PostgreSQL wants an alias after a subquery in FROM
	 */
	static String aliasSubqueries(String sql) {
		StringBuffer sb = new StringBuffer(sql);
		Matcher m = Pattern.compile("(?i)\\bfrom\\s*\\(").matcher(sql);
		TreeMap<Integer, String> aliases = new TreeMap<Integer, String>();
		// For each "from (", walks to the matching ")" by counting depth. Quoted text is skipped
		// whole, so parentheses inside literals are not counted.
		while (m.find()) {
			int depth = 0, i = m.end() - 1;
			for (; i < sql.length(); i++) {
				char c = sql.charAt(i);
				if (c == '\'') {
					int e = sql.indexOf('\'', i + 1);
					i = e < 0 ? sql.length() : e;
				} else if (c == '(')
					depth++;
				else if (c == ')' && --depth == 0)
					break;
			}
			// An alias is added only when the subquery is followed by a clause keyword, a ")" or
			// comma, or the end, so a subquery already followed by a name is left alone. For
			// example, select * from (select 1 from dual) where 1=1 gets " pgsubq9" after its ")".
			if (i >= sql.length() || !sql.substring(i + 1).matches("(?is)\\s*(\\b(where|group|order|union|minus|intersect|connect|start)\\b.*|[),].*|;?\\s*)"))
				continue;
			// The alias is named after the position of the match, so every alias in a statement is
			// unique.
			aliases.put(i + 1, " pgsubq" + m.start());
		}
		// Inserting from the last position backwards keeps the earlier positions valid.
		for (Map.Entry<Integer, String> e : aliases.descendingMap().entrySet())
			sb.insert(e.getKey(), e.getValue());
		return sb.toString();
	}

	static final Pattern ROWNUM = Pattern.compile("(?is)(\\bwhere\\s+|\\s+and\\s+)rownum\\s*(<=|<|=)\\s*(\\d+)(\\s+and\\s+)?");

	/**
	 * where/and rownum<=n 去掉,语句后加limit n
	 */
	static String convertRownum(String sql) {
		Matcher m = ROWNUM.matcher(sql);
		if (!m.find())
			return sql;
		// Only the first rownum condition is rewritten. rownum<5 gives limit 4, while rownum<=5
		// and rownum=5 both give limit 5.
		long n = Long.parseLong(m.group(3));
		if (m.group(2).equals("<"))
			n--;
		String keep;
		// The replacement keeps the statement well formed. "a=1 and rownum<=5 and b=2" keeps one
		// "and"; "where rownum<=5 and x=1" keeps the where; "where rownum<=5" alone drops the
		// where, leaving only a space.
		if (m.group(1).trim().equalsIgnoreCase("where")) {
			keep = m.group(4) != null ? m.group(1) : " ";
		} else {
			keep = m.group(4) != null ? m.group(4) : " ";
		}
		String rest = sql.substring(0, m.start()) + keep + sql.substring(m.end());
		// delete has no limit: the rows to delete by ctid
		Matcher dm = Pattern.compile("(?is)^\\s*delete\\s+from\\s+([\\w$.]+)(.*)$").matcher(rest);
		if (dm.find())
			return "delete from " + dm.group(1) + " where ctid in (select ctid from " + dm.group(1) + dm.group(2) + " limit " + n + ")";
		return rest + " limit " + n;
	}

	/**
	 * SERIAL#, w.SEQ#: names with # are quoted, lower case as PostgreSQL keeps them
	 */
	static String quoteHashnames(String sql) {
		if (sql.indexOf('#') < 0)
			return sql;
		// Matches a name containing # that is not preceded by a word character, $ or a double
		// quote. So w.SEQ# matches SEQ#, and "SEQ#" that is already quoted is skipped.
		Matcher m = Pattern.compile("(?<![\\w$\"])[A-Za-z_][\\w$]*#[\\w$#]*").matcher(sql);
		StringBuffer sb = new StringBuffer();
		int q = 0;
		while (m.find()) {
			// An even number of single quotes before the match means it lies outside a literal, so
			// a # inside a string is kept; the quotes are counted again for each match.
			if (sql.substring(0, m.start()).replaceAll("[^']", "").length() % 2 == 0) {
				sb.append(sql, q, m.start()).append('"').append(m.group().toLowerCase()).append('"');
				q = m.end();
			}
		}
		return sb.append(sql.substring(q)).toString();
	}

	static final Pattern SELECT_FROM_WHERE = Pattern
			.compile("(?is)^(.*?\\bfrom\\s+)(.*?)(\\s+where\\s+)(.*?)((?:\\s*\\b(?:order|group)\\s+by\\s+.*)?)$");

	/**
	 * a.x=b.y(+) 转为 cross join ... left join b on a.x=b.y
	 */
	static String convertOuterjoin(String sql) {
		if (sql.indexOf("(+)") < 0)
			return sql;
		Matcher m = SELECT_FROM_WHERE.matcher(sql);
		if (!m.find())
			return sql;
		// FROM items are split on commas, so emp e, dept d gives the items "emp e" and "dept d".
		String[] items = m.group(2).trim().split("\\s*,\\s*");
		Vector<String> conds = splitAnd(m.group(4));
		Vector<String> keys = new Vector<String>();
		for (String it : items) {
			String[] parts = it.trim().split("\\s+");
			// The key of an item is its last word without any schema: "emp e" gives e, and
			// scott.dept gives dept.
			String key = parts[parts.length - 1];
			key = key.substring(key.lastIndexOf('.') + 1);
			keys.add(key.toLowerCase());
		}
		String[] onconds = new String[items.length];
		Vector<String> wheres = new Vector<String>();
		Pattern outercol = Pattern.compile("([\\w$]+)\\.[\\w$]+\\s*\\(\\+\\)");
		for (String c : conds) {
			Matcher om = outercol.matcher(c);
			// A condition with t.col(+) belongs to the item whose key is t; conditions that name
			// no such item stay in the where.
			int idx = om.find() ? keys.indexOf(om.group(1).toLowerCase()) : -1;
			if (idx < 0) {
				wheres.add(c);
				continue;
			}
			String on = c.replaceAll("\\s*\\(\\+\\)", "");
			// Several (+) conditions on the same item are joined with "and" into one on clause.
			onconds[idx] = onconds[idx] == null ? on : onconds[idx] + " and " + on;
		}
		StringBuffer from = new StringBuffer();
		// Items with no (+) condition come first, in their order and joined by cross join, and
		// each outer item follows as a left join. For example, from a, b where a.x=b.y(+) and
		// a.z=1 gives from a left join b on a.x=b.y where a.z=1.
		for (int i = 0; i < items.length; i++) {
			if (onconds[i] != null)
				continue;
			if (from.length() > 0)
				from.append(" cross join ");
			from.append(items[i].trim());
		}
		for (int i = 0; i < items.length; i++) {
			if (onconds[i] != null)
				from.append(" left join ").append(items[i].trim()).append(" on ").append(onconds[i]);
		}
		StringBuffer sb = new StringBuffer(m.group(1)).append(from);
		if (wheres.size() > 0)
			sb.append(" where ").append(String.join(" and ", wheres));
		// Group 5 keeps a trailing order by or group by after the rebuilt where.
		return sb.append(m.group(5)).toString();
	}

	/**
	 * 按顶层的and拆分条件
	 */
	static Vector<String> splitAnd(String where) {
		Vector<String> r = new Vector<String>();
		Matcher m = Pattern.compile("(?i)\\s+and\\s+").matcher(where);
		int depth = 0, start = 0, scanned = 0;
		// Parentheses are counted only up to each "and", so an and inside parentheses does not
		// split: a=1 and (b=2 and c=3) gives two parts.
		while (m.find()) {
			for (int i = scanned; i < m.start(); i++) {
				char ch = where.charAt(i);
				if (ch == '(')
					depth++;
				else if (ch == ')')
					depth--;
			}
			scanned = m.start();
			if (depth == 0) {
				r.add(where.substring(start, m.start()).trim());
				start = m.end();
			}
		}
		r.add(where.substring(start).trim());
		return r;
	}

	static final Pattern CONNECTBY = Pattern.compile("(?is)^\\s*select\\s+(.*?)\\s+from\\s+([\\w$.]+)(?:\\s+where\\s+(.*?))?"
			+ "\\s+start\\s+with\\s+(.*?)\\s+connect\\s+by\\s+(prior\\s+)?([\\w$]+)\\s*=\\s*(prior\\s+)?([\\w$]+)"
			+ "(?:\\s+and\\s+(.*?))?(\\s+order\\s+by\\s+.*)?\\s*$");

	/**
	 * select .. from t [where w] start with s connect by a = prior b [and c] [order by o]
	 * 转为with recursive;没有order by时按层次(父在子前)排序
	 */
	static String convertConnectby(String sql) {
		Matcher m = CONNECTBY.matcher(sql);
		if (!m.find())
			return sql;
		// Groups: 1 is the columns, 2 the table, 3 the where, 4 the start with, 5 and 7 mark where
		// prior sits, 6 and 8 are the two columns, 9 holds extra connect by conditions and 10 the
		// order by.
		String cols = m.group(1);
		String table = m.group(2);
		String where = m.group(3);
		String startwith = m.group(4);
		// child列 = prior parent列
		String childcol, parentcol;
		// prior marks the parent side, so "connect by prior id = pid" and "connect by pid = prior
		// id" both give parentcol id and childcol pid.
		if (m.group(5) != null) {
			parentcol = m.group(6);
			childcol = m.group(8);
		} else {
			childcol = m.group(6);
			parentcol = m.group(8);
		}
		String extra = m.group(9);
		String orderby = m.group(10);
		StringBuffer sb = new StringBuffer();
		// The anchor rows match start with at level 1 and keep their ctid and parent-side value
		// np_pv. The recursive part adds rows whose child column equals a found np_pv, one level
		// deeper.
		sb.append("with recursive np_cb(np_ctid,np_pv,np_level) as (select ctid,").append(parentcol).append(",1 from ")
				.append(table).append(" where ").append(startwith);
		sb.append(" union all select ").append(table).append(".ctid,").append(table).append(".").append(parentcol)
				.append(",np_cb.np_level+1 from ").append(table).append(",np_cb where ").append(table).append(".")
				.append(childcol).append("=np_cb.np_pv");
		if (extra != null)
			sb.append(" and (").append(extra).append(")");
		// 数据有环时不死循环
		sb.append(") cycle np_ctid set np_cyc using np_path select ").append(cols.trim().equals("*") ? table + ".*" : cols).append(" from ").append(table)
				.append(",np_cb where ").append(table).append(".ctid=np_cb.np_ctid and not np_cb.np_cyc");
		if (where != null)
			sb.append(" and (").append(where).append(")");
		// np_level sorts by depth only: every level-1 row comes before every level-2 row, but
		// children are not placed directly under their own parent.
		sb.append(orderby != null ? orderby : " order by np_cb.np_level");
		return sb.toString();
	}
}
