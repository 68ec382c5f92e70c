/*
 * Builds a modal dialog that edits one role's access properties for the function `opid`, held as
 * `np_op_ap` rows. `buildUi` lays out the widgets and loads, by remote SQL into `dmroles`, every
 * role linked to `opid`. `loadRole` reads the chosen role's rows into `dmroleap` and copies their
 * values into the check boxes, the condition text and three column tables. `setApUIDisable` then
 * uses the current user's own rows to disable check boxes and to collect column rows the user may
 * not change. On OK, `saveApvalues` writes the widgets back into `dmroleap` through `setApvalue`
 * and sends its modified rows, and `getOk` reports the result after `dispose`.
 */
package com.callebex.npx.ste;

import com.callebex.np.gui.control.CCheckBox;
import com.callebex.np.gui.control.CDialog;
import com.callebex.np.gui.control.DBTableModel;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.util.SendHelper;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ApSetupupDlgBase extends CDialog{
  protected ApIF apif = null;
  protected JTextArea textquerycond;
  protected String roleid;
  /**
   * Row indexes into `dmeditable` whose column the current user's own role has `forbidedit_<col>`
   * set to "true"; `setApUIDisable` fills it and `EditcolApDlg` receives it.
   */
  protected Vector<Integer> editcolcannoteditrows = new Vector<Integer>();
  /**
   * Same as `editcolcannoteditrows`, but for rows of `dmhide` whose `hide_<col>` is "true" in the
   * current user's role.
   */
  protected Vector<Integer> hidecolcannoteditrows = new Vector<Integer>();
  /**
   * Becomes true only in `onOk`, which runs after a successful save; cancel or closing leaves it
   * false.
   */
  protected boolean ok = false;
  protected CCheckBox cbcannew;
  protected CCheckBox cbcandelete;
  protected CCheckBox cbcanquery;
  protected CCheckBox cbcanmodify;
  protected CCheckBox cbcansave;
  protected CCheckBox cbselfonly;
  protected CCheckBox cbcanexport;
  protected CCheckBox cbforbidreprint;

  protected CCheckBox cbcannewdtl;
  protected CCheckBox cbcandeletedtl;
  protected CCheckBox cbcanmodifydtl;
  protected CCheckBox cbforbidprintpage;

  protected ParamapSetupPanel paramapsetuppane;
  protected DBTableModel dmhide;  //hide的列
  /**
   * Despite its name, a flag of "1" here means editing is forbidden, which matches the column
   * title `禁止修改` and the `forbidedit_` property that `loadRole` and `saveApvalues` map it to.
   */
  protected DBTableModel dmeditable = null; //可编辑的列
  protected DBTableModel dtldmhide;
  protected DBTableModel dtldmeditable;

  protected DBTableModel dmcolinit;
  protected DBTableModel dtldmcolinit;
  protected DBTableModel tinydmcolinit;

  /**
   * Passes true to the superclass as the modal flag, so `setVisible(true)` blocks until `onOk` or
   * `onCancel` disposes the dialog.
   */
  public ApSetupupDlgBase(Frame owner, String title, ApIF apif) throws HeadlessException{
    super(owner, title, true);
    this.apif = apif;
  }

  protected String opid = "";
  /**
   * The `np_role_op` key of the selected role; `setApvalue` stamps it into every row it appends.
   */
  protected String roleopid = "";
  /** 所选角色在本功能上的np_op_ap行 */
  protected DBTableModel dmroleap = null;
  /**
   * Items are added in `dmroles` row order, so a combo index is also a `dmroles` row index, which
   * `loadRole` relies on.
   */
  protected JComboBox cbrole = new JComboBox();
  protected DBTableModel dmroles = null;

  /**
   * 功能opid的授权属性设置：columns是界面的列，先列出有该功能的角色，选角色后显示它的授权属性
   */
  public void buildUi(String opid, Vector<DBColumnDisplayInfo> columns) throws Exception {
    // Must be stored before the role query below and before `onButton` hands it to
    // `OpefileapSetupdlg`.
    this.opid = opid;
    cbcanquery = new CCheckBox("允许查询");
    cbcannew = new CCheckBox("允许新增");
    cbcanmodify = new CCheckBox("允许修改");
    cbcandelete = new CCheckBox("允许删除");
    cbcansave = new CCheckBox("允许保存");
    cbcanexport = new CCheckBox("允许导出");
    cbforbidreprint = new CCheckBox("禁止重打");
    textquerycond = new JTextArea(4, 50);
    paramapsetuppane = new ParamapSetupPanel(apif.getParamapinfos());
    // The first two tables use check box flags ("0"/"1"); the third uses free text for a column's
    // initial value.
    dmeditable = colmodel(columns, "禁止修改", true);
    dmhide = colmodel(columns, "隐藏", true);
    dmcolinit = colmodel(columns, "初始值", false);

    JPanel north = new JPanel();
    north.add(new JLabel("角色"));
    north.add(cbrole);
    JPanel center = new JPanel(new BorderLayout());
    JPanel cbs = new JPanel();
    for (CCheckBox cb : new CCheckBox[] { cbcanquery, cbcannew, cbcanmodify, cbcandelete, cbcansave, cbcanexport,
        cbforbidreprint })
      cbs.add(cb);
    center.add(cbs, BorderLayout.NORTH);
    JPanel condpane = new JPanel(new BorderLayout());
    condpane.add(new JLabel("查询条件"), BorderLayout.NORTH);
    condpane.add(new JScrollPane(textquerycond), BorderLayout.CENTER);
    condpane.add(paramapsetuppane, BorderLayout.SOUTH);
    center.add(condpane, BorderLayout.CENTER);
    JPanel south = new JPanel();
    south.add(button("设置可编辑列"));
    south.add(button("设置列隐藏"));
    south.add(button("设置列初始值"));
    south.add(button("电子档案授权"));
    south.add(button("确定"));
    south.add(button("取消"));
    Container cp = getContentPane();
    cp.setLayout(new BorderLayout());
    cp.add(north, BorderLayout.NORTH);
    cp.add(center, BorderLayout.CENTER);
    cp.add(south, BorderLayout.SOUTH);

    // The role list is capped at 10000 rows; `opid` goes through `literal` so quotes in it cannot
    // break the statement.
    dmroles = new RemotesqlHelper().doSelect("select r.roleid,r.rolename,ro.roleopid from np_role r,np_role_op ro"
        + " where ro.roleid=r.roleid and ro.opid=" + literal(opid) + " order by r.roleid", 0, 10000);
    for (int i = 0; i < dmroles.getRowCount(); i++)
      cbrole.addItem(dmroles.getItemValue(i, "roleid") + ":" + dmroles.getItemValue(i, "rolename"));
    // The listener is attached only after the combo is filled, so adding items does not fire
    // `loadRole`; the first role is loaded explicitly just below.
    cbrole.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        loadRole(cbrole.getSelectedIndex());
      }
    });
    // With no roles, `dmroleap` stays null, and OK then does nothing because `saveApvalues`
    // returns false.
    if (dmroles.getRowCount() > 0)
      loadRole(0);
    // 设置者自己的角色不能授出自己没有的权限
    DBTableModel myap = apmodel(ClientUserManager.getCurrentUser().getRoleid());
    if (myap != null)
      setApUIDisable(myap, dmroleap == null ? myap : dmroleap);
  }

  /**
   * Quotes and escapes a SQL string value: `O'Neil` becomes `'O''Neil'` and null becomes `''`.
   */
  static String literal(String v) {
    return "'" + (v == null ? "" : v.replace("'", "''")) + "'";
  }

  /**
   * A row a column of the screen; flag is a check box, or else a text after the line numbers
   * (ColumninitvalueDlg renders its first column as line numbers).
   */
  DBTableModel colmodel(Vector<DBColumnDisplayInfo> columns, String flagtitle, boolean checkbox) {
    // For the text variant, a `CLinenoDisplayinfo` column is placed first because
    // `ColumninitvalueDlg` shows its first column as line numbers.
    Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
    if (!checkbox)
      cols.add(new CLinenoDisplayinfo());
    DBColumnDisplayInfo c = new DBColumnDisplayInfo("colname", "varchar", "列名");
    c.setReadonly(true);
    cols.add(c);
    c = new DBColumnDisplayInfo("title", "varchar", "标题");
    c.setReadonly(true);
    cols.add(c);
    c = new DBColumnDisplayInfo("flag", "varchar", flagtitle);
    if (checkbox)
      c.setEditcomptype("checkbox");
    cols.add(c);
    DBTableModel dm = new DBTableModel(cols);
    for (DBColumnDisplayInfo col : columns) {
      // Columns of type `行号` are line-number columns of the screen, not data, so they get no row.
      if (col.getColtype().equals("行号"))
        continue;
      int r = dm.getRowCount();
      dm.appendRow();
      dm.setItemValue(r, "colname", col.getColname());
      dm.setItemValue(r, "title", col.getTitle());
      dm.setItemValue(r, "flag", checkbox ? "0" : "");
    }
    return dm;
  }

  /**
   * A `JButton`'s action command defaults to its text, so `onButton` dispatches on the button
   * titles.
   */
  JButton button(String title) {
    JButton b = new JButton(title);
    b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onButton(e.getActionCommand());
      }
    });
    return b;
  }

  /**
   * 角色roleid在本功能上的np_op_ap行，该角色没有本功能时为null
   */
  DBTableModel apmodel(String roleid) throws Exception {
    // A role not present in `dmroles` has no `roleopid` for this function, hence null.
    int r = dmroles.searchColumnvalue("roleid", roleid);
    if (r < 0)
      return null;
    DBTableModel dm = new RemotesqlHelper().doSelect("select * from np_op_ap where roleopid="
        + literal(dmroles.getItemValue(r, "roleopid")), 0, 100000);
    // Marks `apid` as the key column with sequence `np_opap_seq`, which applies to the rows
    // `setApvalue` appends.
    DBColumnDisplayInfo di = dm.getColumninfo("apid");
    di.setIspk(true);
    di.setSeqname("np_opap_seq");
    return dm;
  }

  /**
   * An index of -1, for example from an empty combo, leaves the previous state untouched.
   */
  protected void loadRole(int index) {
    if (index < 0)
      return;
    try {
      roleid = dmroles.getItemValue(index, "roleid");
      roleopid = dmroles.getItemValue(index, "roleopid");
      dmroleap = apmodel(roleid);
      // Forbid properties are stored as "true", and a missing row reads as "", so absence means
      // allowed and the box is checked; reprint is the exception, where a checked box shows the
      // forbid itself.
      cbcanquery.setSelected(!"true".equals(apvalue(Apinfo.APNAME_FORBIDQUERY)));
      cbcannew.setSelected(!"true".equals(apvalue(Apinfo.APNAME_FORBIDNEW)));
      cbcanmodify.setSelected(!"true".equals(apvalue(Apinfo.APNAME_FORBIDMODIFY)));
      cbcandelete.setSelected(!"true".equals(apvalue(Apinfo.APNAME_FORBIDDELETE)));
      cbcansave.setSelected(!"true".equals(apvalue(Apinfo.APNAME_FORBIDSAVE)));
      cbcanexport.setSelected(!"true".equals(apvalue(Apinfo.APNAME_FORBIDEXPORT)));
      cbforbidreprint.setSelected("true".equals(apvalue(Apinfo.APNAME_FORBIDREPRINT)));
      textquerycond.setText(apvalue(Apinfo.APNAME_WHERES));
      for (int i = 0; i < dmeditable.getRowCount(); i++)
        dmeditable.setItemValue(i, "flag", "true".equals(apvalue("forbidedit_" + dmeditable.getItemValue(i, "colname"))) ? "1" : "0");
      for (int i = 0; i < dmhide.getRowCount(); i++)
        dmhide.setItemValue(i, "flag", "true".equals(apvalue("hide_" + dmhide.getItemValue(i, "colname"))) ? "1" : "0");
      for (int i = 0; i < dmcolinit.getRowCount(); i++)
        dmcolinit.setItemValue(i, "flag", apvalue("initvalue_" + dmcolinit.getItemValue(i, "colname")));
      for (JCheckBox cb : paramapsetuppane.checkboxes.values())
        cb.setSelected(!"0".equals(apvalue(cb.getText())));
    } catch (Exception e) {
      // An error can stop part way, leaving some widgets showing the previous role's values.
      errorMessage("错误", e.getMessage());
    }
  }

  /**
   * Requires a loaded `dmroleap`; returns "" when the property has no row.
   */
  String apvalue(String apname) {
    int r = dmroleap.searchColumnvalue("apname", apname);
    return r < 0 ? "" : dmroleap.getItemValue(r, "apvalue");
  }

  /**
   * When no row exists and the value is "" or "false", nothing is appended, so default settings
   * create no rows. Example: `forbidnew` with value "true" and no row appends a row, while "false"
   * appends nothing. An existing row is written only when the value differs, which keeps
   * `getModifiedData` limited to real changes.
   */
  void setApvalue(String apname, String aptype, String value) {
    int r = dmroleap.searchColumnvalue("apname", apname);
    if (r < 0) {
      if (value.length() == 0 || value.equals("false"))
        return;
      r = dmroleap.getRowCount();
      dmroleap.appendRow();
      dmroleap.setItemValue(r, "roleopid", roleopid);
      dmroleap.setItemValue(r, "apname", apname);
      dmroleap.setItemValue(r, "aptype", aptype);
    }
    if (!value.equals(dmroleap.getItemValue(r, "apvalue")))
      dmroleap.setItemValue(r, "apvalue", value);
  }

  protected void onButton(String command) {
    if (command.equals("确定")) {
      if (saveApvalues())
        onOk();
    } else if (command.equals("取消")) {
      onCancel();
    } else if (command.equals("设置可编辑列")) {
      EditcolApDlg dlg = new EditcolApDlg(this, apif, dmeditable);
      dlg.setCannoteditrows(editcolcannoteditrows);
      dlg.pack();
      dlg.setVisible(true);
    } else if (command.equals("设置列隐藏")) {
      HidecolApDlg dlg = new HidecolApDlg(this, apif, dmhide);
      dlg.setCannoteditrows(hidecolcannoteditrows);
      dlg.pack();
      dlg.setVisible(true);
    } else if (command.equals("设置列初始值")) {
      ColumninitvalueDlg dlg = new ColumninitvalueDlg(this, apif, dmcolinit);
      dlg.pack();
      dlg.setVisible(true);
    } else if (command.equals("电子档案授权") && roleid != null) {
      OpefileapSetupdlg dlg = new OpefileapSetupdlg(null, "电子档案授权", roleid, opid, apif);
      dlg.pack();
      dlg.setVisible(true);
    }
  }

  /**
   * 把界面上的设置写进所选角色的np_op_ap行，用"np:保存授权属性"保存
   */
  protected boolean saveApvalues() {
    // Without a loaded role there is nothing to save, and OK stays ineffective.
    if (dmroleap == null)
      return false;
    // A checked "allow" box stores "false" for the matching forbid property; reprint below stores
    // its box directly.
    setApvalue(Apinfo.APNAME_FORBIDQUERY, "ap", cbcanquery.isSelected() ? "false" : "true");
    setApvalue(Apinfo.APNAME_FORBIDNEW, "ap", cbcannew.isSelected() ? "false" : "true");
    setApvalue(Apinfo.APNAME_FORBIDMODIFY, "ap", cbcanmodify.isSelected() ? "false" : "true");
    setApvalue(Apinfo.APNAME_FORBIDDELETE, "ap", cbcandelete.isSelected() ? "false" : "true");
    setApvalue(Apinfo.APNAME_FORBIDSAVE, "ap", cbcansave.isSelected() ? "false" : "true");
    setApvalue(Apinfo.APNAME_FORBIDEXPORT, "ap", cbcanexport.isSelected() ? "false" : "true");
    setApvalue(Apinfo.APNAME_FORBIDREPRINT, "ap", cbforbidreprint.isSelected() ? "true" : "false");
    setApvalue(Apinfo.APNAME_WHERES, "ap", textquerycond.getText().trim());
    for (int i = 0; i < dmeditable.getRowCount(); i++)
      setApvalue("forbidedit_" + dmeditable.getItemValue(i, "colname"), "ap",
          "1".equals(dmeditable.getItemValue(i, "flag")) ? "true" : "false");
    for (int i = 0; i < dmhide.getRowCount(); i++)
      setApvalue("hide_" + dmhide.getItemValue(i, "colname"), "ap",
          "1".equals(dmhide.getItemValue(i, "flag")) ? "true" : "false");
    for (int i = 0; i < dmcolinit.getRowCount(); i++)
      setApvalue("initvalue_" + dmcolinit.getItemValue(i, "colname"), "ap", dmcolinit.getItemValue(i, "flag"));
    // Parameter properties use type "param" and values "1"/"0"; "0" still appends a row, unlike
    // "false".
    for (JCheckBox cb : paramapsetuppane.checkboxes.values())
      setApvalue(cb.getText(), "param", cb.isSelected() ? "1" : "0");
    try {
      // The request carries `opid` and `roleid` as parameters, followed by only the inserted or
      // changed `np_op_ap` rows.
      ClientRequest req = new ClientRequest("np:保存授权属性");
      ParamCommand pc = new ParamCommand();
      pc.addParam("opid", opid);
      pc.addParam("roleid", roleid);
      req.addCommand(pc);
      DataCommand dc = new DataCommand();
      dc.setDbmodel(dmroleap.getModifiedData());
      req.addCommand(dc);
      ServerResponse resp = SendHelper.sendRequest(req);
      // Any reply not starting with "+OK" is reported through the exception message; false keeps
      // the dialog open.
      if (!resp.getCommand().startsWith("+OK"))
        throw new Exception(resp.getCommand());
      return true;
    } catch (Exception e) {
      errorMessage("保存授权属性失败", e.getMessage());
      return false;
    }
  }

  public void setApUIDisable(DBTableModel roleapdm, DBTableModel authapdm){
    // Builds the `apname` index that `isDisabled` searches, so it must come before those calls.
    roleapdm.createIndex(new String[]{"apname"});
    // Disabling does not change the selection; a box already set by `loadRole` keeps its value but
    // can no longer be toggled.
    if (isDisabled(Apinfo.APNAME_FORBIDNEW, roleapdm)){
      cbcannew.setEnabled(false);
    }
    if (isDisabled(Apinfo.APNAME_FORBIDMODIFY, roleapdm)){
      cbcanmodify.setEnabled(false);
    }
    if (isDisabled(Apinfo.APNAME_FORBIDDELETE, roleapdm)){
      cbcandelete.setEnabled(false);
    }
    if (isDisabled(Apinfo.APNAME_FORBIDSAVE, roleapdm)){
      cbcansave.setEnabled(false);
    }
    if (isDisabled(Apinfo.APNAME_FORBIDEXPORT, roleapdm)){
      cbcanexport.setEnabled(false);
    }
    if (isDisabled(Apinfo.APNAME_FORBIDQUERY, roleapdm)){
      cbcanquery.setEnabled(false);
    }
    if (isDisabled(Apinfo.APNAME_FORBIDREPRINT, roleapdm)){
        cbforbidreprint.setEnabled(false);
    }
    // Only properties set to "true" in the user's role restrict a row; column names missing from
    // the table are ignored.
    editcolcannoteditrows.clear();
    for (int i=0;i<roleapdm.getRowCount();i++){
      String itemValue = roleapdm.getItemValue(i, "apname");
      if (itemValue.startsWith("forbidedit_")){
        if (!roleapdm.getItemValue(i, "apvalue").equals("true")){
          continue;
        }
        String s = itemValue.substring("forbidedit_".length());
        int r = this.dmeditable.searchColumnvalue("colname",s);
        if (r>=0){
          editcolcannoteditrows.add(new Integer(r));
        }
      }
    }
    for (int i=0;i<roleapdm.getRowCount();i++){
      String itemValue = roleapdm.getItemValue(i, "apname");
      if (itemValue.startsWith("hide_")){
        if (!roleapdm.getItemValue(i, "apvalue").equals("true")){
          continue;
        }
        String s = itemValue.substring("hide_".length());
        int r = this.dmhide.searchColumnvalue("colname",s);
        if (r>=0){
          hidecolcannoteditrows.add(new Integer(r));
        }
      }
    }
    //where条件
    boolean found = false;
    for (int i = 0;i<authapdm.getRowCount() ;i++){
      if (authapdm.getItemValue(i,"apname").equals(Apinfo.APNAME_WHERES)){
        String itemValue = authapdm.getItemValue(i,"apvalue");
        this.textquerycond.setText(itemValue);
        found = true;
        break;
      }
    }
    if (!found){this.textquerycond.setText("");}
    // A parameter property set to "0" in the user's own rows is hidden from the parameter panel.
    for (Apinfo apinfo:apif.getParamapinfos()){
      String apname = apinfo.getApname();
      int r = roleapdm.searchColumnvalue("apname", apname);
      if (r >= 0){
        if (roleapdm.getItemValue(r, "apvalue").equals("0")){
          this.paramapsetuppane.hideAp(apname);
        }
      }
    }

  }

  protected void onOk(){
    ok = true;
    dispose();
  }

  protected void onCancel(){
    ok = false;
    dispose();
  }

  public boolean getOk(){return ok;}

  /**
   * Takes the first row matching the index built in `setApUIDisable`; null means the property is
   * absent, which counts as allowed.
   */
  protected boolean isDisabled(String keyname, DBTableModel roleopdm){
    int[] rows = roleopdm.searchByindex(new String[]{keyname});
    if (rows==null) return false;
    return roleopdm.getItemValue(rows[0], "apvalue").equals("true");

  }

  public Vector<Apinfo> getApinfos() {
    return apif.getParamapinfos();
  }

  @Override
  public void pack() {
    // Clears the inherited `uimanager` before delegating, here and in `getContentPane`.
    uimanager = null;
    super.pack();
  }

  @Override
  public Container getContentPane(){
    uimanager = null;
    return super.getContentPane();
  }

}
