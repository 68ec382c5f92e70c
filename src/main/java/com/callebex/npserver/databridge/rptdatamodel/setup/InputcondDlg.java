/*
 * Shows a modal dialog that collects query condition values for a report data model and remembers
 * them between runs. buildPanel creates one Querycondline per parameter whose input method is
 * "手工输入" or "系统参数", placing a label and editor in a two-column form. The constructor then
 * pre-fills the manual lines from conf/databridgerpt.properties, keyed as "datamodelname.colname".
 * Parameters with a hov class get a HovHandler, which builds the picker filter from the current
 * values and copies the picked row into other condition fields. onOk checks required fields,
 * writes every value back to the file and closes, while getParamvalues returns the trimmed values
 * keyed by column name.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.np.env.Configer;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CFormatTextField;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.HovListener;
import com.callebex.np.gui.control.HovcondIF;
import com.callebex.np.gui.ste.Hovdefine;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npserver.databridge.rptdatamodel.Databridgerptexector;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptparamWrap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public class InputcondDlg extends CDialogOkcancel {
  DatabridgerptdatamodelWrap datamodel = null;
  /**
   * Created in buildPanel, so initLayout must run before anything iterates it, including the
   * constructor's default-value loop.
   */
  private Querycond condList;
  RptsystemParam systemParam;
  Configer configer=null;
  public InputcondDlg(DatabridgerptdatamodelWrap rptdatamodel,RptsystemParam systemparam) throws HeadlessException {
    super(Clientframe.getClientframe(), "输入\""+rptdatamodel.datamodelname+"\"查询条件",true);
    this.datamodel = rptdatamodel;
    this.systemParam = systemparam;
    File config=new File("conf/databridgerpt.properties");
    // Must come before the loop below, because condList only exists once the panel is built.
    initLayout();
    configer = new Configer(config);
    Iterator iterator = condList.iterator();
    while(iterator.hasNext()){
      Querycondline querycondline = (Querycondline)iterator.next();
      RptparamWrap param = rptdatamodel.getParam(querycondline.getColname());
      // System-parameter lines already got their value from systemParam in buildPanel; skipping
      // them keeps a stored value from replacing it.
      if (param.inputmethod.equals("系统参数")) {
        continue;
      }
      String defaultvalue=configer.get(rptdatamodel.datamodelname+"."+querycondline.getColname());
      // A missing or empty stored value leaves the line as built, so a saved blank never clears
      // anything.
      if (defaultvalue!=null&&defaultvalue.length()>0){
        querycondline.setValue(defaultvalue);
      }
    }
  }

  void initLayout() {
    this.setLayout(new BorderLayout());
    this.add(buildPanel(),BorderLayout.CENTER);
    this.add(this.createOkcancelPane(),BorderLayout.SOUTH);
  }

  private Component buildPanel() {
    JPanel panel = new JPanel();
    CFormlayout formlayout = new CFormlayout(2,2);
    panel.setLayout(formlayout);
    condList = new Querycond();
    Iterator iterator = datamodel.params.iterator();
    while (iterator.hasNext()){
      RptparamWrap wrap = (RptparamWrap)iterator.next();
      // The empty branch acts as a filter: parameters with any other input method get no field and
      // never reach condList, onOk or getParamvalues.
      if (wrap.inputmethod.equals("手工输入") || wrap.inputmethod.equals("系统参数")) {
      }else {
        continue;
      }
      DBColumnDisplayInfo info = new DBColumnDisplayInfo(wrap.paramname,wrap.paramtype,wrap.paramname);
      // An empty hovclassname means no picker; the field must not be null.
      if (wrap.hovclassname.length()>0) {
        Hovdefine hovdefine = new Hovdefine(wrap.hovclassname,wrap.paramname);
        HashMap map = wrap.getColumnmap();
        for (Iterator iterator1 = map.keySet().iterator();iterator1.hasNext();){
          String s = (String)iterator1.next();
          String s1 = (String)map.get(s);
          hovdefine.putColpair(s,s1);
        }
        info.setHovdefine(hovdefine);
      }
      Querycondline querycondline = new Querycondline(condList,info);
      DBColumnDisplayInfo dbcolumndisplayinfo = querycondline.getDbcolumndisplayinfo();
      querycondline.getCbUse();
      condList.add(querycondline);
      // Required parameters get "*" appended to the column title, so "startdate" shows as
      // "startdate*"; the JLabel below still uses the plain paramname.
      if (wrap.mustflag) {
        String s = querycondline.getDbcolumndisplayinfo().getTitle()+"*";
        querycondline.getDbcolumndisplayinfo().setTitle(s);
      }
      JLabel label = new JLabel(wrap.paramname);
      panel.add(label);
      label.setPreferredSize(new Dimension(110,27));
      querycondline.placeComponent(panel,formlayout,true);
      if (wrap.hovclassname.length()>0) {
        HovHandler hovHandler = new HovHandler(dbcolumndisplayinfo,wrap);
        dbcolumndisplayinfo.setHovlistener(hovHandler);
        dbcolumndisplayinfo.setHovcondif(hovHandler);
      }
      // A read-only field is disabled but still read by getParamvalues and saved in onOk.
      if (wrap.readonly) {
        dbcolumndisplayinfo.getEditComponent().setEnabled(false);
      }
      bindKeys(dbcolumndisplayinfo);
      // For system parameters, initvalue is the key looked up in systemParam, not a literal
      // default.
      if (wrap.inputmethod.equals("系统参数")){
        querycondline.setValue(systemParam.getValue(wrap.initvalue));
      }
    }
    return new JScrollPane(panel);
  }

  /**
   * The size is fixed at 500x500 whatever the parameter count; the scroll pane from buildPanel
   * absorbs overflow.
   */
  public Dimension getPreferredSize() {
    return new Dimension(500,500);
  }

  class HovHandler implements HovListener,HovcondIF {
    RptparamWrap param;
    DBColumnDisplayInfo info;
    public HovHandler(DBColumnDisplayInfo info,RptparamWrap param) {
      this.info = info;
      this.param = param;
    }

    /**
     * hovcolname holds ":"-separated pairs "paramcol,formcol", and each entry must contain a
     * comma. For example, "custid,cust:custname,cname" copies row 0's custid into the condition
     * column cust and its custname into cname. Only the first result row is used.
     */
    public void on_hov(DBColumnDisplayInfo dispinfo, DBTableModel result) {
      String columns = param.hovcolname;
      String[] str = columns.split(":");
      for (int i=0;str!=null&&i<str.length;i++ ) {
        String s = str[i];
        int index = s.indexOf(",");
        String paramcol = s.substring(0,index);
        String formcol = s.substring(index+1);
        String s1 = result.getItemValue(0,paramcol);
        for (Iterator iterator = condList.iterator();iterator.hasNext();) {
          Querycondline querycondline = (Querycondline)iterator.next();
          DBColumnDisplayInfo dbcolumndisplayinfo = querycondline.getDbcolumndisplayinfo();
          // Form columns match case-insensitively, and only CFormatTextField editors are updated;
          // other editor types keep their value.
          if (dbcolumndisplayinfo.getColname().equalsIgnoreCase(formcol)) {
            if (dbcolumndisplayinfo.getEditComponent() instanceof CFormatTextField) {
              ((CFormatTextField)dbcolumndisplayinfo.getEditComponent()).setValue(s1);
            }
          }
        }
      }
    }

    /**
     * Focus changes need no action for these conditions.
     */
    public void gainFocus(DBColumnDisplayInfo dispinfo) {

    }

    public void lostFocus(DBColumnDisplayInfo dispinfo) {

    }

    /**
     * Runs hovotherwheres through buildSelectsql with the current values of all conditions and the
     * system parameters, so the picker's filter can depend on other fields. On any failure it
     * shows the error and returns "", giving no extra filter.
     */
    public String getHovOtherWheres(String colname) {
      String otherwheres = param.hovotherwheres;
      try {
        otherwheres = Databridgerptexector.buildSelectsql(datamodel,otherwheres,getParamvalues(),systemParam);
      }catch (Exception e) {
        CMessageDialog.errorMessage((Frame)null,"错误",e.getMessage());
        return "";
      }
      return otherwheres;
    }
    /**
     * Loads the hov class through DefaultNPParam.classloader and creates a new instance on each
     * call. It shows that picker with this dialog as owner and applies a non-null result through
     * on_hov. A cancelled picker (null) changes nothing, and loading errors are shown rather than
     * thrown.
     */
    public void invokeMultimdehov(String colname) {
      try {
        CHovBase base = (CHovBase)Class.forName(param.hovclassname,true,DefaultNPParam.classloader).newInstance();
        DBTableModel result = base.showDialog(InputcondDlg.this,base.getDesc(),"","","");
        if (result!=null) {
          on_hov(info,result);
        }
      }catch (Exception e) {
        CMessageDialog.errorMessage((Frame)null,"错误",e.getMessage());
      }
    }

    public boolean canInvokehov(String colname) {
      return true;
    }
  }

  /**
   * Checks lines in condList order and stops at the first required one left blank. Values before
   * it may already be put into configer, but the file is not saved and the dialog stays open.
   */
  protected void onOk() {
    for (int i=0;i<condList.size();i++){
      Querycondline querycondline = condList.get(i);
      String s = querycondline.getValue().trim();
      RptparamWrap param = this.datamodel.getParam(querycondline.getColname());
      if (param.mustflag&&s.length()==0) {
        CMessageDialog.errorMessage((Frame)null,"错误","必须输入参数:"+param.paramname);
        return;
      }
      configer.put(datamodel.datamodelname+"."+querycondline.getColname(),s);
    }
    configer.saveConfigfile();
    super.onOk();
  }

  /**
   * Reads the editors live each time and trims each value. Lines sharing a column name overwrite
   * each other, so the last one wins.
   */
  public HashMap<String,String> getParamvalues() {
    HashMap<String,String> map = new HashMap<String,String>();
    Iterator iterator  = condList.iterator();
    while (iterator.hasNext()) {
      Querycondline querycondline = (Querycondline)iterator.next();
      String s = querycondline.getValue().trim();
      map.put(querycondline.getColname(),s);
    }
    return map;
  }

  static String showHovCommand = "showhov";

  // F12 opens the hov/date/combobox picker, up/down move between condition fields
  void bindKeys(DBColumnDisplayInfo info) {
    // WHEN_FOCUSED bindings act only while this editor holds focus, so each condition field
    // carries its own F12, up and down handling.
    final JComponent editComp = info.getEditComponent();
    KeyStroke hovcond = KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, false);
    InputMap inputMap = editComp.getInputMap(JComponent.WHEN_FOCUSED);
    inputMap.put(hovcond, showHovCommand);
    editComp.getActionMap().put(showHovCommand, new HovKeyAction(showHovCommand, info));
    KeyStroke priorKey = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false);
    KeyStroke nextKey = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false);
    inputMap.put(priorKey, "priorcond");
    inputMap.put(nextKey, "nextcond");
    editComp.getActionMap().put("priorcond",new AbstractAction("priorcond") {
      public void actionPerformed(ActionEvent e) {
        Container container = editComp.getFocusCycleRootAncestor();
        // Up moves to whatever the focus traversal policy puts before this editor, while down uses
        // plain transferFocus.
        container.getFocusTraversalPolicy().getComponentBefore(container, editComp).requestFocus();
      }
    });
    editComp.getActionMap().put("nextcond",new AbstractAction("nextcond") {
      public void actionPerformed(ActionEvent e) {
        editComp.transferFocus();
      }
    });
  }

  class HovKeyAction extends AbstractAction {
    DBColumnDisplayInfo info = null;
    public HovKeyAction(String commandKey, DBColumnDisplayInfo info) {
      // Stores the command name under the "ActionCommandKey" entry, the same key bindKeys puts in
      // the input map.
      super.putValue("ActionCommandKey", commandKey);
      this.info = info;
    }

    /**
     * Tries the hov picker first, then the date dialog, then combobox selection. A date column
     * with a hov therefore opens the hov, and a plain text column does nothing on F12.
     */
    public void actionPerformed(ActionEvent e) {
      if (info.isUsehov()) {
        info.setComp1firehov(false);
        info.showHovDialog();
      }
      else if (info.getColtype().equalsIgnoreCase("date")) {
        info.setComp1firehov(false);
        info.showDatedialog();
      }
      else if (info.getEditcomptype().equals("combobox")) {
        info.selectComboboxData();
      }
    }
  }
}
