/*
 * Evaluates expressions by operator precedence over two stacks of strings. calc resets the state
 * and hands the text to the subclass's doCalcExpr, which feeds the words from splitWord either as
 * values (pushNumberString) or to processWord. Before pushing a new operator, processWord reduces
 * operators of higher or equal precedence through calcOne. Brackets and function arguments are
 * evaluated by fresh calculators from recreate, because this object's stacks are in use. calcStack
 * applies what remains, and operate converts strings to numbers only when it needs to.
 */
package com.callebex.np.util;

import com.callebex.np.gui.control.DBTableModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 表达式计算基类。子类在doCalcExpr中逐个处理splitWord分出的词：变量(列名等)的值用pushNumberString压栈，
 * 其它词交给processWord，最后calcStack，结果放在calcresult。
 * 支持 + - * / 、比较 = == &lt;&gt; != &gt; &gt;= &lt; &lt;=、and or、括号、"字符串"，
 * 函数 if(条件,值1,值2)、round(表达式,小数位)、regexpr("正则",值,是否必填)(必填而值为空时抛出Nullexception)。比较和逻辑运算的结果为"1"或"0"。
 */
public abstract class ExprBase {
	protected Category logger = Category.getInstance(ExprBase.class);
	/**
	 * Operands, with the latest on top; booleans are kept as "1" and "0".
	 */
	protected Stack<String> valueStack = new Stack<String>();
	protected Stack<String> opStack = new Stack<String>();
	protected String calcresult = "";
	/**
	 * 上一个词是运算符时为该运算符，否则为""，用来判断负号
	 */
	protected String memop = "";

	/**
	 * 计算第row行的表达式expr
	 */
	public abstract void doCalcExpr(int row, String expr) throws Exception;

	/**
	 * 建一个同样数据的新计算器，用来算子表达式
	 */
	protected abstract ExprBase recreate();

	/**
	 * A null or blank expression gives "" without calling doCalcExpr, and a null calcresult also
	 * becomes "".
	 */
	public String calc(int row, String expr) throws Exception {
		valueStack = new Stack<String>();
		opStack = new Stack<String>();
		calcresult = "";
		memop = "";
		if (expr == null || expr.trim().length() == 0)
			return "";
		doCalcExpr(row, expr);
		return calcresult == null ? "" : calcresult;
	}

	/**
	 * 把表达式分成词：数字、名字、"字符串"、运算符、括号、逗号和{}
	 */
	protected Vector<String> splitWord(String expr) {
		Vector<String> words = new Vector<String>();
		int i = 0, n = expr.length();
		while (i < n) {
			char c = expr.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '"' || c == '\'') {
				// A quoted word runs to the next quote of the same kind, or to the end of the text
				// if it is unclosed. The quotes stay in the word so processWord can tell strings
				// from names.
				int j = expr.indexOf(c, i + 1);
				if (j < 0)
					j = n - 1;
				words.add(expr.substring(i, j + 1));
				i = j + 1;
			} else if ("<>!=".indexOf(c) >= 0) {
				// Two-character comparisons are tried first, so "<=" is one word; a lone "!"
				// becomes a word of its own.
				String two = i + 1 < n ? expr.substring(i, i + 2) : "";
				if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("==")) {
					words.add(two);
					i += 2;
				} else {
					words.add(String.valueOf(c));
					i++;
				}
			} else if ("+-*/(),{}".indexOf(c) >= 0) {
				words.add(String.valueOf(c));
				i++;
			} else if (c == '&' || c == '|') {
				// Any run of & or | becomes a single and/or word, so "&" and "&&" mean the same.
				int j = i;
				while (j < n && expr.charAt(j) == c)
					j++;
				words.add(c == '&' ? "and" : "or");
				i = j;
			} else {
				// Names and numbers run until whitespace, a quote or an operator character, so
				// "a.b" stays one word.
				int j = i;
				while (j < n) {
					char d = expr.charAt(j);
					if (Character.isWhitespace(d) || "\"'<>!=+-*/(),{}&|".indexOf(d) >= 0)
						break;
					j++;
				}
				words.add(expr.substring(i, j));
				i = j;
			}
		}
		return words;
	}

	protected boolean isOperation(String word) {
		return precedence(word) > 0;
	}

	protected boolean isNumber(String word) {
		try {
			new BigDecimal(word);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Higher binds tighter, so "a+b>c and d" groups as ((a+b)>c) and d; any other word gives 0.
	 */
	int precedence(String op) {
		if (op == null)
			return 0;
		op = op.toLowerCase();
		if (op.equals("or"))
			return 1;
		if (op.equals("and"))
			return 2;
		if (op.equals("=") || op.equals("==") || op.equals("<>") || op.equals("!=") || op.equals(">")
				|| op.equals(">=") || op.equals("<") || op.equals("<="))
			return 3;
		if (op.equals("+") || op.equals("-"))
			return 4;
		if (op.equals("*") || op.equals("/"))
			return 5;
		if (op.equals("u-"))
			return 6;
		return 0;
	}

	/**
	 * 压入一个值(数字或字符串)
	 */
	protected void pushNumberString(String value) {
		valueStack.push(value == null ? "" : value);
	}

	/**
	 * 处理运算符、常数、字符串、括号和函数；其它的词当作字符串
	 */
	protected void processWord(String word, Enumeration en, int row) throws Exception {
		if (isOperation(word)) {
			// A minus is unary when memop is set or no operand is waiting for it, and it is
			// rewritten as 0 u- x. In "-3*2", "*" (5) first reduces 0 u- 3 (6) to -3, giving -6.
			if (word.equals("-") && (memop.length() > 0 || valueStack.size() <= opStack.size())) {
				// 负号：0 u- x，优先级最高
				valueStack.push("0");
				opStack.push("u-");
				return;
			}
			// Reducing equal precedence first makes same-level operators left-associative: 8-3-2
			// is (8-3)-2 = 3.
			while (!opStack.isEmpty() && precedence(opStack.peek()) >= precedence(word))
				calcOne();
			// Lower-casing lets "AND" reach the same branch in operate as "and".
			opStack.push(word.toLowerCase());
		} else if (word.startsWith("\"") || word.startsWith("'")) {
			// The quotes are stripped; a word that is a single quote character gives "".
			pushNumberString(word.length() >= 2 ? word.substring(1, word.length() - 1) : "");
		} else if (word.equals("(")) {
			// The bracket contents are evaluated whole and pushed as one value, so the operator
			// stack never holds a bracket.
			pushNumberString(recreate().calc(row, getExpr(en).expr));
		} else if (word.equalsIgnoreCase("if")) {
			Vector<String> args = getArgs(en, 3, "if(条件,值1,值2)");
			String cond = recreate().calc(row, args.get(0));
			// Only "1" counts as true, and only the chosen branch is evaluated.
			pushNumberString(recreate().calc(row, args.get("1".equals(cond) ? 1 : 2)));
		} else if (word.equalsIgnoreCase("round")) {
			Vector<String> args = getArgs(en, 2, "round(表达式,小数位)");
			String v = recreate().calc(row, args.get(0));
			// The scale is itself evaluated as an expression and then parsed; a non-integer result
			// throws NumberFormatException.
			int scale = Integer.parseInt(recreate().calc(row, args.get(1)).trim());
			pushNumberString(toDecimal(v).setScale(scale, RoundingMode.HALF_UP).toPlainString());
		} else if (word.equalsIgnoreCase("regexpr")) {
			Vector<String> args = getArgs(en, 3, "regexpr(\"正则表达式\",列,是否必填)");
			String pattern = recreate().calc(row, args.get(0));
			String v = recreate().calc(row, args.get(1));
			String notnull = recreate().calc(row, args.get(2));
			// A required flag is "1" or "true" in any case.
			if (v.length() == 0 && ("1".equals(notnull) || "true".equalsIgnoreCase(notnull)))
				throw new Nullexception();
			// An empty value passes when it is not required; otherwise String.matches needs the
			// whole value to match the pattern.
			pushNumberString(v.length() == 0 || v.matches(pattern) ? "1" : "0");
		} else {
			pushNumberString(word);
		}
	}

	/**
	 * 读函数的参数：已读到函数名，接着是(参数,...)
	 */
	Vector<String> getArgs(Enumeration en, int count, String help) throws Exception {
		// After "(", splits at commas and the closing bracket found at depth 0. Inner brackets
		// raise the level, so "round(if(a,b,c),2)" yields the two arguments " if ( a , b , c )"
		// and " 2". A wrong count or running out of words throws with the help text.
		if (!en.hasMoreElements() || !"(".equals(en.nextElement()))
			throw new Exception(help);
		Vector<String> args = new Vector<String>();
		StringBuffer sb = new StringBuffer();
		int level = 0;
		while (true) {
			if (!en.hasMoreElements())
				throw new Exception(help);
			String w = (String) en.nextElement();
			if (level == 0 && (w.equals(",") || w.equals(")"))) {
				args.add(sb.toString());
				sb.setLength(0);
				if (w.equals(")"))
					break;
				continue;
			}
			if (w.equals("("))
				level++;
			else if (w.equals(")"))
				level--;
			sb.append(" ").append(w);
		}
		if (args.size() != count)
			throw new Exception(help);
		return args;
	}

	/**
	 * 读到和已读的"("配对的")"为止，返回括号内的表达式
	 */
	protected ExprWords getExpr(Enumeration en) throws Exception {
		ExprWords ew = new ExprWords();
		StringBuffer sb = new StringBuffer();
		// Starts at 1 because processWord has already consumed the opening bracket. In "(a+(b))"
		// the inner pair is kept and the last bracket ends the scan; running out of words throws.
		int level = 1;
		while (en.hasMoreElements()) {
			String w = (String) en.nextElement();
			if (w.equals("("))
				level++;
			else if (w.equals(")") && --level == 0) {
				ew.expr = sb.toString();
				return ew;
			}
			sb.append(" ").append(w);
		}
		throw new Exception("括号不配对");
	}

	/**
	 * 算完栈中剩下的运算
	 */
	protected void calcStack() throws Exception {
		// An expression that leaves no values gets "" on top.
		while (!opStack.isEmpty())
			calcOne();
		if (valueStack.isEmpty())
			valueStack.push("");
	}

	/**
	 * b is popped first, so a is the left operand: for 8-3, a is 8.
	 */
	void calcOne() throws Exception {
		String op = opStack.pop();
		if (valueStack.size() < 2)
			throw new Exception("表达式错误，运算符" + op + "缺少运算数");
		String b = valueStack.pop();
		String a = valueStack.pop();
		valueStack.push(operate(a, op, b));
	}

	String operate(String a, String op, String b) throws Exception {
		if (op.equals("and"))
			return "1".equals(a) && "1".equals(b) ? "1" : "0";
		if (op.equals("or"))
			return "1".equals(a) || "1".equals(b) ? "1" : "0";
		// The comparison is numeric when both trimmed sides parse ("1.0" = "1" gives "1");
		// otherwise it uses String.compareTo on the untrimmed text.
		if (precedence(op) == 3) {
			int cmp = isNumber(a.trim()) && isNumber(b.trim()) ? new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()))
					: a.compareTo(b);
			boolean r;
			if (op.equals("=") || op.equals("=="))
				r = cmp == 0;
			else if (op.equals("<>") || op.equals("!="))
				r = cmp != 0;
			else if (op.equals(">"))
				r = cmp > 0;
			else if (op.equals(">="))
				r = cmp >= 0;
			else if (op.equals("<"))
				r = cmp < 0;
			else
				r = cmp <= 0;
			return r ? "1" : "0";
		}
		// + joins text when either side is non-blank and not a number, so "a"+1 gives "a1"; blank
		// counts as 0.
		if (op.equals("+") && (isText(a) || isText(b)))
			return a + b;
		BigDecimal x = toDecimal(a), y = toDecimal(b), r;
		if (op.equals("+"))
			r = x.add(y);
		else if (op.equals("-") || op.equals("u-"))
			r = x.subtract(y);
		else if (op.equals("*"))
			r = x.multiply(y);
		else {
			if (y.signum() == 0)
				throw new Exception("除数为0");
			// Keeps 10 places before the zeros are stripped: 1/3 gives "0.3333333333".
			r = x.divide(y, 10, RoundingMode.HALF_UP);
		}
		r = r.stripTrailingZeros();
		// stripTrailingZeros turns 100 into 1E+2 (scale -2), and setScale(0) restores "100".
		if (r.scale() < 0)
			r = r.setScale(0);
		return r.toPlainString();
	}

	boolean isText(String s) {
		return s.trim().length() > 0 && !isNumber(s.trim());
	}

	/**
	 * Null or blank gives 0; any other non-number throws with the offending text.
	 */
	BigDecimal toDecimal(String s) throws Exception {
		s = s == null ? "" : s.trim();
		if (s.length() == 0)
			return BigDecimal.ZERO;
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			throw new Exception("不是数字:" + s);
		}
	}

	/**
	 * 列colname的合计
	 */
	protected String calcDecimalSum(DBTableModel dbmodel, String colname) throws Exception {
		BigDecimal sum = BigDecimal.ZERO;
		// A null model gives "0"; blank cells count as 0 and a text cell throws. 1.50 + 2.50 gives
		// "4".
		for (int i = 0; dbmodel != null && i < dbmodel.getRowCount(); i++)
			sum = sum.add(toDecimal(dbmodel.getItemValue(i, colname)));
		sum = sum.stripTrailingZeros();
		return (sum.scale() < 0 ? sum.setScale(0) : sum).toPlainString();
	}

	protected String calcRowcount(DBTableModel dbmodel) {
		return String.valueOf(dbmodel == null ? 0 : dbmodel.getRowCount());
	}

	/**
	 * 括号中的表达式
	 */
	public static class ExprWords {
		public String expr = "";
	}
}
