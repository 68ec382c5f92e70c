/*
 * Sends the selected rows of a single-table or master/detail form to the server's data-bridge
 * command, then writes the server's reply back into those same rows. setupUI edits the settings in
 * a dialog and stores them as JSON in expr, and setExpr parses that JSON back into the fields, so
 * process does nothing until a non-empty expr has been set. processAddbutton adds a toolbar
 * button, and an optional hotkey, whose action command is "a_" plus btntitle; processAction
 * matches that command and calls process. process checks authorization and row validation, builds
 * a reduced DBTableModel holding only the referenced columns, sends it together with this rule's
 * JSON, and binds each returned row onto the row it came from.
 */
package com.callebex.np.rule.define;

import com.google.gson.Gson;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.gui.ste.CModelBase;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.SteActionListener;
import com.callebex.np.util.HotkeyUtils;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

import org.apache.log4j.Category;

public class Send2databridgeRule extends Rulebase {
	protected String planname="";
	protected String databridgename="";

	/**
	 * When true, process uses the detail table's selection and also binds the current master row
	 * into every row sent; when false, it uses the master table's selection.
	 */
	protected boolean senddetail=false;// 如果是详情模式(总单模式), 是否发送详情??
	protected boolean mergecall=false;
	
	protected String btntitle="";
	protected String hotkey="";
	protected boolean hotkeycontrol;
	protected boolean hotkeyalt;
	
	/**
	 * Name of an authorization value; when non-empty and the model is an Ap model, process
	 * continues only if that value is "1", "true" or "yes", ignoring case.
	 */
	protected String apname="";
	
	// 查询时的条件列表
	protected Vector<Columnassignwrap> querycols=new Vector<Columnassignwrap>();
	// 客户端对应去服务器的列表
	protected Vector<Columnassignwrap> colassigns=new Vector<Columnassignwrap>();
	

	// 服务器对比来客户端的列表
	protected Vector<Columnassignwrap> returncolassigns=new Vector<Columnassignwrap>();
	/**
	 * Command name for the ClientRequest; setExpr overwrites it with the value held in the JSON.
	 */
	protected String servercommand="npdatabridge.发送记录到数据桥";
	
	protected String otherwheres="";
	/**
	 * The single rule-type name this class handles, matched by canProcessruletype.
	 */
	protected static String[] treatableruletypes=null;
    static {
        treatableruletypes=new String[1];
        treatableruletypes[0]="发送选中记录到服务器执行数据桥";
    }
    
    public  static String[] getRuleypes(){
        return treatableruletypes;
    }
    /**
     * Exact, case-sensitive match; a null ruletype gives false, because equals(null) is false.
     */
    public static boolean canProcessruletype(String ruletype){        
        for(int i=0;treatableruletypes!=null&&i<treatableruletypes.length;i++){
            if(treatableruletypes[i].equals(ruletype)){
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean setupUI(Object caller) throws Exception{
    	 // The dialog receives this rule; only when it reports OK is expr rebuilt from the current
    	 // fields, and both paths return true.
    	 SenddatabridgesetupDlg dlg=new SenddatabridgesetupDlg(this,caller);
         dlg.pack();
         dlg.setVisible(true);
         if (dlg.isOk()) {
             expr=toGson();
         } else {
             return true;
         }

         return true;    	
    }
    /**
     * expr is blanked while Gson serializes this object, so the old JSON is not nested inside the
     * new one, and it is restored afterwards, leaving the stored expr unchanged.
     */
    public String toGson(){
        String oexpr=expr;
        expr="";
        Gson gson= new Gson();
        String newexpr= gson.toJson(this);
        expr=oexpr;
        return newexpr;
    }
	public String getPlanname() {
		return planname;
	}
	public void setPlanname(String planname) {
		this.planname = planname;
	}
	public String getDatabridgename() {
		return databridgename;
	}
	public void setDatabridgename(String databridgename) {
		this.databridgename = databridgename;
	}

	public String getBtntitle() {
		return btntitle;
	}
	public void setBtntitle(String btntitle) {
		this.btntitle = btntitle;
	}
	public String getHotkey() {
		return hotkey;
	}
	public void setHotkey(String hotkey) {
		this.hotkey = hotkey;
	}
	public boolean isHotkeycontrol() {
		return hotkeycontrol;
	}
	public void setHotkeycontrol(boolean hotkeycontrol) {
		this.hotkeycontrol = hotkeycontrol;
	}
	public boolean isHotkeyalt() {
		return hotkeyalt;
	}
	public void setHotkeyalt(boolean hotkeyalt) {
		this.hotkeyalt = hotkeyalt;
	}

	public String getApname() {
		return apname;
	}
	public void setApname(String apname) {
		this.apname = apname;
	}
	/**
	 * Returns JSON freshly built from the current fields rather than the stored expr, so changes
	 * made through setters show up here.
	 */
	@Override
	public String getExpr() {
        return toGson();
	}
	@Override
	public int process(Object caller) throws Exception {
        // An empty expr means no settings were ever loaded, so nothing is sent.
        if(expr==null||expr.length()==0){
            return 0;
        }

        int masterrow=0;
        CMdeModel mdemodel=null;
        DBTableModel master=null;
        CTable mastertable=null;
        CTable table=null;
        
    	// processAddbutton casts a CMasterModel to CSteModel, so this branch must be tested before
    	// the CSteModel one, or a master-table caller would take the single-table path.
    	if(caller instanceof CMasterModel){
	        mdemodel=((CMasterModel)caller).getMdemodel();
	    	
	    	if(apname.length()>0) {
		    	if(mdemodel instanceof CMdeModelAp){
		    		CMdeModelAp mdemodelap=(CMdeModelAp)mdemodel;
		    		String apvalue= mdemodelap.getApvalue(apname);
		    		// A missing or empty value counts as not authorized.
		    		if(!isAffirmative(apvalue)){
		                CMessageDialog.errorMessage((Frame)null,"错误","你没有"+btntitle+"授权");
		                return 0;		    			
		    		}
		    	}	    		
	    	}    		        
	        // Pending cell edits are committed first, so validation and the values sent see what
	        // the user typed.
	        mdemodel.getMasterModel().commitEdit();
	        mdemodel.getDetailModel().commitEdit();

	        // In detail mode the master's current row, model and table are kept, so master columns
	        // can be looked up and the master row refreshed after the reply.
	        if(senddetail){
	        	masterrow=mdemodel.getMasterModel().getRow();
	    		master=mdemodel.getMasterModel().getDBtableModel();
	    		mastertable= mdemodel.getMasterModel().getTable();
	        }

	    	if(!senddetail){
	            int row= mdemodel.getMasterModel().getRow();
	            if(row<0){
	                CMessageDialog.errorMessage((Frame)null,"错误","先选中总单行");
	                return 0;
	            }
	            // A non-zero result means a validation rule failed; the action stops silently,
	            // since the check itself is left to report.
	            if(mdemodel.getMasterModel().checkRowforce(row)!=0) {
	            	return 0;// 如果不通过校验规则,不让执行按钮动作.
	            }
	            table=((CMasterModel) caller).getTable();
	    	} else {
	            int row= mdemodel.getDetailModel().getRow();
	            if(row<0){
	                CMessageDialog.errorMessage((Frame)null,"错误","先选中细单行");
	                return 0;
	            }
	            if(mdemodel.getDetailModel().checkRowforce(row)!=0) {
	            	return 0;// 如果不通过校验规则,不让执行按钮动作.
	            }
	            table=mdemodel.getDetailModel().getTable();
	    	}    		        
        } else if (caller instanceof CSteModel){
            CSteModel model=(CSteModel)caller;
            model.commitEdit();
            int row= model.getRow();
            if(row<0){
                CMessageDialog.errorMessage((Frame)null,"错误","先选中行");
                return 0;
            }
            if(model.checkRowforce(row)!=0) {
            	return 0;// 如果不通过校验规则,不让执行按钮动作.
            }

            if(apname.length()>0) {
    	    	if(model instanceof CSteModelAp){
    	    		CSteModelAp modelap=(CSteModelAp)model;
    	    		String apvalue= modelap.getApvalue(apname);
    	    		if(!isAffirmative(apvalue)){
    	                CMessageDialog.errorMessage((Frame)null,"错误","你没有"+btntitle+"授权");
    	                return 0;		    			
    	    		}
    	    	}	    		
	    	}    		
            table=((CSteModel) caller).getTable();
        } else if (caller instanceof CMdeModel){

        	if(apname.length()>0) {
		    	if(caller instanceof CMdeModelAp){
		    		CMdeModelAp mdemodelap=(CMdeModelAp)caller;
		    		String apvalue= mdemodelap.getApvalue(apname);
		    		if(!isAffirmative(apvalue)){
		                CMessageDialog.errorMessage((Frame)null,"错误","你没有"+btntitle+"授权");
		                return 0;		    			
		    		}
		    	}	    		
        	}    		        	
            mdemodel=(CMdeModel)caller;
            mdemodel.getMasterModel().commitEdit();
            mdemodel.getDetailModel().commitEdit();

            if(senddetail){
            	masterrow=mdemodel.getMasterModel().getRow();
        		master=mdemodel.getMasterModel().getDBtableModel();
        		mastertable= mdemodel.getMasterModel().getTable();
            }
            
            if(!senddetail){
	            int row= mdemodel.getMasterModel().getRow();
	            if(row<0){
	                CMessageDialog.errorMessage((Frame)null,"错误","先选中总单行");
	                return 0;
	            }
	            if(mdemodel.getMasterModel().checkRowforce(row)!=0) {
	            	return 0;// 如果不通过校验规则,不让执行按钮动作.
	            }

	            table=mdemodel.getMasterModel().getTable();
            } else {
	            int row= mdemodel.getDetailModel().getRow();
	            if(row<0){
	                CMessageDialog.errorMessage((Frame)null,"错误","先选中细单行");
	                return 0;
	            }
	            if(mdemodel.getDetailModel().checkRowforce(row)!=0) {
	            	return 0;// 如果不通过校验规则,不让执行按钮动作.
	            }
	            table=mdemodel.getDetailModel().getTable();
            }            
        } else {
            throw new Exception("caller " + caller+" 一定是CSteModel或CMdeModel");
        }      
        
        if(table==null){
            return 0;
        }        
        // Every selected row is sent; the current-row check above only gates the action.
        int[] rows= table.getSelectedRows();
        if(rows==null||rows.length==0){
            CMessageDialog.warnMessage((Frame)null,"提示","选中一条或多条记录再执行\""+btntitle+"\"");
            return 0;
        }
        
        // 遍历选中的多个行,获得DBTableModel
        TableModel tablemodel= table.getModel();
        DBTableModel model=null;
        // A Sumdbmodel wrapper is unwrapped so column info and row binding use the underlying
        // DBTableModel.
        if(tablemodel instanceof Sumdbmodel){
            model= ((Sumdbmodel)tablemodel).getDbmodel();
        } else{
            model=  (DBTableModel)tablemodel;
        }

        // now build my dbmodel.
        DBColumnDisplayInfo coldisplay=null;
        Vector<DBColumnDisplayInfo> columns=new Vector<DBColumnDisplayInfo>();
        // Tracks column names already added, so a column named in several lists appears once in
        // the new model.
        HashMap<String,String> usedcolumns=new HashMap<String,String>();
        
        // Each srccolname is a template; the name is the text between the first "${" and the last
        // "}", e.g. "${custid}" gives pos 2, endpos 8, name "custid". Entries without "${" are
        // skipped, a "${" with no "}" throws, and a name not found in the selected table (or, in
        // detail mode, the master) throws.
        for(Columnassignwrap col:querycols){
            String srccolname=col.srccolname;
            int pos= srccolname.indexOf("${");
            if(pos<0) continue;
            pos+=2;
            int endpos= srccolname.lastIndexOf("}");
            if(endpos<0){
                throw new Exception("客户端列错误:"+srccolname);
            }
            String colname= srccolname.substring(pos, endpos);
            if(usedcolumns.get(colname)!=null){
                continue;
            }else{
                usedcolumns.put(colname, colname);
            }
            coldisplay= model.getColumninfo(colname);
            if(coldisplay==null){
            	if(senddetail&&master!=null){
            		coldisplay=master.getColumninfo(colname);
            		if(coldisplay==null){
            			throw new Exception("找不到列"+colname);
            		}
            	}else{
            		throw new Exception("找不到列"+colname);
            	}
            }
            columns.add(coldisplay);
        }
        // Same extraction for the outgoing assignments; columns seen in querycols are not added
        // twice.
        for(Columnassignwrap col:colassigns){
            String srccolname=col.srccolname;
            int pos= srccolname.indexOf("${");
            if(pos<0) continue;
            pos+=2;
            int endpos= srccolname.lastIndexOf("}");
            if(endpos<0){
                throw new Exception("客户端列错误:"+srccolname);
            }
            String colname= srccolname.substring(pos, endpos);
            if(usedcolumns.get(colname)!=null){
                continue;
            }else{
                usedcolumns.put(colname, colname);
            }
            coldisplay= model.getColumninfo(colname);
            if(coldisplay==null){
            	if(senddetail&&master!=null){
            		coldisplay=master.getColumninfo(colname);
            		if(coldisplay==null){
            			throw new Exception("找不到列"+colname);
            		}
            	} else{
            		throw new Exception("找不到列"+colname);
            	}
            }
            columns.add(coldisplay);
        }
        // Columns the server returns are also included, so they exist in the sent model and can be
        // bound back.
        for(Columnassignwrap col:returncolassigns){
            String srccolname=col.srccolname;
            int pos= srccolname.indexOf("${");
            if(pos<0) continue;
            pos+=2;
            int endpos= srccolname.lastIndexOf("}");
            if(endpos<0){
                throw new Exception("客户端列错误:"+srccolname);
            }
            String colname= srccolname.substring(pos, endpos);
            if(usedcolumns.get(colname)!=null){
                continue;
            }else{
                usedcolumns.put(colname, colname);
            }
            coldisplay= model.getColumninfo(colname);
            if(coldisplay==null){
            	if(senddetail&&master!=null){
            		coldisplay=master.getColumninfo(colname);
            		if(coldisplay==null){
            			throw new Exception("找不到列"+colname);
            		}
            	} else{
            		throw new Exception("找不到列"+colname);
            	}
            }
            columns.add(coldisplay);
        }

        // The model sent holds only the columns collected above, in first-seen order: querycols,
        // then colassigns, then returncolassigns.
        final DBTableModel newmodel = new DBTableModel(columns);
        HashMap<Integer,Integer> newrowtooldrow=new HashMap<Integer,Integer>();
        // Each selected row becomes one new row, filled from the source row and, in detail mode,
        // also from the master row. newrowtooldrow maps new index to source index, e.g. selected
        // rows {3, 7} become new rows 0 and 1, mapped to 3 and 7.
        for(int i=0;i<rows.length;i++){
        	int row = rows[i];
        	int newrow = newmodel.getRowCount();
        	newmodel.appendRow();
        	newmodel.bindDbmodel(newrow, model, row);
        	if(senddetail&&master!=null){
            	newmodel.bindDbmodel(newrow, master, masterrow);	            		 
        	}
        	newrowtooldrow.put(newrow,row);
        }
        
        
        // The request carries a parameter command with a placeholder and the rule's JSON under
        // "gstring", followed by the data command with the rows.
        final ClientRequest request=new ClientRequest(this.servercommand);
        final ParamCommand param=new ParamCommand();
        param.addParam("nothing","");
        request.addCommand(param);
        param.addParam("gstring", this.toGson());
       
        DataCommand datacommand=new DataCommand();
        datacommand.setDbmodel(newmodel);
        
        request.addCommand(datacommand);
        

        // 发送到服务器执行
        try{            
            Category logger=Category.getInstance(Send2databridgeRule.class);
            logger.info("开始发送数据....");
            ServerResponse response=SendHelper.sendRequest(request);
            logger.info("发送完成....");

            // On a "+OK" reply, the third command holds the returned rows; reply row i is taken to
            // match sent row i through newrowtooldrow, so the server must return rows in the order
            // they were sent.
            if(response.getCommand().startsWith("+OK")){
            	 ParamCommand responseparam=(ParamCommand)response.commandAt(1);	            		 
            	 DataCommand dataresponse=(DataCommand)response.commandAt(2);	            		 
            	 DBTableModel dbresponse=dataresponse.getDbmodel();

            	 for(int i=0;i<dbresponse.getRowCount();i++){
            		 int saveresult= dbresponse.getRecordThunk(i).getSaveresult();
            		 String savemessage=dbresponse.getRecordThunk(i).getSavemessage();
            		 
            		 int oldrow = newrowtooldrow.get(i);
            		 // The row's dbstatus is saved before binding the reply values and restored
            		 // afterwards, so the update does not change the row's edit status.
            		 int oldstatus = model.getRecordThunk(oldrow).getDbstatus();
            		 
            		 model.bindDbmodel(oldrow, dbresponse, i);
            		 
                     if(senddetail){
                         // Every reply row is bound onto the same master row, so with several rows
                         // the last reply's values end up there.
                         master.bindDbmodel(masterrow, dbresponse, i);	//把信息也显示到主单上表格上
                         mastertable.tableChanged(new TableModelEvent(master,masterrow));
                         master.getRecordThunk(masterrow).setSaveresult(saveresult, savemessage);                            
                     }	
            		 
            		 model.getRecordThunk(oldrow).setDbstatus(oldstatus);
            		 model.getRecordThunk(oldrow).setSaveresult(saveresult, savemessage);

            		 // Derived columns of the updated row are recalculated on the model that owns
            		 // the table that was sent.
            		 if(caller instanceof CSteModel){
            			 ((CSteModel)caller).recalcColumn(oldrow);
            		 }else if(caller instanceof CMdeModel){
            			 if(!senddetail){
                		     ((CMdeModel)caller).getMasterModel().recalcColumn(oldrow);
            			 }else{
                		     ((CMdeModel)caller).getDetailModel().recalcColumn(oldrow);
            			 }
            		 }
            		 // Each updated row is redrawn, then the whole table is repainted once after
            		 // the loop.
            		 table.tableChanged(new TableModelEvent(model,oldrow));
            	 }
            	 table.repaint();
 
                return 0;	
            	 
            } else {
                // Any non-OK reply text becomes an exception, which the catch below logs and
                // shows.
                throw new Exception(response.getCommand());
            }

            
        }catch(Exception e){
                // Every failure during sending or binding is logged and shown, and process still
                // returns 0.
                Category.getInstance(Send2databridgeRule.class).error("Error",e);
                CMessageDialog.errorMessage((Frame)null,"错误",e.getMessage());
                return 0;	        	     
        }
	}
    /**
     * Case-insensitive, e.g. "Yes" and "TRUE" pass, while "y", "0" and null fail.
     */
    static boolean isAffirmative(String affirmativestr){
    	if(affirmativestr==null||affirmativestr.length()==0)return false;
    	
    	return affirmativestr.equalsIgnoreCase("1")
    				  ||affirmativestr.equalsIgnoreCase("true")
    				  ||affirmativestr.equalsIgnoreCase("yes");
    }
	/**
	 * For a master-table caller the parent frame is cast to MdeFrame, so the hotkey action targets
	 * the whole master/detail model rather than just the master table.
	 */
	@Override
	public void processAddbutton(Object caller) throws Exception {
		
    	CStetoolbar stetoolbar=null;
    	JFrame parentframe=null;
    	CModelBase currentmodel=null;
    	
    	if(caller instanceof CMasterModel){ 		
	        stetoolbar=findStetoolbar(((CSteModel)caller).getRootpanel());
	        parentframe=((CSteModel)caller).getParentFrame();
	        currentmodel=((MdeFrame)parentframe).getCreatedMdemodel();	        
    	} else if (caller instanceof CSteModel){
	        stetoolbar=findStetoolbar(((CSteModel)caller).getRootpanel());
	        parentframe=((CSteModel)caller).getParentFrame();
	        currentmodel=((CSteModel)caller);     	
        } else if (caller instanceof CMdeModel){
	        stetoolbar=findStetoolbar(((CMdeModel)caller).getMasterModel().getRootpanel());
	        parentframe=((CMdeModel)caller).getParentFrame();
	        currentmodel=((CMdeModel)caller);
        } else {
            throw new Exception("caller " + caller+" 一定是CSteModel或CMdeModel");
        }        
		// Without a toolbar, neither the button nor the hotkey is added.
		if(stetoolbar==null){
			return;
		}
        String title=btntitle;
        // processAction recognizes the button by this "a_"-prefixed command, so two rules with the
        // same btntitle would share it.
        String actioncommand="a_"+title;
        addButton(stetoolbar,title,"",actioncommand);

        // 设置快捷键
        String hotkey=this.hotkey;
        // Alt and Ctrl flags are OR-ed into one modifier mask, e.g. both set gives ALT_MASK |
        // CTRL_MASK.
        int modifier=0;
        if(this.hotkeyalt){
            modifier|=KeyEvent.ALT_MASK;
        }
        if(this.hotkeycontrol){
            modifier|=KeyEvent.CTRL_MASK;
        }

        // A keycode of 0 or less means the hotkey text is not recognized and no key is bound. The
        // binding is placed on the content pane in WHEN_IN_FOCUSED_WINDOW, so it fires from
        // anywhere in the window and dispatches the same action command through SteActionListener.
        if(hotkey.length()>0){
           final int keycode=HotkeyUtils.getKeycode(hotkey);
           if(keycode>0){
               final KeyStroke mykey=KeyStroke.getKeyStroke(keycode,modifier,false);
               final JComponent jp=(JComponent)parentframe.getContentPane();
               jp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(mykey, actioncommand);
               jp.getActionMap().put(actioncommand, new SteActionListener(actioncommand,currentmodel));
           }
        }		
	}

	@Override
	public int processAction(Object caller, ActionEvent e) {
		// -1 tells the caller this rule did not handle the event, so other commands pass through;
		// a failed process also returns -1 after showing the error.
		if (!("a_"+btntitle).equals(e.getActionCommand())) {
			return -1;
		}
		try{
        process(caller );
        return 0;
		}catch(Exception exp){
        Category.getInstance(SendrowInfo.class).error("Error",exp);
        CMessageDialog.errorMessage((Frame)null,"错误",exp.getMessage());
        return -1;
		}
	}
	@Override
	public void setExpr(String expr) {
		this.expr = expr;
		if(expr.length()>0){
			Gson gson= new Gson();
			Send2databridgeRule dbrule=gson.fromJson(expr, Send2databridgeRule.class);

			servercommand=dbrule.servercommand;
			apname=dbrule.apname;
			this.btntitle=dbrule.btntitle;
			this.databridgename=dbrule.databridgename;
			this.hotkey=dbrule.hotkey;
			this.hotkeyalt=dbrule.hotkeyalt ;
			this.hotkeycontrol=dbrule.hotkeycontrol;
			this.planname=dbrule.planname;
			
			// The lists are taken over from the parsed instance, not merged with the current ones.
			this.colassigns=dbrule.colassigns;
			this.querycols=dbrule.querycols;
			this.mergecall=dbrule.mergecall;
			this.senddetail=dbrule.senddetail;
			this.returncolassigns=dbrule.returncolassigns;
			
			this.otherwheres=dbrule.otherwheres;
		}
	}
	public boolean isMergecall() {
		return mergecall;
	}
	public void setMergecall(boolean mergecall) {
		this.mergecall = mergecall;
	}
	public Vector<Columnassignwrap> getQuerycols() {
		return querycols;
	}
	public void setQuerycols(Vector<Columnassignwrap> querycols) {
		this.querycols = querycols;
	}
	public Vector<Columnassignwrap> getColassigns() {
		return colassigns;
	}
	public void setColassigns(Vector<Columnassignwrap> colassigns) {
		this.colassigns = colassigns;
	}
	public boolean isSenddetail() {
		return senddetail;
	}
	public void setSenddetail(boolean senddetail) {
		this.senddetail = senddetail;
	}
	public Vector<Columnassignwrap> getReturncolassigns() {
		return returncolassigns;
	}
	public String getServercommand() {
		return servercommand;
	}
	public void setServercommand(String servercommand) {
		this.servercommand = servercommand;
	}
	public String getOtherwheres() {
		return otherwheres;
	}
	public void setOtherwheres(String otherwheres) {
		this.otherwheres = otherwheres;
	}
 
}
