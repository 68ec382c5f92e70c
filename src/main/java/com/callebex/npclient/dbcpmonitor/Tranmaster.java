package com.callebex.npclient.dbcpmonitor;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

/**
 * Empty table name and save command; rows arrive from loadTranList binding server data.
 */
public class Tranmaster extends CMasterModel {
  public Tranmaster(CFrame parentframe, String title, CMdeModel mdemodel) throws
    HeadlessException {
    super(parentframe, title, mdemodel);
  }
  public String getTablename() {
    return "";
  }
  public String getSaveCommandString() {
   return "";
 }

}
