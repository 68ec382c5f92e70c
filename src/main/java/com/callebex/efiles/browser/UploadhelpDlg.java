/*
 * Shows a modal help dialog that explains how to choose files for upload by copying them in the
 * system file manager. The OK button launches explorer and closes with result 0; cancel closes
 * with -1. pack centers the dialog after sizing it, and main shows it standalone without an owner
 * frame.
 */
package com.callebex.efiles.browser;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.callebex.ide.dialog.StandardDialog;
import com.jidesoft.plaf.UIDefaultsLookup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class UploadhelpDlg
    extends StandardDialog {

  public UploadhelpDlg(Frame owner) throws HeadlessException {
    super(owner, "文件上传帮助", true);
  }

  public JComponent createBannerPanel() {
    BannerPanel aBannerPanel = new BannerPanel("上传文件和目录帮助",
                                               "上传文件方法:在Windows资源管理器中选择一个或多个需要上传的文件和目录，按Ctrl+C键或鼠标右键菜单选择\"复制\"，然后到本功能中选择上传");
    aBannerPanel.setFont(new Font("Tahoma", Font.PLAIN, 11));
    aBannerPanel.setBackground(Color.WHITE);
    aBannerPanel.setBorder(BorderFactory.createBevelBorder(1));
    return aBannerPanel;
  }

  public JComponent createContentPanel() {
    JPanel jPanel1 = new JPanel();
    // The content is an empty spacer whose preferred width of 500 pixels widens the layout, while
    // the banner carries the help text.
    jPanel1.setPreferredSize(new Dimension(500, 10));
    return jPanel1;
  }

  public ButtonPanel createButtonPanel() {
    ButtonPanel aButtonPanel = new ButtonPanel();

    JButton okButton = new JButton();
    JButton cancelButton = new JButton();

    okButton.setName("OK");
    cancelButton.setName("CANCEL");
    aButtonPanel.addButton(okButton, "AFFIRMATIVE");
    aButtonPanel.addButton(cancelButton, "CANCEL");

    okButton.setAction(new AbstractAction("打开资源管理器") {
      public void actionPerformed(ActionEvent ae) {
        try {
          // exec starts explorer without waiting for it. A launch failure is only printed, and the
          // dialog still closes with result 0.
          Runtime.getRuntime().exec("explorer");
        }
        catch (IOException ex) {
          ex.printStackTrace();
        }
        setDialogResult(0);
        setVisible(false);
        dispose();
      }
    });

    cancelButton.setAction(new AbstractAction(UIDefaultsLookup.getString(
        "OptionPane.cancelButtonText")) {
      public void actionPerformed(ActionEvent ae) {
        setDialogResult(-1);
        setVisible(false);
        dispose();
      }
    });

    setDefaultCancelAction(cancelButton.getAction());
    setDefaultAction(okButton.getAction());
    getRootPane().setDefaultButton(okButton);
    aButtonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    return aButtonPanel;
  }

  public void pack() {
    super.pack();
    localCenter();
  }


  /**
   * Uses a null owner so the dialog can be shown on its own; pack also centers it.
   */
  public static void main(String[] args) {
    UploadhelpDlg dlg=new UploadhelpDlg(null);
    dlg.pack();
    dlg.setVisible(true);
  }
}
