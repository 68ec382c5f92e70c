/*
 * Holds one column's description (database name, type, title and editing flags) and builds on
 * demand the Swing pieces that edit it: a form label, a form editor, a separate table editor,
 * combobox data and a hov lookup class. The editor kind is chosen once, from editcomptype, coltype
 * and the flags, so these must be set before the first getEditComponent or getTableeditcomp call.
 * Hov results flow from invokeHov or confirmHov through fireHov into a HovListener or the form
 * editor. copy and writeData/readData carry the description but not the built components.
 */
package com.callebex.np.gui.control;

import com.callebex.np.communicate.CommandFactory;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.ste.Hovdefine;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.DefaultNPParam;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * 列信息:数据库列名、类型(number,varchar,date,行号)、标题、编辑属性,以及列的编辑控件、下拉数据和hov.
 */
public class DBColumnDisplayInfo implements Cloneable {
	public static final String ROWCHECK_NOTNULL = "非空";

	org.apache.log4j.Category logger = org.apache.log4j.Category.getInstance(DBColumnDisplayInfo.class);

	protected String colname = "";
	protected String coltype = "";
	protected String title = "";
	public boolean primarykey = false;
	protected String editcomptype = "";
	/**
	 * Within this class only carried through writeData and readData.
	 */
	protected int labelwidth;
	protected boolean linebreak = false;
	protected boolean uppercase = false;
	protected boolean readonly = false;
	protected boolean withtime = false;
	protected boolean yearmonth = false;
	protected boolean updateable = true;
	protected boolean dbcolumn = true;
	protected boolean queryable = true;
	/**
	 * Digits after the decimal point, passed to CNumberTextField when a number editor is built.
	 */
	protected int numberscale = 0;
	protected String seqname = "";
	protected boolean focusable = true;
	protected String initvalue = "";
	/**
	 * -1: 未设宽度
	 */
	protected int tablecolumnwidth = -1;
	protected String numberdisplayformat = "";
	protected boolean hide = false;
	protected boolean querymust = false;
	protected boolean hidetitleoncard = false;
	protected boolean placeonform = false;
	protected boolean enable = true;
	protected String subqueryopid = "";
	protected String setquerydefid = "";
	protected boolean deptsearch = false;
	/**
	 * 复制数据时目标已有值则保留
	 */
	public boolean keepExistingValue = false;

	/**
	 * The table editor is a second instance because a Swing component can have only one parent, so
	 * a form and a table cell cannot share one.
	 */
	protected JComponent editorcomp = null;
	protected JComponent tableeditcomp = null;
	/**
	 * 下拉框数据,列key,value
	 */
	protected DBTableModel cbdbmodel = null;

	protected Hovdefine hovdefine = null;
	/**
	 * Built from hovdefine's class name by getHov and kept until setHovdefine or freeMemory clears
	 * it.
	 */
	protected CHovBase hov = null;
	protected HovListener hovlistener = null;
	protected HovcondIF hovcondif = null;
	/**
	 * Only stored by this class.
	 */
	protected boolean comp1firehov = true;

	protected Rowcheck rowcheck = new Rowcheck();

	public DBColumnDisplayInfo(String colname, String coltype, String title) {
		this.colname = colname;
		this.coltype = coltype;
		this.title = title;
	}

	public DBColumnDisplayInfo(String colname, String coltype) {
		// The title defaults to the column name.
		this(colname, coltype, colname);
	}

	public DBColumnDisplayInfo(String colname, String coltype, String title, boolean ispk) {
		this(colname, coltype, title);
		this.primarykey = ispk;
	}

	/**
	 * 行检查:类型(如非空)和出错提示
	 */
	public static class Rowcheck {
		String checktype = "";
		String infomessage = "";

		public String getChecktype() {
			return checktype;
		}

		public void setChecktype(String checktype) {
			this.checktype = checktype;
		}

		public String getInfomessage() {
			return infomessage;
		}

		public void setInfomessage(String infomessage) {
			this.infomessage = infomessage;
		}
	}

	public Rowcheck getRowcheck() {
		return rowcheck;
	}

	public String getColname() {
		return colname;
	}

	public void setColname(String colname) {
		this.colname = colname;
	}

	public String getColtype() {
		return coltype;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isIspk() {
		return primarykey;
	}

	public void setIspk(boolean ispk) {
		this.primarykey = ispk;
	}

	public String getEditcomptype() {
		return editcomptype;
	}

	public void setEditcomptype(String editcomptype) {
		this.editcomptype = editcomptype;
	}

	public boolean isUppercase() {
		return uppercase;
	}

	public void setUppercase(boolean uppercase) {
		this.uppercase = uppercase;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public boolean isWithtime() {
		return withtime;
	}

	public void setWithtime(boolean withtime) {
		this.withtime = withtime;
	}

	public boolean isYearmonth() {
		return yearmonth;
	}

	public void setYearmonth(boolean yearmonth) {
		this.yearmonth = yearmonth;
	}

	public boolean isUpdateable() {
		return updateable;
	}

	public void setUpdateable(boolean updateable) {
		this.updateable = updateable;
	}

	public boolean isDbcolumn() {
		return dbcolumn;
	}

	public void setDbcolumn(boolean dbcolumn) {
		this.dbcolumn = dbcolumn;
	}

	public boolean isQueryable() {
		return queryable;
	}

	public void setQueryable(boolean queryable) {
		this.queryable = queryable;
	}

	public int getNumberscale() {
		return numberscale;
	}

	public void setNumberscale(int numberscale) {
		this.numberscale = numberscale;
	}

	public String getSeqname() {
		return seqname;
	}

	public void setSeqname(String seqname) {
		this.seqname = seqname;
	}

	public boolean isFocusable() {
		return focusable;
	}

	public void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}

	public String getInitvalue() {
		return initvalue;
	}

	public void setInitvalue(String initvalue) {
		this.initvalue = initvalue;
	}

	public int getTablecolumnwidth() {
		return tablecolumnwidth;
	}

	public void setTablecolumnwidth(int tablecolumnwidth) {
		this.tablecolumnwidth = tablecolumnwidth;
	}

	public String getNumberDisplayformat() {
		return numberdisplayformat;
	}

	public void setNumberDisplayformat(String numberdisplayformat) {
		this.numberdisplayformat = numberdisplayformat;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}

	public boolean isQuerymust() {
		return querymust;
	}

	public void setQuerymust(boolean querymust) {
		this.querymust = querymust;
	}

	public boolean isHidetitleoncard() {
		return hidetitleoncard;
	}

	public void setHidetitleoncard(boolean hidetitleoncard) {
		this.hidetitleoncard = hidetitleoncard;
	}

	public void setPlaceonform(boolean placeonform) {
		this.placeonform = placeonform;
	}

	/**
	 * 控件是否可用,创建控件时生效
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
		// Only the form editor is updated; an existing table editor keeps its old state until
		// rebuilt.
		if (editorcomp != null)
			editorcomp.setEnabled(enable);
	}

	public String getSubqueryopid() {
		return subqueryopid;
	}

	public void setSubqueryopid(String subqueryopid) {
		this.subqueryopid = subqueryopid;
	}

	/**
	 * 查询条件用集合选择定义(SET_id)
	 */
	public String getSetquerydefid() {
		return setquerydefid;
	}

	public void setSetquerydefid(String setquerydefid) {
		this.setquerydefid = setquerydefid;
	}

	/**
	 * 查询条件用部门树选择(T)
	 */
	public boolean isDeptsearch() {
		return deptsearch;
	}

	public void setDeptsearch(boolean deptsearch) {
		this.deptsearch = deptsearch;
	}

	// ---------------- 下拉框 ----------------

	public DBTableModel getCbdbmodel() {
		if (cbdbmodel == null) {
			// Built on first use with the key at column 0 and the label at column 1, the positions
			// addComboxBoxItem writes to.
			Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
			cols.add(new DBColumnDisplayInfo("key", "varchar", "key"));
			cols.add(new DBColumnDisplayInfo("value", "varchar", "value"));
			cbdbmodel = new DBTableModel(cols);
		}
		return cbdbmodel;
	}

	public void setCbdbmodel(DBTableModel cbdbmodel) {
		this.cbdbmodel = cbdbmodel;
	}

	public void addComboxBoxItem(String key, String label) {
		DBTableModel dm = getCbdbmodel();
		int row = dm.getRowCount();
		// The new row's index is the row count read before appendRow, e.g. 3 items means the new
		// one lands at row 3.
		dm.appendRow();
		dm.setItemValue(row, 0, key);
		dm.setItemValue(row, 1, label);
	}

	/**
	 * 下拉框key对应的显示文字,找不到时返回key
	 */
	public String getComboboxValue(String key) {
		DBTableModel dm = getCbdbmodel();
		// A linear scan over the items; with duplicate keys the first matching row's label wins.
		for (int i = 0; i < dm.getRowCount(); i++) {
			if (dm.getItemValue(i, 0).equals(key)) {
				return dm.getItemValue(i, 1);
			}
		}
		return key;
	}

	/**
	 * 下拉数据取自系统选项字典
	 */
	public void setSystemddl(String ddlname) {
		DBTableModel ddl = SysddlManager.getInstance().getSysddl(ddlname);
		// An unknown dictionary returns before clearing, so the items already present stay.
		if (ddl == null)
			return;
		getCbdbmodel().clearAll();
		for (int i = 0; i < ddl.getRowCount(); i++) {
			addComboxBoxItem(ddl.getItemValue(i, 0), ddl.getItemValue(i, 1));
		}
	}

	/**
	 * 下拉数据取自sql的keycol,valuecol两列
	 */
	public void setSqlDdl(String sql, String keycol, String valuecol) {
		try {
			// The query runs before the old items are cleared, so a failing query leaves them in
			// place.
			DBTableModel dm = new RemotesqlHelper().doSelect(sql, 0, Integer.MAX_VALUE - 1);
			getCbdbmodel().clearAll();
			for (int i = 0; i < dm.getRowCount(); i++) {
				addComboxBoxItem(dm.getItemValue(i, keycol), dm.getItemValue(i, valuecol));
			}
		} catch (Exception e) {
			// The error is logged, not thrown, so the caller cannot tell a failed load from an
			// empty one.
			logger.error("setSqlDdl " + sql, e);
		}
	}

	/**
	 * 弹出下拉框选择
	 */
	public void selectComboboxData() {
		JComponent c = getEditComponent();
		if (c instanceof JComboBox) {
			// Focus is requested before the popup, so it opens on the editor that is about to take
			// input.
			c.requestFocus();
			((JComboBox) c).showPopup();
		}
	}

	/**
	 * 查询条件用的下拉框,第一项为空(不限)
	 */
	public JComponent createQueryinComp() {
		// A new combo box is built on every call, not cached like the edit components; it gets a
		// structural copy of the items with one appended blank row, bound to the item model
		// through bindMemds.
		DBTableModel dm = getCbdbmodel().copyStruct();
		dm.appendRow();
		dm.bindMemds(getCbdbmodel());
		CComboBox cb = new CComboBox(new CComboBoxModel(dm, "key", "value"));
		// The column name is set as the component name, as for the other editors, so the field can
		// be found by name.
		cb.setName(colname);
		return cb;
	}

	// ---------------- 编辑控件 ----------------

	protected CLabel label = null;

	/**
	 * 表单上的标题标签
	 */
	public CLabel getLabel() {
		if (label == null) {
			label = new CLabel(title);
			// The label is named "label_" plus the column name.
			label.setName("label_" + colname);
		}
		return label;
	}

	public JComponent getEditComponent() {
		if (editorcomp == null) {
			editorcomp = createEditComponent();
		}
		return editorcomp;
	}

	/**
	 * 表格编辑用控件,和表单控件分开
	 */
	public JComponent getTableeditcomp() {
		if (tableeditcomp == null) {
			tableeditcomp = createEditComponent();
		}
		return tableeditcomp;
	}

	protected JComponent createEditComponent() {
		JComponent c;
		// Precedence: editcomptype "combobox", then "checkbox", then coltype "number" or "date"
		// (any case), then the yearmonth and uppercase flags; e.g. a number column with
		// editcomptype "combobox" gets a combo box.
		if (editcomptype.equals("combobox")) {
			c = new CComboBox(new CComboBoxModel(getCbdbmodel(), "key", "value"));
		} else if (editcomptype.equals("checkbox")) {
			c = new CCheckBox();
		} else if (coltype.equalsIgnoreCase("number")) {
			c = new CNumberTextField(numberscale);
		} else if (coltype.equalsIgnoreCase("date")) {
			// withtime picks the date-and-time field over the date-only one.
			c = withtime ? new CDatetimeTextField() : new CDateTextField();
		} else if (yearmonth) {
			c = new CYMTextField();
		} else if (uppercase) {
			c = new CUpperTextField();
		} else {
			c = new CPlainTextField();
		}
		// Focusable and enabled are read at creation; later setFocusable calls change only the
		// field, not a built editor.
		c.setName(colname);
		c.setFocusable(focusable);
		c.setEnabled(enable);
		return c;
	}

	/**
	 * 设置编辑控件的值
	 */
	public void setValue(String value) {
		// Only the form editor is written, and it is created if it does not exist yet.
		JComponent c = getEditComponent();
		if (c instanceof CComboBox) {
			((CComboBox) c).setValue(value);
		} else if (c instanceof CCheckBox) {
			((CCheckBox) c).setValue("1".equals(value));
		} else if (c instanceof JFormattedTextField) {
			((JFormattedTextField) c).setValue(value);
		} else if (c instanceof JTextComponent) {
			((JTextComponent) c).setText(value);
		}
	}

	/**
	 * 显示用的值:数字按显示格式,无时间的日期只取日期部分
	 */
	public String getFormatvalue(String value) {
		// Null and empty are returned unchanged for every type.
		if (value == null || value.length() == 0)
			return value;
		if (coltype.equalsIgnoreCase("number")) {
			if (numberdisplayformat != null && numberdisplayformat.length() > 0) {
				try {
					// Grouping commas are stripped before conversion, so "1,234.5" with format
					// "#,##0.00" shows as 1,234.50; any failure shows the raw value, and an empty
					// format leaves numbers untouched.
					return new DecimalFormat(numberdisplayformat).format(DecimalHelper.toDec(value.replaceAll(",", "")));
				} catch (Exception e) {
					return value;
				}
			}
		} else if (coltype.equalsIgnoreCase("date")) {
			// A date without time keeps only its first 10 characters, e.g. "yyyy-MM-dd HH:mm:ss"
			// becomes "yyyy-MM-dd".
			if (!withtime && value.length() > 10)
				return value.substring(0, 10);
		}
		return value;
	}

	/**
	 * 弹出日期选择,选中后写入编辑控件
	 */
	public void showDatedialog() {
		CCalendar cal = new CCalendar(null, title);
		cal.setVisible(true);
		// A null timestamp leaves the editor as it was.
		Timestamp ts = cal.getTimestamp();
		if (ts == null)
			return;
		String v = ts.toString();
		// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.fffffffff", so 19 characters keep the
		// seconds and 10 keep the date.
		setValue(withtime ? v.substring(0, 19) : v.substring(0, 10));
	}

	// ---------------- hov ----------------

	public Hovdefine getHovdefine() {
		return hovdefine;
	}

	public void setHovdefine(Hovdefine hovdefine) {
		this.hovdefine = hovdefine;
		// The cached hov is dropped so the next getHov builds the new class.
		hov = null;
	}

	public boolean isUsehov() {
		return hovdefine != null;
	}

	public void setHovlistener(HovListener hovlistener) {
		this.hovlistener = hovlistener;
	}

	public void setHovcondif(HovcondIF hovcondif) {
		this.hovcondif = hovcondif;
	}

	/**
	 * 编辑控件输入时是否触发hov
	 */
	public void setComp1firehov(boolean comp1firehov) {
		this.comp1firehov = comp1firehov;
	}

	/**
	 * 按Hovdefine的类名创建hov,没有hov时返回null
	 */
	public CHovBase getHov() {
		if (hov == null && hovdefine != null) {
			try {
				// The class is loaded through DefaultNPParam.classloader and needs an accessible
				// no-argument constructor.
				hov = (CHovBase) Class.forName(hovdefine.getHovclassname(), true, DefaultNPParam.classloader)
						.newInstance();
			} catch (Exception e) {
				// On failure hov stays null, so the next call tries again and callers must handle
				// null.
				logger.error("创建hov失败" + hovdefine.getHovclassname(), e);
			}
		}
		return hov;
	}

	String getOtherwheres() {
		if (hovcondif == null)
			return "";
		// The other-wheres come from hovcondif for this column; null becomes "".
		String w = hovcondif.getHovOtherWheres(colname);
		return w == null ? "" : w;
	}

	public void showHovDialog() {
		invokeHov("", "", getOtherwheres());
	}

	/**
	 * 以输入text查询hov,选中结果后通知hovlistener,或按hov列对应填入编辑控件
	 */
	public void invokeHov(String text, String strinput, String otherwheres) {
		CHovBase h = getHov();
		if (h == null)
			return;
		String w = otherwheres == null ? "" : otherwheres;
		// The owner is looked up from the form editor; the lookup window is tied to a Dialog or
		// Frame ancestor, and any other window, or none, gives a null Frame owner.
		Window owner = SwingUtilities.getWindowAncestor(getEditComponent());
		DBTableModel result;
		if (owner instanceof Dialog) {
			result = h.showDialog((Dialog) owner, h.getDesc(), colname, text, w);
		} else {
			result = h.showDialog(owner instanceof Frame ? (Frame) owner : null, h.getDesc(), colname, text, w);
		}
		if (result != null) {
			fireHov(result);
		}
	}

	/**
	 * hov窗口显示时确认当前选择
	 */
	public boolean confirmHov() {
		// Acts only while a hov built here is visible and has a result; true means the result was
		// applied.
		if (hov == null || !hov.isVisible())
			return false;
		DBTableModel result = hov.getResult();
		if (result == null)
			return false;
		fireHov(result);
		return true;
	}

	void fireHov(DBTableModel result) {
		// A listener, when set, takes the whole result and nothing is written to the editor.
		if (hovlistener != null) {
			hovlistener.on_hov(this, result);
		} else if (hovdefine != null && result.getRowCount() > 0) {
			// Otherwise the hov column mapped to this column gives the value from the first result
			// row; an empty result or an unknown column changes nothing.
			String hovcol = hovdefine.getHovcolname(colname);
			if (hovcol != null && result.getColumnindex(hovcol) >= 0) {
				setValue(result.getItemValue(0, hovcol));
			}
		}
	}

	// ---------------- 复制,释放,读写 ----------------

	public DBColumnDisplayInfo copy() {
		try {
			// Cloneable is implemented, so the exception caught below cannot occur here; the clone
			// is shallow, sharing cbdbmodel, hovdefine and hovcondif with the original.
			DBColumnDisplayInfo c = (DBColumnDisplayInfo) super.clone();
			// Components and the hov are cleared so the copy builds its own and does not take them
			// from another parent.
			c.editorcomp = null;
			c.tableeditcomp = null;
			c.label = null;
			c.hov = null;
			c.hovlistener = null;
			// Rowcheck is copied field by field so that changing the copy's check does not change
			// the original's.
			c.rowcheck = new Rowcheck();
			c.rowcheck.checktype = rowcheck.checktype;
			c.rowcheck.infomessage = rowcheck.infomessage;
			return c;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	public void freeMemory() {
		editorcomp = null;
		tableeditcomp = null;
		label = null;
		hov = null;
		hovlistener = null;
		hovcondif = null;
		// After this, getCbdbmodel builds a new empty item model and getHov rebuilds the hov from
		// hovdefine.
		cbdbmodel = null;
	}

	/**
	 * readData reads in exactly this order: seven strings, three shorts, then ten flags as short 1
	 * or 0; yearmonth, enable, the query options, the row check, the combobox items and the hov
	 * settings are not written.
	 */
	public void writeData(OutputStream out) throws Exception {
		CommandFactory.writeString(colname, out);
		CommandFactory.writeString(coltype, out);
		CommandFactory.writeString(title, out);
		CommandFactory.writeString(editcomptype, out);
		CommandFactory.writeString(seqname, out);
		CommandFactory.writeString(initvalue, out);
		CommandFactory.writeString(numberdisplayformat, out);
		CommandFactory.writeShort(labelwidth, out);
		CommandFactory.writeShort(numberscale, out);
		CommandFactory.writeShort(tablecolumnwidth, out);
		boolean[] flags = { primarykey, linebreak, uppercase, readonly, withtime, updateable, dbcolumn, queryable,
				focusable, hide };
		for (boolean f : flags) {
			CommandFactory.writeShort(f ? 1 : 0, out);
		}
	}

	public void readData(InputStream in) throws Exception {
		colname = CommandFactory.readString(in);
		coltype = CommandFactory.readString(in);
		title = CommandFactory.readString(in);
		editcomptype = CommandFactory.readString(in);
		seqname = CommandFactory.readString(in);
		initvalue = CommandFactory.readString(in);
		numberdisplayformat = CommandFactory.readString(in);
		labelwidth = CommandFactory.readShort(in);
		numberscale = CommandFactory.readShort(in);
		tablecolumnwidth = CommandFactory.readShort(in);
		// Any stored value other than 1 reads as false.
		primarykey = CommandFactory.readShort(in) == 1;
		linebreak = CommandFactory.readShort(in) == 1;
		uppercase = CommandFactory.readShort(in) == 1;
		readonly = CommandFactory.readShort(in) == 1;
		withtime = CommandFactory.readShort(in) == 1;
		updateable = CommandFactory.readShort(in) == 1;
		dbcolumn = CommandFactory.readShort(in) == 1;
		queryable = CommandFactory.readShort(in) == 1;
		focusable = CommandFactory.readShort(in) == 1;
		hide = CommandFactory.readShort(in) == 1;
	}
}
