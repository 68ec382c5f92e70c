/*
 * Shows the list of monitored transactions as the master side of the monitor. The columns come
 * from DbcptranDbmodel, and the standard toolbar gets four extra command buttons.
 */
package com.callebex.npclient.dbcpmonitor;

import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

public class Tranmaster extends CMasterModel {
  public Tranmaster(CFrame parentframe, String title, CMdeModel mdemodel) throws
    HeadlessException {
    super(parentframe, title, mdemodel);
  }
  /**
   * Columns of DbcptranDbmodel; the model names no table.
   */
  protected void loadDBColumnInfos() {
    // dbmodel is assigned before the display infos and summary model are derived from it.
    dbmodel = new DbcptranDbmodel();
    formcolumndisplayinfos = dbmodel.getDisplaycolumninfos();
    sumdbmodel = new Sumdbmodel(dbmodel);
  }

  public String getTablename() {
    return "";
  }
  public String getSaveCommandString() {
   return "";
 }

  /**
   * Each button's command string is passed to DbcptranMde.on_actionPerformed, which matches these
   * exact strings.
   */
  protected CStetoolbar createToolbar() {
    CStetoolbar tb = super.createToolbar();
    tb.addCommandbutton("启用监控", "启用监控");
    tb.addCommandbutton("关闭监控", "关闭监控");
    tb.addCommandbutton("清除记录", "清除记录");
    tb.addCommandbutton("复制sql", "复制sql");
    return tb;
  }
}
