/*
 * Evaluates an expression against one row of a table. doCalcExpr walks the words from splitWord
 * and turns column names into row values, sum into a total over all rows, count and rowcount into
 * the row count, and hands every other word to the ExprBase parser. It then reduces the value
 * stack.
 */
package com.callebex.np.rule.define;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.ExprBase;

import java.math.BigDecimal;
import java.util.Enumeration;

/**
 * 按数据表一行计算表达式：表达式中的列名取该行的值(数值列为空时取0)，
 * 另有sum(列或表达式)、count()、rowcount()。调用者可以是DBTableModel、CSteModel(含总单细单模型)、
 * CMdeModel(用总单)或null(只算常数)。条件成立时结果为"1"。
 */
public class ExprCalcer extends ExprBase {
	DBTableModel dbmodel = null;

	public ExprCalcer(Object caller) {
		dbmodel = callerDbmodel(caller);
	}

	/**
	 * 调用者的数据表，CMdeModel取总单
	 */
	static DBTableModel callerDbmodel(Object caller) {
		if (caller instanceof DBTableModel)
			return (DBTableModel) caller;
		else if (caller instanceof CMdeModel)
			return ((CMdeModel) caller).getMasterModel().getDBtableModel();
		else if (caller instanceof CSteModel)
			return ((CSteModel) caller).getDBtableModel();
		return null;
	}

	public void doCalcExpr(int row, String expr) throws Exception {
		Enumeration en = splitWord(expr.trim()).elements();
		while (en.hasMoreElements()) {
			String word = (String) en.nextElement();
			String lword = word.toLowerCase();
			// Operators and numeric literals are never looked up as columns, so a literal like 100
			// stays a number even if a column shares that text.
			DBColumnDisplayInfo colinfo = dbmodel == null || isOperation(word) || isNumber(word) ? null
					: dbmodel.getColumninfo(lword);
			if (colinfo != null) {
				// A row outside the table reads as empty, which a number column then turns into 0.
				String value = row >= 0 && row < dbmodel.getRowCount() ? dbmodel.getItemValue(row, lword) : "";
				if (value == null)
					value = "";
				if (value.length() == 0 && "number".equals(colinfo.getColtype()))
					value = "0";
				pushNumberString(value);
			} else if (lword.equals("sum")) {
				pushNumberString(calcSum(en));
			} else if (lword.equals("count") || lword.equals("rowcount")) {
				// The parenthesised argument is read only to consume it; the pushed value is
				// always the whole table's row count.
				getExpr(skipOpen(en, word + "()"));
				pushNumberString(calcRowcount(dbmodel));
			} else {
				processWord(word, en, row);
			}
			memop = isOperation(word) ? word : "";
		}
		calcStack();
		calcresult = valueStack.pop();
	}

	Enumeration skipOpen(Enumeration en, String help) throws Exception {
		if (!en.hasMoreElements() || !"(".equals(en.nextElement()))
			throw new Exception("函数格式为" + help);
		return en;
	}

	/**
	 * sum(列名)或sum(表达式)：所有行的合计
	 */
	String calcSum(Enumeration en) throws Exception {
		String inner = getExpr(skipOpen(en, "sum(列名)")).expr.trim();
		if (dbmodel == null)
			return "0";
		if (dbmodel.getColumninfo(inner.toLowerCase()) != null)
			return calcDecimalSum(dbmodel, inner.toLowerCase());
		BigDecimal sum = BigDecimal.ZERO;
		// A fresh calcer on the same table evaluates each row with its own stacks, leaving the
		// stacks of the expression in progress untouched.
		ExprBase calcer = recreate();
		for (int i = 0; i < dbmodel.getRowCount(); i++) {
			String v = calcer.calc(i, inner).trim();
			// Rows whose expression gives an empty string are skipped instead of failing
			// BigDecimal parsing.
			if (v.length() > 0)
				sum = sum.add(new BigDecimal(v));
		}
		// stripTrailingZeros can leave a negative scale: 12.50 + 87.50 = 100.00 strips to 1E+2,
		// and setScale(0) turns that back into "100".
		sum = sum.stripTrailingZeros();
		return (sum.scale() < 0 ? sum.setScale(0) : sum).toPlainString();
	}

	protected ExprBase recreate() {
		return new ExprCalcer(dbmodel);
	}
}
