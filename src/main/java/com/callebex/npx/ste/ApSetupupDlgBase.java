package com.callebex.npx.ste;

import com.callebex.np.gui.control.CCheckBox;
import com.callebex.np.gui.control.CDialog;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.Container;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.util.Vector;

import javax.swing.JTextArea;

public class ApSetupupDlgBase extends CDialog{
  protected ApIF apif = null;
  protected JTextArea textquerycond;
  protected String roleid;
  protected Vector<Integer> editcolcannoteditrows = new Vector<Integer>();
  protected Vector<Integer> hidecolcannoteditrows = new Vector<Integer>();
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
  protected DBTableModel dmeditable = null; //可编辑的列
  protected DBTableModel dtldmhide;
  protected DBTableModel dtldmeditable;

  protected DBTableModel dmcolinit;
  protected DBTableModel dtldmcolinit;
  protected DBTableModel tinydmcolinit;

  /**
   * The dialog is modal, so callers read getOk once it closes.
   */
  public ApSetupupDlgBase(Frame owner, String title, ApIF apif) throws HeadlessException{
    super(owner, title, true);
  }

  public void setApUIDisable(DBTableModel roleapdm, DBTableModel authapdm){
    // The apname index must exist before isDisabled runs, because isDisabled looks keys up through
    // searchByindex on that index.
    roleapdm.createIndex(new String[]{"apname"});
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
    // Cleared so that repeated calls do not pile up row numbers from an earlier role.
    editcolcannoteditrows.clear();
    for (int i=0;i<roleapdm.getRowCount();i++){
      String itemValue = roleapdm.getItemValue(i, "apname");
      if (itemValue.startsWith("forbidedit_")){
        if (!roleapdm.getItemValue(i, "apvalue").equals("true")){
          continue;
        }
        // The column name is whatever follows the prefix, so "forbidedit_qty" gives "qty". Names
        // not found in dmeditable are skipped.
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
      // The first where entry wins; later ones are ignored.
      if (authapdm.getItemValue(i,"apname").equals(Apinfo.APNAME_WHERES)){
        String itemValue = authapdm.getItemValue(i,"apvalue");
        this.textquerycond.setText(itemValue);
        found = true;
        break;
      }
    }
    // Without a where entry the box is emptied, so no earlier condition stays on screen.
    if (!found){this.textquerycond.setText("");}
    for (Apinfo apinfo:apif.getParamapinfos()){
      String apname = apinfo.getApname();
      int r = roleapdm.searchColumnvalue("apname", apname);
      if (r >= 0){
        // A parameter is hidden only when the role stores exactly "0"; parameters the role lacks
        // stay visible.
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

  protected boolean isDisabled(String keyname, DBTableModel roleopdm){
    int[] rows = roleopdm.searchByindex(new String[]{keyname});
    // A key the role does not have counts as allowed. Only the first matching row is read, and
    // only the exact value "true" disables.
    if (rows==null) return false;
    return roleopdm.getItemValue(rows[0], "apvalue").equals("true");

  }

  public Vector<Apinfo> getApinfos() {
    return null;
  }

  @Override
  public void pack() {
    uimanager = null;
    super.pack();
  }

  @Override
  public Container getContentPane(){
    uimanager = null;
    return super.getContentPane();
  }

}
