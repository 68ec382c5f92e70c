/*
 * Edits the detail rows of a master-detail screen that pairs roles with a push and reads from
 * "np_role_push_v". The master model supplies the selected push. doNew opens the Rolepush_hov
 * picker and writes one detail row per picked role. Each row gets that role's id and name plus the
 * push's id and name. The master row's status is then set to 2 and the table is refreshed.
 */
package com.callebex.npserver.pushplat.client;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;

import java.awt.HeadlessException;

public class Rolepush_detail extends CDetailModel {
  public Rolepush_detail(CFrame parent, String name, CMdeModel mdemodel) throws HeadlessException {
    super(parent, name, mdemodel);
  }


  public String getTablename() {
  return "np_role_push_v";
  }

  public String getSaveCommandString() {
    return "";
  }

  /**
   * Returns -1 whenever the base class rejects the new row, so no defaults are applied; otherwise
   * returns 0.
   */
  protected int on_new(int rowCount){
    if(super.on_new(rowCount)!=0)
    return -1;
    // 如果要设置缺省值，请到此种设置
    return 0;
  }
  /**
   * A push must first be selected in the master; a negative master row shows a prompt and stops. A
   * cancelled picker returns null and also stops.
   */
  public void doNew() {
    CSteModel stemodel = this.getMdemodel().getMasterModel();
        int pushrow = stemodel.getRow();
        if(pushrow<0){
          errorMessage("提示","总单先查询选择一个推送");
          return;
        }
        String pushid = stemodel.getItemValue(pushrow,"pushid");
        String pushname = stemodel.getItemValue(pushrow,"pushname");
        Rolepush_hov hoveritem = new Rolepush_hov();
        DBTableModel dbm = hoveritem.showDialog(getParentFrame(),"选择角色");
        if(dbm==null)
        return;
        for(int i=0;i<dbm.getRowCount();i++){
          String roleid = dbm.getItemValue(i,"roleid");//角色
          String roleName = dbm.getItemValue(i,"rolename");
          // This is an upsert: a role already in the detail keeps its row and has it overwritten.
          // A missing role gets a new row whose index is the count taken before appendRow. For
          // example, with 3 rows the appended row is 3.
          int row = dbmodel.searchColumnvalue("roleid",roleid);
          if(row<0){//如果明细中不存在该角色则增加这行数据
            row = dbmodel.getRowCount();
            dbmodel.appendRow();
          }
          setItemValue(row,"Roleid",roleid);
          setItemValue(row,"rolename",roleName);
          setItemValue(row,"pushid",pushid);
          setItemValue(row,"pushname",pushname);
        }
        // The master row, not the detail, is marked with status 2 after the rows are written.
        stemodel.setdbStatus(pushrow,2);
        tableChanged();
  }


  String paramHelpText = "人员、部门、角色参数:\n"+
                         "<当前人员ID>\n"+
                         "<当前部门ID>\n"+
                         "<当前角色ID>\n"+
                         "<当前核算单元ID>\n";
  DBTableModel roleTableModel=null;



}
