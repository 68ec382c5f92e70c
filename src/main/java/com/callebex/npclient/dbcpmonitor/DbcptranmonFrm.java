/*
 * Hosts the transaction monitor in a master/detail frame backed by a DbcptranMde model. It adds F5
 * as a refresh key and provides a main method that starts the frame standalone with development
 * and debug settings.
 */
package com.callebex.npclient.dbcpmonitor;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class DbcptranmonFrm extends MdeFrame {
  public DbcptranmonFrm() throws HeadlessException {
    super();
  }

  public DbcptranmonFrm(String title) throws HeadlessException {
    super(title);
  }

  protected CMdeModel getMdeModel() {
    return new DbcptranMde(this, "服务器事务监控");
  }

  /**
   * F5 is bound with WHEN_IN_FOCUSED_WINDOW, so it refreshes wherever focus is inside the window.
   * The action casts mdemodel to DbcptranMde, which holds because getMdeModel creates that type.
   */
  protected void setHotkey() {
    super.setHotkey();
    JComponent jc = (JComponent) this.getContentPane();
    KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0, false);
    jc.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks,"刷新");
    jc.getActionMap().put("刷新", new AbstractAction("requery") {
      public void actionPerformed(ActionEvent evt) {
        ((DbcptranMde)mdemodel).reQuery();
      }
    });
  }

  /**
   * Sets the static development, debug and connection parameters before the frame is created, then
   * packs and shows it.
   */
  public static void main(String[] p) {
    DefaultNPParam.develop = 1;
    DefaultNPParam.debug = 1;
    DefaultNPParam.debugdbsid = "orcl";
    DefaultNPParam.debugdbip = "203.0.113.10";
    DefaultNPParam.debugdbusrname="dbuser";
    DefaultNPParam.debugdbpasswd="<password>";
    DefaultNPParam.prodcontext="npserver";
    DbcptranmonFrm dlgfrm = new DbcptranmonFrm();
    dlgfrm.pack();
    dlgfrm.setVisible(true);
  }
}
