/*
 * Models one editable query condition and renders it as SQL. The constructor copies the column
 * info twice so the value and upper-bound components are independent of each other and of any
 * form. The operator box shows the second component only for 范围, and typing in the first component
 * ticks the use checkbox. getWheres reads the checkbox, the operator and both values, then hands
 * off to date, list, like or comparison building, where literal and quote turn values into SQL
 * literals.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.CComboBox;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.npclient.classx.Classquerycondlineinfo;

import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * One line of a query condition: a column, an operator and one or two values, with a "use"
 * checkbox. getWheres() builds the SQL condition of the line. The line works on its own copy of
 * the column info, so the edit components of a form are not taken over.
 */
public class Querycondline {
	/**
	 * Labels shown in the operator box; setOpvalue maps the English in, between and like onto the
	 * in, range and like labels.
	 */
	public static final String OP_EQ = "=";
	public static final String OP_IN = "列举in";
	public static final String OP_RANGE = "范围";
	public static final String OP_MATCH = "匹配";
	public static final String OP_LIKE = "模糊";

	protected Querycond querycond;
	protected DBColumnDisplayInfo dbcolumndisplayinfo;
	protected DBColumnDisplayInfo dbcolumndisplayinfo1;
	/**
	 * "m" for master, "d" for detail; Querycond splits its where text by this flag.
	 */
	public String mdflag = "m";
	protected JComponent valuecomp, valuecomp1;
	protected JCheckBox cbUse = new JCheckBox();
	protected JComboBox combop;
	protected boolean show = true;
	protected boolean querymust = false;
	protected String subquerycallopid = "";
	protected String comefrom = "";
	/**
	 * When set, getWheres uses the value as a ready select inside "in (...)" and ignores the
	 * operator.
	 */
	protected boolean classcondline = false;
	protected Classquerycondlineinfo classqlinfo = null;

	public Querycondline(Querycond querycond, DBColumnDisplayInfo colinfo) {
		this(querycond, colinfo, "m");
	}

	public Querycondline(Querycond querycond, DBColumnDisplayInfo colinfo, String mdflag) {
		this.querycond = querycond;
		// A null or empty flag falls back to master.
		this.mdflag = mdflag == null || mdflag.length() == 0 ? "m" : mdflag;
		this.dbcolumndisplayinfo = colinfo.copy();
		this.dbcolumndisplayinfo1 = colinfo.copy();
		// a list column gets the query list, whose first item (empty) means no condition
		boolean list = "combobox".equals(colinfo.getEditcomptype());
		valuecomp = list ? dbcolumndisplayinfo.createQueryinComp() : dbcolumndisplayinfo.getEditComponent();
		valuecomp1 = list ? dbcolumndisplayinfo1.createQueryinComp() : dbcolumndisplayinfo1.getEditComponent();
		this.querymust = colinfo.isQuerymust();
		this.subquerycallopid = colinfo.getSubqueryopid() == null ? "" : colinfo.getSubqueryopid();
		cbUse.setText(colinfo.getTitle());
		// A list column always gets the numeric operator set, so match and like are never offered
		// for it, whatever its column type.
		combop = new JComboBox(getOperators(list ? "number" : colinfo.getColtype()));
		combop.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Runs on every operator change, so the upper-bound component is visible exactly
				// while 范围 is selected.
				getCondEditcomp1().setVisible(isRangeop());
			}
		});
		// Both copies get the same hov condition source, so the hovs of the value and of the upper
		// bound see the same conditions. Nothing is attached when there is no Querycond or no
		// form.
		if (querycond != null && querycond.getHovcondIF(this.mdflag) != null) {
			dbcolumndisplayinfo.setHovcondif(querycond.getHovcondIF(this.mdflag));
			dbcolumndisplayinfo1.setHovcondif(querycond.getHovcondIF(this.mdflag));
		}
		// Giving a value ticks the use checkbox; clearing it unticks it.
		JComponent comp = getCondEditcomp();
		// Only the first value is watched; a value typed only into the upper bound leaves the
		// checkbox as it is.
		if (comp instanceof JComboBox) {
			((JComboBox) comp).addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					cbUse.setSelected(getValue().length() > 0);
				}
			});
		} else if (comp instanceof JTextComponent) {
			((JTextComponent) comp).getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					cbUse.setSelected(getValue().length() > 0);
				}
				public void removeUpdate(DocumentEvent e) {
					cbUse.setSelected(getValue().length() > 0);
				}
				// Attribute changes do not change the text, so they are ignored.
				public void changedUpdate(DocumentEvent e) {
				}
			});
		}
		// Sets the initial visibility from the default operator; for example, date columns default
		// to 范围, so both components start visible.
		getCondEditcomp1().setVisible(isRangeop());
	}

	/**
	 * Operators offered by column type; the first one is the default.
	 */
	static String[] getOperators(String coltype) {
		// The first element is the default: OP_MATCH for varchar, OP_RANGE for date. Number and
		// every other type start with OP_EQ.
		if ("varchar".equalsIgnoreCase(coltype))
			return new String[] { OP_MATCH, OP_LIKE, OP_EQ, OP_IN, ">", ">=", "<", "<=", "<>", OP_RANGE };
		if ("date".equalsIgnoreCase(coltype))
			return new String[] { OP_RANGE, OP_EQ };
		return new String[] { OP_EQ, OP_IN, ">", ">=", "<", "<=", "<>", OP_RANGE };
	}

	boolean isRangeop() {
		return OP_RANGE.equals(getOpvalue());
	}

	public String getColname() {
		return dbcolumndisplayinfo.getColname();
	}

	public String getTitle() {
		return dbcolumndisplayinfo.getTitle();
	}

	public String getMdflag() {
		return mdflag;
	}

	public DBColumnDisplayInfo getDbcolumndisplayinfo() {
		return dbcolumndisplayinfo;
	}

	/**
	 * Column info of the second value (its own copy, with its own edit component).
	 */
	public DBColumnDisplayInfo getDbcolumndisplayinfo1() {
		return dbcolumndisplayinfo1;
	}

	/**
	 * Edit component of the value.
	 */
	public JComponent getCondEditcomp() {
		return valuecomp;
	}

	/**
	 * Edit component of the second value (upper bound of 范围).
	 */
	public JComponent getCondEditcomp1() {
		return valuecomp1;
	}

	public JComboBox getCombop() {
		return combop;
	}

	public JCheckBox getCbUse() {
		return cbUse;
	}

	public String getOpvalue() {
		Object o = combop.getSelectedItem();
		// With no selection this gives "", which matches no operator constant.
		return o == null ? "" : o.toString();
	}

	/**
	 * Accepts the operators of the list; others (e.g. "in", "between", "like" from the web UI)
	 * are mapped to them.
	 */
	public void setOpvalue(String opvalue) {
		if (opvalue == null)
			return;
		String op = opvalue.trim();
		if (op.equalsIgnoreCase("in"))
			op = OP_IN;
		else if (op.equalsIgnoreCase("between"))
			op = OP_RANGE;
		else if (op.equalsIgnoreCase("like"))
			op = OP_LIKE;
		// If op is not in the list, a non-editable JComboBox keeps its current selection.
		combop.setSelectedItem(op);
	}

	public String getValue() {
		return readValue(getCondEditcomp());
	}

	public void setValue(String value) {
		writeValue(getCondEditcomp(), value);
	}

	public String getValue1() {
		return readValue(getCondEditcomp1());
	}

	public void setValue1(String value1) {
		writeValue(getCondEditcomp1(), value1);
	}

	/**
	 * Unknown component types and null values read as "". The result is trimmed, so a value of
	 * spaces only counts as empty and unticks the use box.
	 */
	static String readValue(JComponent comp) {
		String v = null;
		if (comp instanceof CComboBox)
			v = ((CComboBox) comp).getValue();
		else if (comp instanceof JCheckBox)
			v = ((JCheckBox) comp).isSelected() ? "1" : "0";
		else if (comp instanceof JTextComponent)
			v = ((JTextComponent) comp).getText();
		return v == null ? "" : v.trim();
	}

	static void writeValue(JComponent comp, String value) {
		if (value == null)
			value = "";
		if (comp instanceof CComboBox)
			((CComboBox) comp).setValue(value);
		else if (comp instanceof JCheckBox)
			((JCheckBox) comp).setSelected("1".equals(value));
		else if (comp instanceof JFormattedTextField)
			((JFormattedTextField) comp).setValue(value);
		else if (comp instanceof JTextComponent)
			((JTextComponent) comp).setText(value);
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public boolean isQuerymust() {
		return querymust;
	}

	public void setQuerymust(boolean querymust) {
		this.querymust = querymust;
	}

	public String getSubquerycallopid() {
		return subquerycallopid;
	}

	public void setSubquerycallopid(String subquerycallopid) {
		this.subquerycallopid = subquerycallopid == null ? "" : subquerycallopid;
	}

	/**
	 * "prod" for the lines of the product's default condition.
	 */
	public String getComefrom() {
		return comefrom;
	}

	public void setComefrom(String comefrom) {
		this.comefrom = comefrom;
	}

	public boolean isClasscondline() {
		return classcondline;
	}

	public void setClasscondline(boolean classcondline) {
		this.classcondline = classcondline;
	}

	public Classquerycondlineinfo getClassqlinfo() {
		return classqlinfo;
	}

	public void setClassqlinfo(Classquerycondlineinfo classqlinfo) {
		this.classqlinfo = classqlinfo;
	}

	/**
	 * Puts the line on a form-layout panel: the use checkbox (titled), unless simple the
	 * operator; then the value, the second value (shown for 范围) and a line break.
	 */
	public void placeComponent(Container panel, CFormlayout layout, boolean simple) {
		panel.add(cbUse);
		if (!simple) {
			panel.add(combop);
		}
		// Widens both value components to at least 120 while keeping their preferred height.
		for (JComponent c : new JComponent[] { getCondEditcomp(), getCondEditcomp1() }) {
			java.awt.Dimension d = c.getPreferredSize();
			c.setPreferredSize(new java.awt.Dimension(Math.max(d.width, 120), d.height));
		}
		panel.add(getCondEditcomp());
		// The second value is always added, even while hidden; the break constraint ends the form
		// line after it.
		panel.add(getCondEditcomp1(), new CFormlineBreak());
	}

	/**
	 * SQL condition of the line, "" when the line is not used or has no value. Values are put
	 * into the SQL as literals: text is quoted with single quotes doubled, numbers are checked.
	 */
	public String getWheres() {
		if (!cbUse.isSelected())
			return "";
		String value = getValue();
		String value1 = getValue1();
		String op = getOpvalue();
		String col = getColname();
		// The classcondline case is handled before the empty-value test, so a class line never
		// reaches the operator handling below.
		if (classcondline) {
			// the value is the select of the class hov
			return value.length() == 0 ? "" : col + " in (" + value + ")";
		}
		// An empty first value gives no condition, except with 范围 when an upper bound is given,
		// which gives "col <= v1".
		if (value.length() == 0 && !(OP_RANGE.equals(op) && value1.length() > 0))
			return "";
		String coltype = dbcolumndisplayinfo.getColtype();
		// Date columns are tested first, so for them the operator only decides between equality
		// and range in buildDatewheres.
		if ("date".equalsIgnoreCase(coltype))
			return buildDatewheres(col, op, value, value1);
		if (OP_IN.equals(op))
			return buildInwheres(col, value);
		// For example, value ab gives "col like 'ab%'" with 匹配 and "col like '%ab%'" with 模糊.
		if (OP_MATCH.equals(op))
			return col + " like " + quote(value + "%");
		if (OP_LIKE.equals(op))
			return col + " like " + quote("%" + value + "%");
		// For a number column qty, 范围 from 5 to 10 gives "(qty >= 5 and qty <= 10)"; with only 10
		// given it gives "(qty <= 10)".
		if (OP_RANGE.equals(op)) {
			StringBuffer sb = new StringBuffer();
			if (value.length() > 0)
				sb.append(col).append(" >= ").append(literal(value));
			if (value1.length() > 0) {
				if (sb.length() > 0)
					sb.append(" and ");
				sb.append(col).append(" <= ").append(literal(value1));
			}
			return "(" + sb + ")";
		}
		// Every other operator goes here; for example ">" with 5 on a number column gives "col >
		// 5".
		return col + " " + op + " " + literal(value);
	}

	/**
	 * "a,b,c" gives col in (a,b,c); groups split by ':' (lists over 999 items) are or-ed; a value
	 * that is a select is used as subquery.
	 */
	String buildInwheres(String col, String value) {
		// The prefix test ignores case.
		if (value.toLowerCase().startsWith("select"))
			return col + " in (" + value + ")";
		StringBuffer sb = new StringBuffer();
		// For a number column, "1,2:3" gives "(col in (1,2) or col in (3))". Empty items and
		// groups with no items are skipped, and input with no items at all gives "".
		String[] groups = value.split(":");
		for (int g = 0; g < groups.length; g++) {
			StringBuffer items = new StringBuffer();
			String[] vs = groups[g].split(",");
			for (int i = 0; i < vs.length; i++) {
				String v = vs[i].trim();
				if (v.length() == 0)
					continue;
				if (items.length() > 0)
					items.append(",");
				// values picked by a hov come already quoted
				items.append(v.length() > 1 && v.startsWith("'") && v.endsWith("'") ? quote(v.substring(1, v.length() - 1)) : literal(v));
			}
			if (items.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append(" or ");
			sb.append(col).append(" in (").append(items).append(")");
		}
		return sb.length() == 0 ? "" : "(" + sb + ")";
	}

	/**
	 * Dates without time cover whole days: = v gives v <= col < v+1 day, 范围 v..v1 gives
	 * v <= col < v1+1 day.
	 */
	String buildDatewheres(String col, String op, String value, String value1) {
		// Equality becomes a one-day range, with the value as both lower and upper bound.
		if (OP_EQ.equals(op))
			value1 = value;
		StringBuffer sb = new StringBuffer();
		if (value.length() > 0)
			sb.append(col).append(" >= ").append(todate(value, false));
		if (value1.length() > 0) {
			if (sb.length() > 0)
				sb.append(" and ");
			// A value longer than 10 characters carries a time and is an inclusive upper bound. A
			// plain day is exclusive against the next day, so "= d" gives "(col >= d and col <
			// d+1)" in to_date form.
			sb.append(col).append(value1.length() > 10 ? " <= " : " < ").append(todate(value1, true));
		}
		return "(" + sb + ")";
	}

	static String todate(String v, boolean nextday) {
		// Any value over 10 characters is taken to hold a time and is used without parsing.
		if (v.length() > 10)
			return "to_date(" + quote(v) + ",'yyyy-mm-dd hh24:mi:ss')";
		if (nextday) {
			try {
				// Non-lenient parsing makes impossible days throw, so they stay as typed.
				// Calendar.add rolls over month and year ends when moving to the next day.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				df.setLenient(false);
				Calendar c = Calendar.getInstance();
				c.setTime(df.parse(v));
				c.add(Calendar.DATE, 1);
				v = df.format(c.getTime());
			} catch (Exception e) {
				// not a date: left as typed, the database reports it
			}
		}
		return "to_date(" + quote(v) + ",'yyyy-mm-dd')";
	}

	String literal(String v) {
		// For number columns the value is normalized, for example "007" gives 7 and "1e3" gives
		// 1000. Text that is not a number is quoted instead.
		if ("number".equalsIgnoreCase(dbcolumndisplayinfo.getColtype())) {
			try {
				return new BigDecimal(v).toPlainString();
			} catch (NumberFormatException e) {
				return quote(v);
			}
		}
		return quote(v);
	}

	static String quote(String v) {
		// Doubles each single quote, so it's becomes 'it''s'.
		return "'" + v.replace("'", "''") + "'";
	}

	/**
	 * Builds a fresh line from this line's column info, so the clone gets new components. The
	 * operator is set before the values so the visibility of the upper bound follows it. The
	 * checkbox is set last because setValue can tick it through the document listener.
	 */
	public Querycondline clone() {
		Querycondline ql = new Querycondline(querycond, dbcolumndisplayinfo, mdflag);
		ql.setOpvalue(getOpvalue());
		ql.setValue(getValue());
		ql.setValue1(getValue1());
		ql.cbUse.setSelected(cbUse.isSelected());
		ql.show = show;
		ql.querymust = querymust;
		ql.subquerycallopid = subquerycallopid;
		ql.comefrom = comefrom;
		ql.classcondline = classcondline;
		ql.classqlinfo = classqlinfo;
		return ql;
	}
}
