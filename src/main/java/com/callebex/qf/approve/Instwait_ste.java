/*
 * Lists the pending approval entries the current user may act on, and lets them approve, reject or
 * open the underlying document. buildSelectSql limits the view np_qf_instance_wait_v to rows whose
 * employeeid or roleid matches the logged-in user, ANDed with the permission filter and any caller
 * filter, and onstartRun runs that query straight away. Toolbar buttons, Alt-key shortcuts and
 * double-click lead to passSelected, refuseSelected and openOriginal. The first two ask for a
 * reason in ApprovemsgInputDlg, run runFlowAction on each selected row using its opid, docid and
 * pid columns, and then requery the list.
 */
package com.callebex.qf.approve;

import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.gui.ste.CModelBase;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npx.ap.Aphelper;
import com.callebex.npx.ste.Apinfo;
import com.callebex.npx.ste.CSteModelAp;
import com.callebex.qf.common.Qfoprunner;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.apache.log4j.Category;

 public class Instwait_ste extends CSteModelAp {
  Category logger = Category.getInstance(Instwait_ste.class);

  public Instwait_ste(CFrame parentframe) throws HeadlessException {
    super(parentframe, "待审信息");
    // The shortcuts are registered on the parent frame's content pane, so getParentFrame must
    // already return that frame once the superclass constructor has finished.
    bindShortcuts();
  }

  /**
   * 数据库表名必须实现
   * 再建议子类把它定义为public static final
   * @return String
   */
  public String getTablename(){
	  return "np_qf_instance_wait_v";
	  }

	
	public String getSaveCommandString(){
		return "com.callebex.qf.approve.Instwait_ste.xxxx";
	}
	/**
	 * 普通动作行为处理
	 * @param command String
	 * @return int
	 */
	protected int on_actionPerformed(String command){
		// Commands are matched on the exact labels added in createToolbar; a handled command
		// returns 0, and anything else goes to the superclass.
		if(command.equals("审批通过")){
			this.passSelected();
			return 0;
		}else if(command.equals("审批驳回")){
			refuseSelected();
			return 0;
		}else if(command.equals("查询原单")){
			openOriginal();
			return 0;
		}
		return super.on_actionPerformed(command);
	}
	private void openOriginal(){
		  // A negative row means there is no current row, so nothing is opened and no message is
		  // shown.
		  int r=this.getRow();
		  if(r<0)return;
		  String opid=dbmodel.getItemValue(r,"opid");
		  String docid = dbmodel.getItemValue(r,"docid");
		  COpframe opframe = null;
		  try {
			  // Opens the operation's own window for the row's opid. Any failure is logged and
			  // shown, and no document is retrieved.
			  opframe=Clientframe.getClientframe().runOp(opid,false,true);
		  }catch(Exception ex){
			  logger.error("error",ex);
			  this.errorMessage("错误",ex.getMessage());
			  return;
		  }         
		//查询到单据
		  if(opframe instanceof Steframe){
			  Steframe f=(Steframe)opframe;
		      CSteModel model=f.getCreatedStemodel();
		      model=f.getCreatedStemodel();
		      model.doRetrieve(model.getDBtableModel().getPkcolname()+"='"+quoteLiteral(docid)+"'");
		      
		  }else if(opframe instanceof MdeFrame){
		      CSteModel model = ((MdeFrame)opframe).getCreatedMdemodel().getMasterModel();
		      model.doRetrieve(model.getDBtableModel().getPkcolname()+"='"+quoteLiteral(docid)+"'");
		  }
		  
		      

            
	}
	private static String quoteLiteral(String value){
		// Doubles each single quote so the value can sit inside a SQL string literal, e.g. O'Neil
		// becomes O''Neil. Null stays null, which the callers' string appends then write as the
		// text null.
		return value==null?null:value.replace("'","''");
	}
//缺省双击行为
  public void on_doubleclick(int row, int col){
	  openOriginal();
  }
  
  private void passSelected(){
      // The selection is captured before the dialog opens; on Cancel no row is touched and no
      // requery happens.
      int[] rows=table.getSelectedRows();
      ApprovemsgInputDlg dlg=new ApprovemsgInputDlg(this.getParentFrame(),"输入审批通过理由");
      dlg.pack();
      dlg.setVisible(true);
      if(!dlg.isOk())return;
      String msg=dlg.getMessage();
      // The same reason text is applied to every selected row, in selection order.
      for(int i=0;rows!=null&&i<rows.length;i++){
          passRow(rows[i],msg);
      }
      // Reloads the list once, after all rows have been handled, so it reflects their new state.
      this.doRequery();
  }
  void passRow(int r,String msg){
      // Reads the row's opid, docid and pid columns and applies the approve action; refuseRow
      // mirrors this with the reject action.
      runFlowAction(dbmodel.getItemValue(r,"opid"),
                    dbmodel.getItemValue(r,"docid"),dbmodel.getItemValue(r,"pid"),
                    "审批通过",msg);
  }
  /**
   * 执行一个流程动作，如审批通过、审批驳回
   * @param opid String
   * @param docid String
   * @param pid String
   * @param action String
   * @param msg String
   */
  void runFlowAction(String opid,String docid,String pid,String action,String msg) {
	  // Loads the operation's model through Qfoprunner, retrieves the single document by primary
	  // key, makes its first row current and only then fires doQfaction. The finally block
	  // restores the cursor whichever path returns.
	  CModelBase opmodel=null;
	  try{
		  setWaitCursor();
		  try {
			  // If the operation cannot be loaded, the error is shown and this row is skipped; the
			  // finally block still resets the cursor.
			  opmodel=Qfoprunner.getInstance().runOp(opid);
		  }catch(Exception ex){
			  this.errorMessage("错误",ex.getMessage());
			  return;
		  }
		  if(opmodel instanceof CSteModel){
			  CSteModel model=(CSteModel)opmodel;
			  // The query thread is switched off before doRetrieve so that the row count checked
			  // just after it reflects the finished retrieve.
			  model.setUsequerythread(false);
			  StringBuffer sb=new StringBuffer();
			  sb.append(model.getDBtableModel().getPkcolname());
			  sb.append("='").append(quoteLiteral(docid)).append("'");
			  model.doRetrieve(sb.toString());
			  // A docid that no longer matches any row is skipped silently, with no action and no
			  // message.
			  if(model.getDBtableModel().getRowCount()==0){
				  return;
			  }
			  model.setRow(0);
		  }else if(opmodel instanceof CMdeModel){
			  CMdeModel model=(CMdeModel)opmodel;
			  model.setUsequerythread(false);
			  // For a master-detail operation, only the master model is filtered and positioned,
			  // and the query-thread flag is cleared on both the container and its master.
			  CSteModel mastermodel=model.getMasterModel();
			  mastermodel.setUsequerythread(false);
			  StringBuffer sb=new StringBuffer();
			  sb.append(mastermodel.getDBtableModel().getPkcolname());
			  sb.append("='").append(quoteLiteral(docid)).append("'");
			  mastermodel.doRetrieve(sb.toString());
			  if(mastermodel.getDBtableModel().getRowCount()==0){
				  return;
			  }
                      mastermodel.setRow(0);
		  }
		  // The action name and reason text pass through unchanged; the model carries the document
		  // row made current above.
		  opmodel.doQfaction(pid,action,msg);
	  }finally{
		  setDefaultCursor();
	  }
  }

  void refuseRow(int r,String msg){
      runFlowAction(dbmodel.getItemValue(r,"opid"),
                    dbmodel.getItemValue(r,"docid"), dbmodel.getItemValue(r,"pid"),
                    "审批驳回",msg);
  }
  void refuseSelected(){
      int[] rows=table.getSelectedRows();
      ApprovemsgInputDlg dlg=new ApprovemsgInputDlg(this.getParentFrame(),"输入审批驳回理由");
      dlg.pack();
      dlg.setVisible(true);
      if(!dlg.isOk())return;
      String msg=dlg.getMessage();
      for(int i=0;rows!=null&&i<rows.length;i++){
    	  refuseRow(rows[i],msg);
      }
      this.doRequery();
  }

  public String buildSelectSql(String wheres){
	  // The permission filter from the Apinfo wheres value is cleaned by Aphelper.filterApwheres
	  // and bracketed, so its own or-terms cannot escape the surrounding and.
	  String apwhere=this.getApvalue(Apinfo.APNAME_WHERES);
	  if(apwhere==null){
		  apwhere="";
	  }
	  apwhere=Aphelper.filterApwheres(apwhere);
	  if(apwhere.length()>0){
		  apwhere="("+apwhere+")";
	  }
	  
	  String sqlwheres="";
	  if(apwhere.length()>0){
		  sqlwheres+=apwhere;
	  }
	  // wheres must not be null; an empty string adds nothing. Example: a permission filter of a=1
	  // or b=2 with wheres c=3 gives (a=1 or b=2) and c=3.
	  if(wheres.length()>0){
		  if(sqlwheres.length()>0){
			  sqlwheres+=" and ";
		  }
		  sqlwheres+=wheres;
	  }
      StringBuffer sb=new StringBuffer();
      // distinct drops repeated identical rows returned by the view.
      sb.append("select distinct ");
      sb.append("instid,\n");
	  sb.append("instdtlid,\n");
	  sb.append("pid,\n");
	  sb.append("opid,\n");
	  sb.append("docid,\n");
	  sb.append("nodeid,\n");
	  sb.append("levelid,\n");
	  sb.append("pname,\n");
	  sb.append("opname,\n");
	  sb.append("credate,\n");
	  sb.append("entrydesc,deptid,deptname from ");
      sb.append(getTablename()).append(" where ");
      //处理用户共用的问题
      sb.append("(employeeid=").append(ClientUserManager.getCurrentUser().getUserid());
      //加上角色的流程动作
      sb.append(" or roleid="+ClientUserManager.getCurrentUser().getRoleid());
      sb.append(")");
      if(sqlwheres.length()>0){
		  sb.append(" and ").append(sqlwheres);
	  }
      String result=sb.toString();
	 logger.debug(result);
     return result;
  }
  /**
   * 捆绑常用的快捷键
   */
  private void bindShortcuts(){
	  // The bindings use WHEN_ANCESTOR_OF_FOCUSED_COMPONENT on the content pane, so they fire
	  // wherever focus is inside the frame. The cast requires the content pane to be a JComponent.
	  JComponent contentPane=(JComponent)this.getParentFrame().getContentPane();
      InputMap inputmap=contentPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      inputmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_P,
              KeyEvent.ALT_MASK, false), "qfpass");
      inputmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R,
              KeyEvent.ALT_MASK, false), "qfrefuse");
      inputmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_T,
              KeyEvent.ALT_MASK, false), "qfturn");
      ActionMap actionmap=contentPane.getActionMap();
      // Alt+P runs passSelected, Alt+T and Alt+R run refuseSelected.
      actionmap.put("qfpass",new AbstractAction(){
			public void actionPerformed(
					ActionEvent e) {
				passSelected();
			}
      	});
      actionmap.put("qfrefuse",new AbstractAction(){
			public void actionPerformed(
					ActionEvent e) {
				refuseSelected();
			}
      	});
      actionmap.put("qfturn",new AbstractAction(){
			public void actionPerformed(
					ActionEvent e) {
				refuseSelected();
			}
      	});
  }
  /**
   * Loads the pending list at start with an empty extra filter, so only the user and permission
   * conditions apply.
   */
  public void onstartRun(){
      super.onstartRun();
      this.doQuery("");
  }

	protected CStetoolbar createToolbar() {
		// Each button's command equals its label, which is what on_actionPerformed matches.
		CStetoolbar tb = super.createToolbar();
		tb.addCommandbutton("审批通过", "审批通过");
		tb.addCommandbutton("审批驳回", "审批驳回");
		tb.addCommandbutton("查询原单", "查询原单");
		return tb;
	}
}
