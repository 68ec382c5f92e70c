/*
 * Builds report data models in code, runs them through the report executors against the database,
 * and checks the filled rows, the test view, the class executor's callback and the system
 * parameters. The select helper turns pairs of column names into column assignments and stores
 * their source as ${col}. Testlogin.login runs once before any test, because RptsystemParam and
 * the executor read the current user from ClientUserManager.
 */
package com.callebex.npserver.databridge.rptdatamodel;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.server.Testlogin;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.rptdatamodel.setup.RptsystemParam;
import com.callebex.npserver.databridge.rptdatamodel.setup.ViewrptFrm;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptselectWrap;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.rptcenter.pivottable.classset.ClassDatabridgerptexector;

/** A report data model whose return columns are stored as RptselectSetuppane stores them: ${col}; its test view (ViewrptFrm). */
class DatabridgerptexectorTest {

	@BeforeAll
	static void login() throws Exception {
		// Every test builds RptsystemParam from ClientUserManager.getCurrentUser(), so the login
		// must already be done.
		Testlogin.login();
	}

	/**
	 * Takes assigns as target and source pairs, so its length must be even, or assigns[i + 1] goes
	 * past the end. A trailing * on the target marks the relate column and is stripped. For
	 * example, "OPID*", "opid" gives targetcolname OPID, relatecol true and srccolname ${opid}.
	 */
	static RptselectWrap select(DatabridgerptdatamodelWrap model, String sql, boolean append, String... assigns) {
		RptselectWrap s = new RptselectWrap();
		s.selectsql = sql;
		s.append = append;
		for (int i = 0; i < assigns.length; i += 2) {
			Columnassignwrap ca = new Columnassignwrap();
			ca.targetcolname = assigns[i].replace("*", "");
			ca.relatecol = assigns[i].endsWith("*");
			ca.srccolname = "${" + assigns[i + 1] + "}";
			s.colassigns.add(ca);
		}
		// Selects are added to model.selects in the order of the calls to this helper.
		model.selects.add(s);
		return s;
	}

	@Test
	void appendRelateAndPerRowSelectsFillTheColumns() throws Exception {
		DatabridgerptdatamodelWrap model = new DatabridgerptdatamodelWrap();
		model.datamodelname = "功能";
		for (String c : new String[] { "OPID", "MODULENAME", "OPNAME", "OPCODE" })
			model.columns.add(new DBColumnInfo(c, c.equals("OPID") ? "number" : "varchar", 40, 0));
		// With append true, this select gives the rows themselves; the in list and order by give
		// two rows, 1031 then 1042.
		select(model, "select opid, modulename from np_op where opid in (1031,1042) order by opid", true,
				"OPID", "opid", "MODULENAME", "modulename");
		// With append false and OPID as the relate column, this select fills OPNAME into the rows
		// whose OPID matches instead of adding rows.
		select(model, "select opid, opname from np_op", false, "OPID*", "opid", "OPNAME", "opname");
		// The ${OPID} in the SQL refers to a model column, so this select fills OPCODE for each
		// row with that row's OPID.
		select(model, "select opcode from np_op where opid=${OPID}", false, "OPCODE", "opcode");

		Databridgerptexector ex = new Databridgerptexector();
		ex.setSystemparams(new RptsystemParam(ClientUserManager.getCurrentUser()));
		ex.setRptdatamodel(model);
		// An empty map means the report gets no caller parameters.
		DBTableModel dm = ex.doCalcReport(new HashMap());

		// Only the appending select adds rows, so the count is two; row 1 is opid 1042 because of
		// the order by.
		assertEquals(2, dm.getRowCount());
		assertEquals("1042", dm.getItemValue(1, "OPID"));
		assertEquals("报表中心", dm.getItemValue(1, "MODULENAME"));
		assertEquals("报表中心", dm.getItemValue(1, "OPNAME"));
		assertEquals("OP1031", dm.getItemValue(0, "OPCODE"));
		assertEquals("报表数据模型", dm.getItemValue(0, "OPNAME"));

		// 测试 of op 1031 shows the result with the line number in column 0 and the model's columns after it
		JTable table = (JTable) ((JScrollPane) new ViewrptFrm(model, dm).getContentPane().getComponent(0)).getViewport().getView();
		// View column 0 is the line number, so OPID is at column 1 and OPCODE, the fourth model
		// column, is at column 4.
		assertEquals("1031", table.getValueAt(0, 1));
		assertEquals("OP1031", table.getValueAt(0, 4));
		// a column without a 中文名 is titled with its name; the computed rows are no new (unsaved) rows
		assertEquals("OPID", table.getColumnName(1));
		// The renderer for column 0 is a panel whose second child is the label with the row
		// number, "1 " for row 0.
		assertEquals("1 ", ((JLabel) ((JPanel) table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0)).getComponent(1)).getText());
	}
	@Test
	void classExectorFinishesAfterEveryClassifiedColumn() throws Exception {
		DatabridgerptdatamodelWrap model = new DatabridgerptdatamodelWrap();
		for (String c : new String[] { "货品分类", "客户分类" }) {
			DBColumnInfo col = new DBColumnInfo(c.equals("货品分类") ? "GOODSID" : "CUSTOMID", "number", 10, 0);
			col.setClassrelatetype(c);
			model.columns.add(col);
		}
		// Each call to finished records the number of class models at that moment. "[2]" means
		// finished ran exactly once, after both classified columns had a class model.
		final Vector<Integer> stored = new Vector<Integer>();
		ClassDatabridgerptexector ex = new ClassDatabridgerptexector();
		ex.setRptdatamodel(model);
		ex.setCallback(new RptcalccbIF() {
			public void message(String msg) {
			}

			public void finished(int result) {
				stored.add(model.classmodels.size());
			}
		});
		ex.doCalcReport();
		assertEquals("[2]", stored.toString());
	}
	@Test
	void closingYearAndMonthAreComputedLikeYearAndMonth() {
		RptsystemParam p = new RptsystemParam(ClientUserManager.getCurrentUser());
		// The closing-year and closing-month values must equal the plain year and month values.
		assertEquals(p.getValue(RptsystemParam.system_year), p.getValue(RptsystemParam.system_useyear));
		assertEquals(p.getValue(RptsystemParam.system_month), p.getValue(RptsystemParam.system_usemonth));
	}
}
