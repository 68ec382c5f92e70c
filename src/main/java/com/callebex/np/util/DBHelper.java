/*
 * Adds a condition to an SQL select. addWheres scans the text with KEYWORD and asks isToplevel
 * whether each hit lies outside brackets and quoted strings. It then either ANDs the new condition
 * onto the last top-level where, or inserts a new where clause. The insertion point is just before
 * the first top-level group by or order by, or the end of the text.
 */
package com.callebex.np.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * sql拼接辅助
 */
public class DBHelper {
	/**
	 * The \b boundaries keep names such as "somewhere" from matching, and \s+ allows any spacing
	 * between group or order and by.
	 */
	static final Pattern KEYWORD = Pattern.compile("(?i)\\b(where|group\\s+by|order\\s+by)\\b");

	/**
	 * 给sql加条件:顶层(括号和字符串之外)已有where时用and连接,否则加where;放在顶层group by/order by之前
	 */
	public static String addWheres(String sql, String wheres) {
		if (wheres == null || wheres.trim().length() == 0)
			return sql;
		boolean haswhere = false;
		int wherepos = 0;
		// Without a top-level group by or order by, the condition goes at the very end of the
		// text.
		int insertpos = sql.length();
		Matcher m = KEYWORD.matcher(sql);
		while (m.find()) {
			if (!isToplevel(sql, m.start()))
				continue;
			if (m.group(1).equalsIgnoreCase("where")) {
				haswhere = true;
				// wherepos points just past the keyword; a later top-level where overwrites it, so
				// the last one wins.
				wherepos = m.end();
			} else {
				insertpos = m.start();
				// The first top-level group by or order by ends the where clause, so scanning
				// stops there.
				break;
			}
		}
		// Example: "select * from t where a=1 order by a" with "b=2" gives "select * from t where
		// ( a=1 ) and (b=2) order by a". The brackets keep an "or" in either part from binding
		// across the "and".
		if (haswhere)
			return sql.substring(0, wherepos) + " (" + sql.substring(wherepos, insertpos) + ") and (" + wheres + ") "
					+ sql.substring(insertpos);
		String cond = " where (" + wheres + ") ";
		return sql.substring(0, insertpos) + cond + sql.substring(insertpos);
	}

	/**
	 * Counts brackets from the start of sql up to pos, ignoring those inside quotes. Each single
	 * quote flips the quote state, so a doubled '' inside a string flips twice and the scan stays
	 * inside the string.
	 */
	static boolean isToplevel(String sql, int pos) {
		int depth = 0;
		boolean inquote = false;
		for (int i = 0; i < pos; i++) {
			char c = sql.charAt(i);
			if (c == '\'')
				inquote = !inquote;
			else if (!inquote && c == '(')
				depth++;
			else if (!inquote && c == ')')
				depth--;
		}
		return depth == 0 && !inquote;
	}
}
