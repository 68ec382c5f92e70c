/*
 * Modal dialog that edits three file flags (upload, download and delete) for one role and
 * operation, with one row per location from OpefilesHelper.getOpsteclassname. Loading finds the
 * role-op id in np_role_op, reads that role's opefiles.* rows from np_op_ap, and copies each
 * apvalue into a display table; a missing row shows as 1. On OK, saveApvalues writes the check-box
 * states back into the same np_op_ap model, appending rows that are missing. It then sends the
 * model with opid and roleid, and the dialog closes only on a +OK reply. roleOpId and roleApModel
 * are set by queryApModel and are needed both by saving and by setVisible.
 */
package com.callebex.npx.ste;

import com.callebex.efiles.opefiles.OpefilesHelper;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.SendHelper;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;

import org.apache.log4j.Category;

public class OpefileapSetupdlg extends CDialogOkcancel {
	Category
		logger = Category.getInstance(OpefileapSetupdlg.class);
	

	private DBTableModel displayModel;
	private CEditableTable table;
	/**
	 * Set once in the constructor; used for loading and again as parameters of the save request.
	 */
	String roleId, opId;
	ApIF apif;
	/**
	 * @param owner
	 * @param title
	 */
	public OpefileapSetupdlg(Frame owner, String title, String roleid, 
					String opid, ApIF apif) {
		super(owner, title, true);
		roleId = roleid;
		opId = opid;
		this.apif = apif;
		
		/**设计窗体外观*/
		buildUi ();
		/**窗体大小和位置*/
		this.localCenter();
		/**关闭窗体时，调用 dispose( )，而不执行任何其他操作。*/
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		// Must run after buildUi, because it fills displayModel and refreshes table, which are
		// both created there.
		loadData();
	}
	void buildUi ()
	{
		 Container contentPane = this.getContentPane();
		 contentPane.setLayout(new BorderLayout());  
		 contentPane.add(createTablePane(), BorderLayout.CENTER);
		 contentPane.add(createOkcancelPane(), BorderLayout.SOUTH);
	
	}
	
	JComponent createTablePane ()
	{
		 this.displayModel = createDisplayModel();
		 Sumdbmodel sumdbmodel = new Sumdbmodel(displayModel);
		 this.table = new CEditableTable(sumdbmodel);
		return new JScrollPane(table);
	}
	
	/**
	 * Holds a read-only location column and three check-box columns. Saving treats only the string
	 * 1 as checked.
	 */
	DBTableModel createDisplayModel() {
		Vector v = new Vector();
		DBColumnDisplayInfo di1 = new DBColumnDisplayInfo("steclassname", "varchar", "位置");
		di1.setTablecolumnwidth(200);
		di1.setReadonly(true);
		v.add(di1);
		
		DBColumnDisplayInfo di2 = new DBColumnDisplayInfo("efileupload", "varchar", "上传");
		di2.setEditcomptype("checkbox");
		v.add(di2);
		
		DBColumnDisplayInfo di3 = new DBColumnDisplayInfo("efiledownload", "varchar", "下载");
		di3.setEditcomptype("checkbox");
		v.add(di3);
		
		DBColumnDisplayInfo di4 = new DBColumnDisplayInfo("efiledelete", "varchar", "删除");
		di4.setEditcomptype("checkbox");
		v.add(di4);
		
		return new DBTableModel(v);
	}
	
	void loadData ()
	{
		try {
			String[] steclassnames = OpefilesHelper.getOpsteclassname(opId);
			// Rows are appended below, so the display is emptied first.
			this.displayModel.clearAll();
			DBTableModel dmroleap = queryApModel(roleId, opId);
			// Null means no np_role_op row was found. queryApModel has already shown the error and
			// disposed the dialog, so nothing is filled in.
			if (dmroleap == null) {
				return;
			}
			// Indexes by apname, so that bindApvalue and setApValue can look rows up by the full
			// permission name.
			dmroleap.createIndex(new String[]{"apname"});
			for (String stename:steclassnames) {
				// The row count before appendRow is the new row's index: with 2 rows, the appended
				// one is row 2.
				int r = displayModel.getRowCount();
				displayModel.appendRow();
				displayModel.setItemValue(r, "steclassname", stename);
				bindApvalue(dmroleap, stename, r, "upload", "efileupload");
				bindApvalue(dmroleap, stename, r, "download", "efiledownload");
				bindApvalue(dmroleap, stename, r, "delete", "efiledelete");
			}	
			// Tells the table the whole model changed, so the appended rows are shown.
			this.table.tableChanged(new TableModelEvent(displayModel));
		} catch (Exception e) {
			errorMessage("error", e.getMessage());
		}
		
	}
	
	/**
	 * Builds the name opefiles.<location>.<funcname> and copies the first matching row's apvalue
	 * into the display cell. With no stored row, the cell gets 1 and shows as checked.
	 */
	protected void bindApvalue(DBTableModel dmroleap, String steclassname, int r, String funcname, String colname) {
		String apname = "opefiles."+steclassname+"."+funcname;
		int[] ints = dmroleap.searchByindex(new String[]{apname});
		if (ints != null) {
			String apvalue = dmroleap.getItemValue(ints[0], "apvalue");
			displayModel.setItemValue(r, colname, apvalue);			
		} else {
			displayModel.setItemValue(r, colname, "1");
		}
		
	}
	
	String roleOpId;
	DBTableModel roleApModel;
	DBTableModel queryApModel(String roleid, String opid) throws Exception {
		// Both ids pass through sqlLiteral, which quotes them and doubles any single quote.
		String sql = "select roleopid from np_role_op where roleid="+sqlLiteral(roleid)+" and opid="+sqlLiteral(opid);
		RemotesqlHelper remote = new RemotesqlHelper();
		DBTableModel dmroleop = remote.doSelect(sql, 0, 1);
		// Without an np_role_op row there is no roleopid to attach permissions to, so the dialog
		// is disposed and null is returned.
		if (dmroleop.getRowCount() == 0) {
			errorMessage("error", "先保存角色再设置");
			dispose();
			return null;
		}
		roleOpId = dmroleop.getItemValue(0, "roleopid");
		roleApModel = remote.doSelect("select * from np_op_ap where roleopid="+sqlLiteral(roleOpId)+" and apname like 'opefiles.%'", 0, 1000);
		// Marks apid as the primary key and gives it the np_opap_seq sequence, the key source for
		// rows that setApValue appends later.
		DBColumnDisplayInfo di = roleApModel.getDBColumnDisplayInfo("apid");
		di.setIspk(true);
		di.setSeqname("np_opap_seq");
		return roleApModel;
	}
	
	/**
	 * Null becomes the bare word null. Otherwise the value is single-quoted with any inner quotes
	 * doubled, so a'b gives 'a''b'.
	 */
	private static String sqlLiteral(String value) {
		if (value == null) {
			return "null";
		}
		return "'" + value.replace("'", "''") + "'";
	}
		
	boolean saveApvalues ()
	{
		// Ends the current check-box edit so that its value is read in the loop.
		table.stopEdit();
		for (int i=0; i<displayModel.getRowCount(); i++)
		{
			String stename = displayModel.getItemValue(i, "steclassname");
			String upload = displayModel.getItemValue(i, "efileupload");
			// Only the exact string 1 counts as selected; any other value, null included, is saved
			// as 0.
			setApValue(roleApModel, stename, "upload", "1".equals(upload));
			
			String download = displayModel.getItemValue(i, "efiledownload");
			setApValue(roleApModel, stename, "download", "1".equals(download));
			
			String delete = displayModel.getItemValue(i, "efiledelete");
			setApValue(roleApModel, stename, "delete", "1".equals(delete));
			
		}
		ClientRequest request = new ClientRequest("np:保存授权属性");
		ParamCommand param = new ParamCommand();
		request.addCommand(param);
		param.addParam("opid", opId);
		param.addParam("roleid", roleId);
		param.addParam("apefile", "opefiles");
		DataCommand	datacmd = new DataCommand();
		request.addCommand(datacmd);
		datacmd.setDbmodel(roleApModel);
		try {
			// The first command of the reply is read as a string. Any text starting with +OK is
			// success, and anything else is shown as the error.
			StringCommand stringcmd = (StringCommand) SendHelper.sendRequest(request).commandAt(0);
			if (stringcmd.getString().startsWith("+OK")) {
				return true;
			} else {
				errorMessage("错误", stringcmd.getString());
				return false;
			}
		} catch (Exception e) {
			logger.error("ERROR", e);
			errorMessage("错误", e.getMessage());
			return false;
			
		}
	}
	
	/**
	 * Reuses the row found by name, or appends one with roleopid, apname and aptype set to param.
	 * In both cases apvalue is then set to 1 or 0.
	 */
	void setApValue(DBTableModel dmroleop, String stename, String func, boolean select) {
		String apname = "opefiles." + stename + "."+ func;
		int[] index = dmroleop.searchByindex(new String[]{apname});
		int r = -1;
		if (index == null) {
			
			r = dmroleop.getRowCount();
			dmroleop.appendRow();
			dmroleop.setItemValue(r, "roleopid", roleOpId);
			dmroleop.setItemValue(r, "apname", apname);
			dmroleop.setItemValue(r, "aptype", "param");
		} else {
			r = index[0];
		}
		dmroleop.setItemValue(r, "apvalue", (select?"1":"0"));
	}
	/**
	 * Stays hidden once loading found no np_role_op row (or failed) and disposed the dialog.
	 */
	@Override
	public void setVisible(boolean b) {
		super.setVisible(b && roleApModel != null);
	}

	@Override
	protected void onOk() {
		// The base OK runs only when saving succeeds. On failure the dialog stays open with the
		// error shown.
		if (saveApvalues())
		super.onOk();
	}
}
