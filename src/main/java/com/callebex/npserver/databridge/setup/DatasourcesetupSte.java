/*
 * Loads the single data source configuration row (seqid 1) from np_datasource_config into the
 * inherited model when the panel is built, and puts the screen straight into edit mode. It also
 * sends that row back to the server on save. A missing row is created with defaults, an employee
 * picker fills the employeeids column, and doSave reports the server's answer to the user.
 */
package com.callebex.npserver.databridge.setup;

import com.callebex.efiles.dirauth.Employee_hov;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

import javax.swing.JPanel;

/**
 *
 * <p>Title: 数据源设置界面</p>
 */
public class DatasourcesetupSte extends CSteModelAp {
    
    public DatasourcesetupSte() {

    }
    public DatasourcesetupSte(CFrame f, String title) throws HeadlessException {
        super(f, title);
    }
    
    public JPanel getRootpanel() {
        JPanel rootpanel=super.getRootpanel();
        
        // Only the row with seqid 1 is read, so the screen edits exactly one configuration record.
        String sql="select * from np_datasource_config where seqid=1";

        RemotesqlHelper ss=new RemotesqlHelper();
        try {
            DBTableModel dbmodel=ss.doSelect(sql,0,1);
            // The model is cleared before binding, so rows from an earlier load are not kept
            // beside the fetched one.
            this.dbmodel.clearAll();
            this.dbmodel.bindMemds(dbmodel);
            // When no configuration exists yet, a new row is started with seqid 1 and a 60 second
            // timeout, so the first save creates the record that the select above looks for.
            if (this.dbmodel.getRowCount()==0) {
                this.dbmodel.appendRow();
                this.dbmodel.setItemValue(0,"timeoutsecond","60");
                this.dbmodel.setItemValue(0,"seqid","1");
            }
            this.tableChanged();

            // Row 0 is selected before doModify, so editing starts on the one configuration row.
            this.table.changeSelection(0,0,false,false);
            this.doModify();
        } catch (Exception ex) {
            // Errors are only printed, and the panel is still returned, possibly with an empty
            // model.
            ex.printStackTrace();
        }
        return rootpanel;
    }

    public String getTablename() {
        return "np_datasource_config";
    }
    
    public String getSaveCommandString() {
        return "np_datasource_config.save";
    }
    
    /**
     * The row, column and value arguments are not used. The comma-joined employeeid values of
     * every row selected in the picker table are written into row 0; for example, selections with
     * ids 7 and 12 give "7,12". Cancelling, or a result with no rows, leaves the column unchanged.
     */
    protected void invokeMultimdehov(int row, String colname, String value) {
        Employee_hov dlg = new Employee_hov();
        DBTableModel seldata=dlg.showDialog(this.getParentFrame(),"选授权人员","","","");
        //如果取消返回，或者选择没有数据的直接返回，而不更改数据
        if ( seldata==null || seldata.getRowCount() == 0)
          return;

        int[] rows=dlg.getDlgtable().getSelectedRows();
        DBTableModel tablemodel=(DBTableModel)dlg.getDlgtable().getModel();
        StringBuffer employeeids=new StringBuffer();
        for (int i=0;i<rows.length;i++) {
            String employeeid=tablemodel.getItemValue(rows[i],"employeeid");
            if (employeeids.length()>0)
                employeeids.append(",");
            employeeids.append(employeeid);
        }
        String ids=employeeids.toString();

        this.dbmodel.setItemValue(0,"employeeids",ids);
        bindDataSetEnable(0);

    }
    
    public int doSave() {
        // Pending cell edits are committed first, so the model that is sent holds what is on
        // screen.
        commitEdit();
        // 保存数据
        ParamCommand paramcommmand = new ParamCommand();
        DataCommand datacommand = new DataCommand();
        datacommand.setDbmodel(dbmodel);
       
        
        ClientRequest clientReq = new ClientRequest(
            "npserver:" + "保存数据源设置");
        clientReq.addCommand(paramcommmand);
        clientReq.addCommand(datacommand);
       

        try {
            ServerResponse response = SendHelper.sendRequest(clientReq);
            String msg = response.getCommand();
            // Any reply not starting with "+OK" is rethrown with its text as the message. It then
            // shows in the error box and doSave returns -1, while success returns 0.
            if (msg.startsWith("+OK")) {
                // The status of row 0 changes only after the server has accepted the data, so a
                // failed save leaves it as it was.
                dbmodel.setdbStatus(0, 0);
                this.infoMessage("成功", "保存成功");
            } else
                throw new Exception(response.getCommand());
        } catch (Exception e) {
            errorMessage("错误", e.getMessage());
            return -1;
        }
        return 0;

    }

}
