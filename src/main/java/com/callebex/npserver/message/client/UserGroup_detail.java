/*
 * Detail grid of one user group's members, read from np_message_group_user_v. doNew opens a
 * multi-select employee dialog instead of adding a blank row. It appends each chosen employee not
 * already listed, copying id, name, opcode and department fields from the dialog. It then
 * refreshes the table and flags the master row so the change goes with it.
 */
package com.callebex.npserver.message.client;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;

import java.awt.HeadlessException;

public class UserGroup_detail extends CDetailModel {

    public UserGroup_detail(CFrame frame, CMdeModel mdemodel) throws HeadlessException {
        super(frame, "人员组细单", mdemodel);
    }
    @Override
    public String getTablename() {
        return "np_message_group_user_v";
    }

    public String getSaveCommandString() {
        return null;  //  不需要保存
    }
    @Override
    public void doNew() {
        EmployeeMuti_hov employeemuti_hov = new EmployeeMuti_hov();

        // Cancelling the dialog adds nothing and leaves the master row's status unchanged.
        if (employeemuti_hov.showDialog(getParentFrame(), "选择人员") == null)
            return;
        //得到选中的职员，附加上去
        DBTableModel tableModel = getDBtableModel();
        CTable dlgtable = employeemuti_hov.getDlgtable();
        DBTableModel dlgTableModel = (DBTableModel) dlgtable.getModel();
        int[] rows = dlgtable.getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            int row = rows[i];
            String employeeid = dlgTableModel.getItemValue(row, "employeeid");
            // Duplicates are matched on userid, so an employee already in the group is not added
            // again.
            if (!this.containsUser(tableModel,employeeid)) {
                tableModel.appendRow();
                row = tableModel.getRowCount() - 1;
                tableModel.setItemValue(row, "userid", employeeid);
                // Values are read with rows[i], because row now points at the new row in this
                // model.
                tableModel.setItemValue(row, "employeename", dlgTableModel.getItemValue(rows[i], "employeename"));
                tableModel.setItemValue(row, "opcode", dlgTableModel.getItemValue(rows[i], "opcode"));
                tableModel.setItemValue(row, "deptid", dlgTableModel.getItemValue(rows[i], "deptid"));
                tableModel.setItemValue(row, "deptname", dlgTableModel.getItemValue(rows[i], "deptname"));
            }
        }
        tableChanged();
        resizeTable();
        CSteModel mastermodel = mdemodel.getMasterModel();
        // mark an unchanged master row as modified
        if (mastermodel.getDBtableModel().getdbStatus(mastermodel.getRow()) == 0) {
            mastermodel.getDBtableModel().setdbStatus(mastermodel.getRow(), 2);
        }
    }
    
     /**
      * Scans every row's userid in order; an empty model returns false.
      */
     boolean containsUser(DBTableModel tableModel,String userid){
        for (int i=0; i<tableModel.getRowCount();i++){
            if(tableModel.getItemValue(i,"userid").equals(userid)){
                return true;
            }
        }
         return false;
     }
    
}
