/*
 * Lets the user pick one set from a master table described by a definition row, then builds a SQL
 * query that reads that set's detail values. The constructor runs the whole flow. loadSelectDef
 * fetches the NP_SETSELECT_DEF row for the id through RemotesqlHelper into the name fields.
 * createQueryHov builds a lookup over the master table, and if it returns a model, ok is set and
 * the chosen key is stored. getResult then joins the detail table and column names with that key,
 * so its text is only meaningful when isOk is true.
 */
package com.callebex.np.gui.control;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.np.util.DefaultNPParam;

import java.awt.Dialog;
import java.io.File;
import java.math.BigDecimal;
import java.util.Vector;

import javax.swing.table.TableModel;

import org.apache.log4j.Category;

/**
* 集合选择组件
*/
public class CSetSelect {
	private static final Category logger =
		Category.getInstance(CSetSelect.class);
	/**
	 * Definition id; loadSelectDef parses it as a decimal number.
	 */
	private String seqId = "";
	private String defDesc;
	/**
	 * Master table and its name column, used to build the lookup query and its columns.
	 */
	private String docTableName;
	private String docColName;
	/**
	 * Detail table and column, used only by getResult.
	 */
	private String dtlTableName;
	private String dtlColName;
	/**
	 * Key column in the master table whose value is returned, and the detail column that getResult
	 * compares against it.
	 */
	private String docRfColName;
	private String dtlRfColName;
	private boolean ok = false;
	private Dialog owner;
	/**
	 * Key of the chosen set, taken from docRfColName of the returned model.
	 */
	private String selectedValue;

	public CSetSelect(Dialog owner, String setselectdefId) {
		this.owner = owner;
		this.seqId = setselectdefId;
		showSelectDialog();
	}

	private void showSelectDialog() {
		loadSelectDef();
		CHovBase hov = createQueryHov();
		// If the model is null, ok stays false and selectedValue stays null.
		DBTableModel model = hov.showDialog(owner, defDesc, "", "", "");
		if (model != null) {
			ok = true;
			// Only row 0 is read, so exactly one set is chosen.
			selectedValue = model.getItemValue(0, docRfColName);
		}
	}

	private CHovBase createQueryHov() {

		CHovBase hov = new CHovBase() {

			// Lets the user filter by set id as a number and by set name as text.
			public Querycond getQuerycond() {
				Querycond querycond = new Querycond();
				DBColumnDisplayInfo info =
					new DBColumnDisplayInfo(docRfColName, "number", "集合ID");
				querycond.add(new Querycondline(querycond, info));
				info = new DBColumnDisplayInfo(docColName, "varchar", "集合名称");
				querycond.add(new Querycondline(querycond, info));
				return querycond;
			}

			public String getDesc() {
				return defDesc;
			}

			// Example: with docRfColName "setid", docColName "setname" and docTableName "t_set",
			// this gives "select setid,setname from t_set".
			public String getDefaultsql() {
				String sql =
					"select "
						+ docRfColName
						+ ","
						+ docColName
						+ " from "
						+ docTableName;
				return sql;
			}

			// The column order matches the select list in getDefaultsql: id first, then name.
			protected TableModel createTablemodel() {
				Vector cols = new Vector();
				TableModel model = null;
				cols.add(new DBColumnDisplayInfo(docRfColName, "number", "集合ID"));
				cols.add(new DBColumnDisplayInfo(docColName, "varchar", "集合名称"));
				model = new DBTableModel(cols);
				return model;
			}
			public String[] getColumns() {
				return new String[] { docRfColName };
			}
			protected boolean autoSelect() {
				return true;
			}
			protected boolean autoReturn() {
				return false;
			}
		};
		return hov;
	}

	private void loadSelectDef() {
		RemotesqlHelper helper = new RemotesqlHelper();
		try {
			// BigDecimal trims and checks the id, so " 1 " gives "where seqid= 1", while a
			// non-numeric id throws and lands in the catch below.
			String sql =
				"   select * from NP_SETSELECT_DEF where seqid= "
					+ new BigDecimal(this.seqId.trim()).toString();
			logger.debug(" 查询集合查询定义sql :" + sql);
			DBTableModel model = helper.doSelect(sql, 0, 1);
			if (model.getRowCount() > 0) {
				defDesc = model.getItemValue(0, "defdesc");
				docTableName = model.getItemValue(0, "doctablename");
				this.docColName = model.getItemValue(0, "doccolname");
				dtlTableName = model.getItemValue(0, "dtltablename");
				dtlColName = model.getItemValue(0, "dtlcolname");
				docRfColName = model.getItemValue(0, "docRfcolname");
				dtlRfColName = model.getItemValue(0, "dtlrfcolname");
				// An empty value in any of the seven columns shows an error, but the loaded values
				// are kept.
				if (defDesc.length() <= 0
					|| docTableName.length() <= 0
					|| this.docColName.length() <= 0
					|| dtlTableName.length() <= 0
					|| dtlColName.length() <= 0
					|| docRfColName.length() <= 0
					|| dtlRfColName.length() <= 0) {
					CMessageDialog.errorMessage(
						owner,
						"error",
						"集合查询定义不完整,ID:" + seqId);
				}
			} else {
				CMessageDialog.errorMessage(
					owner,
					"error",
					"集合查询定义不存在ID:" + seqId);
			}
		} catch (Exception e) {
			// Any failure, such as a bad id or a remote error, is shown to the user and logged,
			// and is not rethrown.
			CMessageDialog.errorMessage(
				owner,
				"error",
				"下载集合查询定义失败！ID:" + seqId + " " + e.getMessage());
			logger.error("error 下载集合查询定义失败", e);
		}
	}

	public static void main(String[] args) {
		// Demo: creates the bin and logs folders, sets debug database settings and the current
		// user, runs definition 1, and prints the query.
		File f = new File("bin");
		f.mkdirs();
		f = new File("logs");
		f.mkdirs();
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;
		DefaultNPParam.debugdbip = "203.0.113.10";
		DefaultNPParam.debugdbpasswd = "PASSWORD_PLACEHOLDER";
		DefaultNPParam.debugdbsid = "pb";
		DefaultNPParam.debugdbusrname = "dbuser";
		DefaultNPParam.prodcontext = "npserver";
		ClientUserManager.getCurrentUser().setUserid("0");
		CSetSelect setselect = new CSetSelect(null, "1");
		if (setselect.ok)
			System.out.println(setselect.getResult());
	}

	/**
	 * Example: with "item", "t_dtl", "setid" and a selected "7", this gives "select item from
	 * t_dtl dtl where dtl.setid =7"; the value is inserted without quotes.
	 */
	public String getResult() {
		return "select "
			+ this.dtlColName
			+ " from "
			+ this.dtlTableName
			+ " dtl where dtl."
			+ this.dtlRfColName
			+ " ="
			+ this.selectedValue;
	}

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

}
