/*
 * Composes and sends messages from the current user. The form opens on a blank row: initControl
 * calls doNew, and on_new stamps the sender id and role. Recipients are picked in multi-select
 * dialogs that write comma-joined ids. The added "发送消息" button routes to sendRows, which saves the
 * qualifying selected rows through savetoserverSlient and reloads. The listing holds only this
 * user's rows with usestatus 1, so sent rows drop out after the reload.
 */
package com.callebex.npserver.message.client;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.UserManager;
import com.callebex.np.gui.ste.Hovdefine;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JButton;

public class SendMsg_ste extends CSteModelAp {

    public SendMsg_ste(CFrame frame) throws HeadlessException {
        super(frame, "发送消息");

        Hovdefine hovdefine = new Hovdefine("com.callebex.npserver.message.client.EmployeeMuti_hov", "touserid");
        hovdefine.putColpair("employeeid", "touserid");
        getDBColumnDisplayInfo("touserid").setHovdefine(hovdefine);
       

        Hovdefine hovdefine1 = new Hovdefine("com.callebex.npserver.message.client.GroupMuti_hov", "togroupid");
        hovdefine1.putColpair("groupid", "togroupid");
        getDBColumnDisplayInfo("togroupid").setHovdefine(hovdefine1);

    }

    @Override
    protected void initControl() {
        super.initControl();
        // Creating the row right after the controls exist makes the form ready for input as soon
        // as it opens.
        doNew();
    }

    @Override
    protected CStetoolbar createToolbar() {
    	CStetoolbar	ret = super.createToolbar();
    	// The command string matches the one that on_actionPerformed tests for.
    	ret.addCommandbutton("发送消息", "发送消息");

		Component[] comps = ret.getComponents();
		for (Component comp: comps) {
			if (comp instanceof JButton) {
				JButton button = (JButton)comp;
				if ("界面".equals(button.getText())) {
					button.setVisible(false);
					break;
				}
			}
		}

		return ret;
    }

    @Override
    protected int on_new(int row) {
        dbmodel.setItemValue(row, "fromuserid", UserManager.getCurrentUser().getUserid());
        dbmodel.setItemValue(row, "fromroleid", UserManager.getCurrentUser().getRoleid());
        return super.on_new(row);
    }

    @Override
    public int on_checkrow(int row, DBTableModel dbmodel) {
        String touserid = dbmodel.getItemValue(row, "touserid");
        String togroupid = dbmodel.getItemValue(row, "togroupid");
        // A user or a group alone is enough; only when both are empty is the row rejected, and -1
        // stops the save.
        if (touserid.length() == 0 && togroupid.length() == 0) {
            super.warnMessage("提示", "接收人ID和接收人员组不能同时为空!");
            return -1;
        }
        return super.on_checkrow(row, dbmodel);
    }

    @Override
	protected void invokeMultimdehov(int row, String colname, String suggestions) {
		if (colname.equals("touserid")) {
			// When the field already holds exactly this non-empty suggestion, the dialog is not
			// opened again.
			if (dbmodel.getItemValue(row, colname).equals(suggestions)
					&& suggestions.length() > 0)
				return;
			EmployeeMuti_hov hov = new EmployeeMuti_hov();
			// A null result means the dialog closed without a choice, and the field keeps its
			// value.
			if (hov.showDialog(getParentFrame(), "选择人员(多选)") == null)
				return;
			CTable dlgtable = hov.getDlgtable();
			DBTableModel dlgmodel = (DBTableModel) dlgtable.getModel();
			int[] selectedRows = dlgtable.getSelectedRows();
			StringBuilder buff = new StringBuilder();
			for (int i = 0; i < selectedRows.length; i++) {
				String s = dlgmodel.getItemValue(selectedRows[i], "employeeid");
				if (buff.length() > 0)
					buff.append(",");
				buff.append(s);
			}
			((CPlainTextField) getDBColumnDisplayInfo(colname)
					.getEditComponent()).setText(buff.toString());
			// The edit component and the model are both set, so the form and the saved row agree.
			// Picking employees 101 and 205 gives "101,205".
			dbmodel.setItemValue(row, colname, buff.toString());
		} else if (colname.equals("togroupid")) {
			if (dbmodel.getItemValue(row, colname).equals(suggestions)
					&& suggestions.length() > 0)
				return;
			GroupMuti_hov hov = new GroupMuti_hov();
			
			if (hov.showDialog(getParentFrame(), "选择人员组(多选)") == null)
				return;
			CTable dlgtable = hov.getDlgtable();
			DBTableModel dlgmodel = (DBTableModel) dlgtable.getModel();
			int[] selectedRows = dlgtable.getSelectedRows();
			StringBuilder buff = new StringBuilder();
			for (int i = 0; i < selectedRows.length; i++) {
				String s = dlgmodel.getItemValue(selectedRows[i], "groupid");
				if (buff.length() > 0)
					buff.append(",");
				buff.append(s);
			}
			((CPlainTextField) getDBColumnDisplayInfo(colname)
					.getEditComponent()).setText(buff.toString());
			dbmodel.setItemValue(row, colname, buff.toString());
		} else
			super.invokeMultimdehov(row, colname, suggestions);
	}
    @Override
    protected int on_actionPerformed(String command) {
        if (command.equals("发送消息")) {
            int[] rows = table.getSelectedRows();
            if (rows.length == 0) {
                super.warnMessage("提示", "请选择一条记录");
                return -1;
            }
            sendRows(rows);
            return 0;
        }
        return super.on_actionPerformed(command);
    }

  
    private void sendRows(int[] rows) {

        // A non-zero result from on_beforesave, or an upload that fails or throws, stops the send
        // before any row is touched.
        if (0 != on_beforesave()) {
            return;
        }
		try {
			if (this.useattachfile && !uploadFiles())
				return;
		} catch (Exception e) {
			errorMessage("错误", e.getMessage());
			return;
		}
        
        // Writes each row's index, as text, into column 0 of the model.
        for (int i = 0; i < dbmodel.getRowCount(); i++) {
             dbmodel.setValueAt(String.valueOf(i),i,0);
        }
        DBTableModel tmpdbmodel = new DBTableModel(super.formcolumndisplayinfos);
        for (int i = 0; i < rows.length; i++) {
            // A selected row is sent if its status is still "1" or its last save result is not 0,
            // and it is marked "2" before being copied. For example, with rows 0 and 2 selected,
            // where row 0 is "1" and row 2 is "2" with save result 0, only row 0 is sent.
            if (dbmodel.getItemValue(rows[i], "usestatus").equals("1") ||
                    dbmodel.getRecordThunk(rows[i]).getSaveresult() != 0) {
                dbmodel.setItemValue(rows[i], "usestatus", "2");
                tmpdbmodel.appendRecord(dbmodel.getRecordThunk(rows[i]));
            }
        }
        if(tmpdbmodel.getRowCount()==0){
			// When no row qualifies, no request is made; if files were uploaded, the model's
			// pending upload list is reset.
			if (this.useattachfile && this.uploadedfilecount>0){
				this.dbmodel.resetWantuploadfiles();
			}
        	return;
        }
        if (savetoserverSlient(tmpdbmodel)) {
            infoMessage("提示", "发送成功");
			// The query-thread flag is off only around this reload and table refresh, then turned
			// back on.
			this.usequerythread = false;
            doRetrieve(this.getOtherWheres());
            tableChanged();
			this.usequerythread = true;
            doHideform();
        }
    }

    @Override
    protected String getOtherWheres() {
        String userid = UserManager.getCurrentUser().getUserid();
        return
                " fromuserid = " + userid + " and usestatus=1 ";
    }

    @Override
    public String getTablename() {
        return "np_message";
    }

    @Override
    public String getSaveCommandString() {
        return "npmessage.发送消息";
    }

}
