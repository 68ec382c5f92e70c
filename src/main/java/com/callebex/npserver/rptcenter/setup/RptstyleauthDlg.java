/*
 * Modal dialog for editing who may query one report style, where each row grants access either to
 * a role (authtype 1) or to an employee (authtype 2). The constructor builds the table and
 * buttons, loads the existing grants for the report id and style name through a remote select, and
 * centres the dialog. Adding rows, marking deletions and ticking the queryflag checkbox change
 * only the in-memory DBTableModel. The server sees nothing until the save button sends the
 * modified rows in one request, and the per-line results of that request are written back into the
 * table.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.efiles.dirauth.Employee_hov;
import com.callebex.efiles.dirauth.Multi_role_hov;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.rptcenter.wrap.RptcentWrap;
import com.callebex.npserver.rptcenter.wrap.RptstyleWrap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;

import org.apache.log4j.Category;

public class RptstyleauthDlg extends CDialogOkcancel{
	private DBTableModel tableModel;
	private CEditableTable table;
	/**
	 * Report and style whose grants are edited; their id and stylename key the load query and are
	 * copied into every new row.
	 */
	RptcentWrap rptcent;
	RptstyleWrap rptstyle;

	Category logger = Category.getInstance(RptstyleauthDlg.class);

	public RptstyleauthDlg(String title,RptcentWrap rptcent,RptstyleWrap rptstyle) {
		super((Frame) null, title, true);
		this.rptcent = rptcent;
		this.rptstyle = rptstyle;
		initLayout();
		loadAuths();
		localCenter();
	}

	void loadAuths() {
		// Values are embedded as SQL literals with single quotes doubled by quoteLiteral, e.g.
		// O'Hara becomes O''Hara. At most 1000 rows are read, and on failure an error is shown and
		// the table keeps its current rows.
		String sql = "select * from np_rptcent_style_auth_v where id='"
				+ quoteLiteral(rptcent.id) + "'" + " and stylename='"
				+ quoteLiteral(rptstyle.stylename) + "'";
		RemotesqlHelper sqlHelper = new RemotesqlHelper();
		DBTableModel tempmodel = null;
		try {
			tempmodel = sqlHelper.doSelect(sql, 0, 1000);
		} catch (Exception e) {
			errorMessage("error", e.getMessage());
			return;
		}
		tableModel.clearAll();
		// clearAll followed by bindMemds replaces the rows instead of appending to them;
		// tableChanged then repaints the view from the refilled model.
		tableModel.bindMemds(tempmodel);
		table.tableChanged(new TableModelEvent(tableModel));
	}

	private static String quoteLiteral(Object value) {
		// String.valueOf turns null into the text null instead of throwing.
		return String.valueOf(value).replace("'", "''");
	}

	void initLayout() {
		Container pane = this.getContentPane();
		pane.setLayout(new BorderLayout());
		pane.add(createTable(), BorderLayout.CENTER);
		pane.add(createOkcancelPane(), BorderLayout.SOUTH);
	}

	private Component createTable() {
		// Column 0 must stay the line-number column, because saveAuthData writes row indexes into
		// it and its renderer is set by index below. Employeename and rolename are display-only
		// (not db columns), queryflag is the only data column left editable, and seqid is the
		// primary key filled from the np_rptcent_style_auth_seqid sequence.
		Vector<DBColumnDisplayInfo> columns = new Vector();

		columns.add(new CLinenoDisplayinfo());
		DBColumnDisplayInfo col1 = new DBColumnDisplayInfo("employeename",
				"varchar", "人员");
		col1.setTablecolumnwidth(100);
		col1.setUpdateable(false);
		col1.setDbcolumn(false);
		col1.setReadonly(true);
		columns.add(col1);

		DBColumnDisplayInfo col2 = new DBColumnDisplayInfo("rolename",
				"varchar", "角色");
		col2.setUpdateable(false);
		col2.setDbcolumn(false);
		col2.setTablecolumnwidth(150);
		col2.setReadonly(true);
		columns.add(col2);

		DBColumnDisplayInfo col3 = new DBColumnDisplayInfo("queryflag",
				"varchar", "查询");
		col3.setEditcomptype("checkbox");
		columns.add(col3);

		DBColumnDisplayInfo col10 = new DBColumnDisplayInfo("employeeid",
				"number", "人员ID");
		col10.setReadonly(true);
		columns.add(col10);

		DBColumnDisplayInfo col11 = new DBColumnDisplayInfo("roleid",
				"number", "角色ID");
		col11.setReadonly(true);
		columns.add(col11);

		DBColumnDisplayInfo col6 = new DBColumnDisplayInfo("authtype",
				"number", "授权方式");
		col6.setEditcomptype("combobox");
		col6.addComboxBoxItem("1", "按角色");
		col6.addComboxBoxItem("2", "按人员");
		col6.setReadonly(true);
		columns.add(col6);

		DBColumnDisplayInfo col4 = new DBColumnDisplayInfo("seqid", "number",
				"序号ID");
		col4.setReadonly(true);
		col4.setIspk(true);
		col4.setSeqname("np_rptcent_style_auth_seqid");
		columns.add(col4);

		DBColumnDisplayInfo col7 = new DBColumnDisplayInfo("ID", "number",
				"报表ID");
		col7.setReadonly(true);
		columns.add(col7);

		DBColumnDisplayInfo col12 = new DBColumnDisplayInfo("stylename",
				"varchar", "样式");
		col12.setReadonly(true);
		columns.add(col12);

		tableModel = new DBTableModel(columns);
		// 数据表模型可以考虑用小计模型来装饰。
		// 如果不需要有小计的功能，可以省略这一步。
		Sumdbmodel tablicemodel = new Sumdbmodel(tableModel);
		table = new CEditableTable(tablicemodel);
		table.getColumnModel().getColumn(0).setCellRenderer(
				new CTableLinenoRender(tablicemodel));
		table.getSelectionModel().setSelectionMode(
				ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		return new JScrollPane(table);
	}

	@Override
	protected JPanel createOkcancelPane() {
		JPanel btnpane = new JPanel();
		btnpane.setLayout(new FlowLayout(FlowLayout.CENTER));
		JButton btn = null;
		btn = new JButton(new AbstractAction("增加角色授权") {
			public void actionPerformed(ActionEvent e) {
				addRoleauth();
			}
		});
		btnpane.add(btn);

		btn = new JButton(new AbstractAction("增加人员授权") {
			public void actionPerformed(ActionEvent e) {
				addEmployeeauth();
			}
		});
		btnpane.add(btn);

		btn = new JButton(new AbstractAction("删除授权") {
			public void actionPerformed(ActionEvent e) {
				delAuth();
			}
		});
		btnpane.add(btn);

		btn = new JButton(new AbstractAction("保存授权") {
			public void actionPerformed(ActionEvent e) {
				saveAuthAction();
			}
		});
		btnpane.add(btn);

		btn = new JButton(new AbstractAction("关闭") {
			public void actionPerformed(ActionEvent e) {
				RptstyleauthDlg.this.dispose();
			}
		});
		btnpane.add(btn);

		return btnpane;

	}

	/**
	 * Opens a role picker and appends one grant row for each selected role not already in the
	 * table; a role whose roleid is found by searchColumnvalue is skipped. Rows are read from the
	 * picker's table selection, and the returned ds is only checked for emptiness.
	 */
	protected void addRoleauth() {
		Multi_role_hov dlg = new Multi_role_hov();
		DBTableModel ds=dlg.showDialog((Frame)null,"选角色","rolename","","");

		if (ds==null||ds.getRowCount()==0)return;
		int[] rows= dlg.getDlgtable().getSelectedRows();
		DBTableModel memds = (DBTableModel)dlg.getDlgtable().getModel();
		for (int i=0;rows!=null&&i<rows.length;i++){
			int r=rows[i];
			String roleid=memds.getItemValue(r, "roleid");
			String rolename=memds.getItemValue(r, "rolename");
			int targetrow = tableModel.searchColumnvalue("roleid", roleid);
			if (targetrow>=0)continue;
			targetrow = tableModel.getRowCount();
			tableModel.appendRow();
			tableModel.setItemValue(targetrow,"authtype", "1");
			tableModel.setItemValue(targetrow,"id",rptcent.id);
			tableModel.setItemValue(targetrow, "stylename", rptstyle.stylename);
			tableModel.setItemValue(targetrow,"roleid",roleid);
			tableModel.setItemValue(targetrow,"rolename",rolename);
			tableModel.setItemValue(targetrow,"queryflag","1");

			// Each new row gets its primary key from a separate sequence fetch. If a fetch fails
			// the method stops there, and rows appended so far stay in the model.
			RemotesqlHelper sqlHelper = new RemotesqlHelper();
			String sql2="Select np_rptcent_style_auth_seqid.nextval seqid from dual";
			DBTableModel tablemodel=null;
			try {
				tablemodel = sqlHelper.doSelect(sql2, 0, 1);
			} catch (Exception e) {
				errorMessage("error", e.getMessage());
				return;
			}
			String seqid = tablemodel.getItemValue(0, "seqid");
			tableModel.setItemValue(targetrow,"seqid", seqid);
		}
		table.tableChanged(new TableModelEvent(tableModel));
	}

	void saveAuthData() {
		// Before changes are collected, column 0 is rewritten with each row's index (0, 1, 2...).
		// If getModifiedData returns no rows, no request is sent.
		for (int i=0;i<tableModel.getRowCount();i++){
			tableModel.setValueAt(String.valueOf(i), i,
					0);
		}

		DBTableModel dbmodel = tableModel.getModifiedData();
		if (dbmodel.getRowCount()==0)return;


		// The request carries a parameter command with the report id and style name, then a data
		// command with the changed rows; the reply's command at index 1 is read as the
		// ResultCommand.
		ClientRequest cmd=new ClientRequest("rptcent:保存报表样式授权");
		ParamCommand paramcmd=new ParamCommand();
		cmd.addCommand(paramcmd);
		paramcmd.addParam("id", rptcent.id);
		paramcmd.addParam("stylename", rptstyle.stylename);
		DataCommand datacmd=new DataCommand();
		datacmd.setDbmodel(dbmodel);
		cmd.addCommand(datacmd);

		try {
			ServerResponse sres=SendHelper.sendRequest(cmd);
			// A reply not starting with +OK becomes an exception, so it takes the same path as a
			// transport failure: it is logged and shown, and the model is left unchanged.
			if (!sres.getCommand().startsWith("+OK")){
				throw new Exception(sres.getCommand());
			}
			ResultCommand rescmd=(ResultCommand)sres.commandAt(1);
			// Line results are applied before clearDeleted, so rows marked deleted leave the model
			// only after the server has answered.
			tableModel.setLineresults(rescmd.getLineresults());
			tableModel.clearDeleted();
			table.tableChanged(new TableModelEvent(tableModel));
		} catch (Exception e) {
			logger.error("Error", e);
			errorMessage("error", e.getMessage());
			return;
		}
	}

	void saveAuthAction(){
		saveAuthData();
	}

	/**
	 * Same steps as addRoleauth, but with authtype 2 and duplicates detected by employeeid.
	 */
	protected void addEmployeeauth() {
		Employee_hov dlg = new Employee_hov();
		DBTableModel ds=dlg.showDialog((Frame)null,"选人员","employeename","","");

		if (ds==null||ds.getRowCount()==0)return;
		int[] rows= dlg.getDlgtable().getSelectedRows();
		DBTableModel memds = (DBTableModel)dlg.getDlgtable().getModel();
		for (int i=0;rows!=null&&i<rows.length;i++){
			int r=rows[i];
			String employeeid=memds.getItemValue(r, "employeeid");
			String employeename=memds.getItemValue(r, "employeename");
			int targetrow = tableModel.searchColumnvalue("employeeid", employeeid);
			if (targetrow>=0)continue;
			targetrow = tableModel.getRowCount();
			tableModel.appendRow();
			tableModel.setItemValue(targetrow,"authtype", "2");
			tableModel.setItemValue(targetrow,"employeeid",employeeid);
			tableModel.setItemValue(targetrow,"employeename",employeename);
			tableModel.setItemValue(targetrow,"queryflag","1");
			tableModel.setItemValue(targetrow,"id",rptcent.id);
			tableModel.setItemValue(targetrow,"stylename", rptstyle.stylename);

			RemotesqlHelper sqlHelper = new RemotesqlHelper();
			String sql2="Select np_rptcent_style_auth_seqid.nextval seqid from dual";
			DBTableModel tablemodel=null;
			try {
				tablemodel = sqlHelper.doSelect(sql2, 0, 1);
			} catch (Exception e) {
				errorMessage("error", e.getMessage());
				return;
			}
			String seqid = tablemodel.getItemValue(0, "seqid");
			tableModel.setItemValue(targetrow,"seqid", seqid);
		}
		table.tableChanged(new TableModelEvent(tableModel));
	}

	protected void delAuth() {
		// Does nothing without a selection or if the user declines. Deletion only marks rows with
		// dbstatus 3: they stay in the model until a successful save calls clearDeleted. Selected
		// view row indexes are used directly as tableModel rows.
		int[] rows= table.getSelectedRows();
		if (rows==null||rows.length==0)return;

		if (!YesnoDialog.yesno("警告", "确定删除授权?"))return;
		for (int i=0;i<rows.length;i++){
			int r=rows[i];
			// 标记为删除
			tableModel.getRecordThunk(r).setDbstatus(3);
		}

		table.tableChanged(new TableModelEvent(tableModel));

	}

}
