/*
 * Shows a modal, read-only table of the roles held in LoginDialogForSplash.cbrolemodel, preselects
 * the current user's role, and on OK or a double-click asks the server to switch the current user
 * to the selected role. The constructor must run initLayout before loadRoles, because loadRoles
 * fills the tableModel and table that createTable builds. When the server accepts, the returned
 * operation model and the new role are stored on the current user before the after-login
 * listeners, the operation manager and the report tree are rebuilt, and a new Clientframe opens.
 */
package com.callebex.npclient.system;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.rptcenter.RptcentMgr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;

public class SwitchroleDialog extends CDialogOkcancel{
  private DBTableModel tableModel;
  private CEditableTable table;
  public SwitchroleDialog(Frame owner) {
    super(owner, "切换角色", true);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    initLayout();
    loadRoles();
    localCenter();
  }

  /**
   * Leaves the table empty when no role model was loaded at login. clearAll runs before binding,
   * and tableChanged tells the view that rows changed underneath it.
   */
  void loadRoles(){
      if(LoginDialogForSplash.cbrolemodel != null){
          tableModel.clearAll();
          tableModel.bindMemds(LoginDialogForSplash.cbrolemodel);
          table.tableChanged(new TableModelEvent(tableModel));
          // A negative row means the current role is not in the list, so nothing is preselected.
          // If it is the third row, row is 2 and only that row is selected.
          int row = tableModel.searchColumnvalue("roleid", ClientUserManager.getCurrentUser().getRoleid());
          if(row>=0)
              table.getSelectionModel().setSelectionInterval(row, row);
      }
  }

  void initLayout() {
    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());
    contentPane.add(createTable(), BorderLayout.CENTER);
    contentPane.add(createOkcancelPane(), BorderLayout.SOUTH);
  }

  Component createTable() {
    Vector columns = new Vector();
    DBColumnDisplayInfo column;
    column = new DBColumnDisplayInfo("rolename", "varchar", "角色名");
    // Only the name column gets a fixed 300 width; the id column keeps the default.
    column.setTablecolumnwidth(300);
    columns.add(column);
    column = new DBColumnDisplayInfo("roleid", "varchar", "角色ID");
    columns.add(column);
    tableModel = new DBTableModel(columns);
    table = new CEditableTable(new Sumdbmodel(tableModel));
    table.setReadonly(true);
    table.addMouseListener(new RowDoubleClickListener());
    return new JScrollPane(table);
  }

  /**
   * Any click with a count above one, such as a double-click, goes through onOk just as the OK
   * action does.
   */
  class RowDoubleClickListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
        if(e.getClickCount()>1){
            onOk();
        }
    }
  }

  protected void onOk(){
      //获得选中的roleid

      int i = table.getRow();
      // A negative row means no role is selected: a warning is shown and the dialog stays open.
      if (i < 0) {
          CMessageDialog.warnMessage(SwitchroleDialog.this,
                  "提示",
                  "请选新的角色。");
          return;
      }
      String roleid = tableModel.getItemValue(i, "roleid");
      String rolename = tableModel.getItemValue(i, "rolename");

      //发送通知给服务器，看它是否验证通过
      ClientRequest cr = new ClientRequest("npclient:setroleid");
      ParamCommand pc = new ParamCommand();
      Userruninfo u = ClientUserManager.getCurrentUser();
      pc.addParam("roleid", roleid);
      pc.addParam("rolename", rolename);
      // The department id and name are resent unchanged from the current user, so only the role
      // changes.
      pc.addParam("deptid", u.getDeptid());
      pc.addParam("deptname", u.getDeptname());
      cr.addCommand(pc);
      try {
          ServerResponse sr = SendHelper.sendRequest(cr);
          DBTableModel opdbmodel = null;
          // The first response command is read as the status string and the second, on success, as
          // the data model.
          StringCommand sc = (StringCommand) sr.commandAt(0);
          if (sc.getString().startsWith("+OK")) {
              //导入opdbmodel
              DataCommand dc = (DataCommand) sr.commandAt(1);
              opdbmodel = dc.getDbmodel();
              // The user is updated before fireAfterLogin so that listeners receiving u already
              // see the new role and operations.
              u.putParam("opdbmodel", opdbmodel);
              u.setRoleid(roleid);
              u.setRolename(rolename);
              AfterLoginFaced.getInstance().fireAfterLogin(u);
              NpopManager.getInst().build(opdbmodel);
              //重置树
              RptcentMgr.getInstance().reset();
              RptcentMgr.getInstance().getRootdir();
              //进入主程序
              Clientframe frame = new Clientframe(null);
              frame.pack();
              frame.setVisible(true);
          } else {
              warnMessage("错误", "选择部门没有成功" + sc.getString());
          }
      }
      catch (Exception e) {
          // Returning here skips super.onOk, so the dialog stays open after a failed request.
          errorMessage("错误", e.getMessage());
          return;
      }
      super.onOk();
  }

    /**
     * Sets debug connection settings in DefaultNPParam, then shows the dialog with no owner frame.
     */
    public static void main(String[] args) {
        DefaultNPParam.debugdbsid = "data";
        DefaultNPParam.debugdbip = "203.0.113.1";
        DefaultNPParam.debugdbusrname = "dbuser";
        DefaultNPParam.debugdbpasswd = "<password>";
        DefaultNPParam.prodcontext = "npserver";

      SwitchroleDialog switchroleDialog1 = new SwitchroleDialog(null);
      switchroleDialog1.pack();
      switchroleDialog1.setVisible(true);
    }
}
