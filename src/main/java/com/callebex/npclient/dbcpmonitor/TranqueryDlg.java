/*
 * Shows the modal form for filtering the transaction list: text fields for ids, names, class and a
 * minimum duration, plus three radio groups for commit, connection-close and cursor-close state.
 * The dialog edits the TranqueryParam it is given in place. fillFields copies the parameter into
 * the controls when the dialog is built, and readFields copies them back when the user confirms,
 * so the caller sees the new values in the same object.
 */
package com.callebex.npclient.dbcpmonitor;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CPlainTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class TranqueryDlg extends CDialogOkcancel {
  /**
   * Owned by the caller and changed in place by readFields.
   */
  TranqueryParam param = null;
  CNumberTextField tranIdField = null;
  CNumberTextField sessionIdField = null;
  CNumberTextField employeeIdField = null;
  CNumberTextField elapsedSecondsField = null;
  CPlainTextField tranNameField = null;
  CPlainTextField classNameField = null;
  JRadioButton commitAllRadio;
  JRadioButton commitOnlyRadio;
  JRadioButton rollbackOnlyRadio;
  JRadioButton connectAllRadio;
  JRadioButton connectClosedRadio;
  JRadioButton connectOpenRadio;
  JRadioButton cursorAllRadio;
  JRadioButton cursorClosedRadio;
  JRadioButton cursorOpenRadio;

  /**
   * initLayout must run before fillFields, because the controls that fillFields writes to are
   * created during layout.
   */
  public TranqueryDlg(Frame parent, TranqueryParam param) {
    super(parent, "查询条件", true);
    this.param = param;
    this.initLayout();
    this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    this.localCenter();
    this.fillFields();
  }
  void initLayout() {
    Container contentpane = getContentPane();
    contentpane.setLayout(new BorderLayout());
    contentpane.add(this.createFormPanel(), BorderLayout.CENTER);
    contentpane.add(this.createOkcancelPane(), BorderLayout.SOUTH);
  }
  /**
   * Each row is a label followed by its controls, and a CFormlineBreak constraint on the last
   * control ends the row. Each of the three button groups keeps its radio buttons mutually
   * exclusive.
   */
  Component createFormPanel() {
    JPanel fpanel = new JPanel();
    CFormlayout formlayout = new CFormlayout(2,2);
    fpanel.setLayout(formlayout);
    Dimension fsize = new Dimension(100,27);
    fpanel.add(new JLabel("事务ID"));
    tranIdField = new CNumberTextField(0);
    tranIdField.setPreferredSize(fsize);
    fpanel.add(tranIdField,new CFormlineBreak());

    fpanel.add(new JLabel("会话ID"));
    sessionIdField = new CNumberTextField(0);
    sessionIdField.setPreferredSize(fsize);
    fpanel.add(sessionIdField,new CFormlineBreak());

    fpanel.add(new JLabel("事务名"));
    tranNameField = new CPlainTextField();
    tranNameField.setPreferredSize(fsize);
    fpanel.add(tranNameField,new CFormlineBreak());

    fpanel.add(new JLabel("人员ID"));
    employeeIdField = new CNumberTextField(0);
    employeeIdField.setPreferredSize(fsize);
    fpanel.add(employeeIdField,new CFormlineBreak());

    fpanel.add(new JLabel("java类"));
    classNameField =  new CPlainTextField();
    classNameField.setPreferredSize(fsize);
    fpanel.add(classNameField,new CFormlineBreak());

    fpanel.add(new JLabel("超过秒"));
    elapsedSecondsField = new CNumberTextField(4);
    elapsedSecondsField.setPreferredSize(fsize);
    fpanel.add(elapsedSecondsField, new CFormlineBreak());

    ButtonGroup btngrp1 = new ButtonGroup();
    fpanel.add(new JLabel("提交"));
    commitAllRadio = new JRadioButton("所有");
    btngrp1.add(commitAllRadio);
    fpanel.add(commitAllRadio);
    commitOnlyRadio = new JRadioButton("仅提交");
    btngrp1.add(commitOnlyRadio);
    fpanel.add(commitOnlyRadio);
    rollbackOnlyRadio = new JRadioButton("仅回滚");
    btngrp1.add(rollbackOnlyRadio);
    fpanel.add(rollbackOnlyRadio, new CFormlineBreak());

    fpanel.add(new JLabel("连接"));
    ButtonGroup btngrp2 = new ButtonGroup();
    connectAllRadio = new JRadioButton("所有");
    btngrp2.add(connectAllRadio);
    fpanel.add(connectAllRadio);
    connectClosedRadio = new JRadioButton("仅关闭");
    btngrp2.add(connectClosedRadio);
    fpanel.add(connectClosedRadio);
    connectOpenRadio = new JRadioButton("仅未关");
    btngrp2.add(connectOpenRadio);
    fpanel.add(connectOpenRadio, new CFormlineBreak());

    fpanel.add(new JLabel("游标"));
    ButtonGroup btngrp3 = new ButtonGroup();
    cursorAllRadio = new JRadioButton("所有");
    btngrp3.add(cursorAllRadio);
    fpanel.add(cursorAllRadio);
    cursorClosedRadio = new JRadioButton("仅关闭");
    btngrp3.add(cursorClosedRadio);
    fpanel.add(cursorClosedRadio);
    cursorOpenRadio = new JRadioButton("仅未关");
    btngrp3.add(cursorOpenRadio);
    fpanel.add(cursorOpenRadio, new CFormlineBreak());

    return fpanel;
  }

  /**
   * Each flag maps -1 to the second choice (rollback only, or not closed), 1 to the "仅提交" or "仅关闭"
   * choice, and any other value to "所有". For example, a commitflag of 2 read from file shows "所有".
   */
  void fillFields() {
    this.tranIdField.setText(param.tranid);
    this.sessionIdField.setText(param.sessionid);
    this.employeeIdField.setText(param.employeeid);
    this.tranNameField.setText(param.tranname);
    this.classNameField.setText(param.classname);
    this.elapsedSecondsField.setText(param.greatethantime);
    if (param.commitflag == -1) {
      rollbackOnlyRadio.setSelected(true);
    } else if (param.commitflag == 1) {
      commitOnlyRadio.setSelected(true);
    } else {
      commitAllRadio.setSelected(true);
    }
    if (param.closeflag == -1) {
      connectOpenRadio.setSelected(true);
    } else if (param.closeflag == 1) {
      connectClosedRadio.setSelected(true);
    } else {
      connectAllRadio.setSelected(true);
    }
    if (param.cursorcloseflag == -1) {
      cursorOpenRadio.setSelected(true);
    } else if (param.cursorcloseflag == 1) {
      cursorClosedRadio.setSelected(true);
    } else {
      cursorAllRadio.setSelected(true);
    }
  }
  /**
   * Text is trimmed and stored as strings. The radio choices are encoded back as -1, 1 or 0, the
   * reverse of fillFields, so an out-of-range flag read from file is saved as 0.
   */
  void readFields() {
    param.tranid = tranIdField.getText().trim();
    param.sessionid = sessionIdField.getText().trim();
    param.employeeid = employeeIdField.getText().trim();
    param.tranname = tranNameField.getText().trim();
    param.classname = classNameField.getText().trim();
    param.greatethantime = elapsedSecondsField.getText().trim();
    if (this.rollbackOnlyRadio.isSelected()) {
      param.commitflag = -1;
    } else if (this.commitOnlyRadio.isSelected()) {
      param.commitflag = 1;
    } else {
      param.commitflag = 0;
    }
    if (connectOpenRadio.isSelected()) {
      param.closeflag = -1;
    } else if (connectClosedRadio.isSelected()) {
      param.closeflag = 1;
    } else {
      param.closeflag = 0;
    }
    if (cursorOpenRadio.isSelected()) {
      param.cursorcloseflag = -1;
    } else if (cursorClosedRadio.isSelected()) {
      param.cursorcloseflag = 1;
    } else {
      param.cursorcloseflag = 0;
    }
  }
  /**
   * readFields runs before super.onOk, so the parameter already holds the new values when the
   * caller checks isOk.
   */
  protected void onOk() {
    readFields();
    super.onOk();
  }
  /**
   * The query button is registered through addEnterkeyConfirm, and the clear and cancel buttons
   * through addEnterkeyTraver.
   */
  protected JPanel createOkcancelPane() {
    JPanel buttonpane = new JPanel();
    buttonpane.setLayout(new FlowLayout(FlowLayout.CENTER));
    AbstractAction okact = new AbstractAction("查询") {
      public void actionPerformed(ActionEvent evt) {
        onOk();
      }
    };
    JButton btnok = new JButton(okact);
    addEnterkeyConfirm(btnok);
    buttonpane.add(btnok);
    AbstractAction clearact = new AbstractAction("清空") {
      public void actionPerformed(ActionEvent evt) {
        clearFields();
      }
    };
    JButton btnclear = new JButton(clearact);
    addEnterkeyTraver(btnclear);
    buttonpane.add(btnclear);
    AbstractAction cancelact = new AbstractAction("取消") {
      public void actionPerformed(ActionEvent evt) {
        dispose();
      }
    };
    JButton btncancel = new JButton(cancelact);
    addEnterkeyTraver(btncancel);
    buttonpane.add(btncancel);
    return buttonpane;
  }
  /**
   * Empties every text field and sets each radio group back to "所有". The shared parameter changes
   * only when the user confirms the dialog.
   */
  void clearFields() {
    tranIdField.setText("");
    sessionIdField.setText("");
    employeeIdField.setText("");
    tranNameField.setText("");
    classNameField.setText("");
    elapsedSecondsField.setText("");
    commitAllRadio.setSelected(true);
    connectAllRadio.setSelected(true);
    cursorAllRadio.setSelected(true);
  }
}
