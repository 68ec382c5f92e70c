/*
 * Client model pairing the Opefiles_ste master list of functions with the Opefiles_detail file
 * classes, linked by opid. It handles three toolbar commands: adding functions from a picker,
 * asking the server to recount files for selected functions, and editing the image size limit kept
 * in np_param. Saving goes through the command named by getSaveCommandString, after a client cache
 * refresh and a check for duplicate class names.
 */
package com.callebex.efiles.opefiles;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.ste.CSteModelListenerAdaptor;
import com.callebex.np.util.ChangepointClientCache;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.mde.CMdeModelAp;

import java.awt.Frame;
import java.awt.HeadlessException;
import java.util.HashMap;

import javax.swing.JOptionPane;

import org.apache.log4j.Category;

public class Opefiles_mde extends CMdeModelAp {
	Category mdeLog = Category.getInstance(Opefiles_mde.class);

	public Opefiles_mde(CFrame f, String t) throws HeadlessException {
		super(f, t);
		this.mastermodel.addActionListener(new MasterClickListener());
	}

	protected CMasterModel createMastermodel() {
		return new Opefiles_ste(this.frame, "", this);
	}

	protected CDetailModel createDetailmodel() {
		return new Opefiles_detail(this.frame, "", this);
	}

	

	public String getMasterRelatecolname() {
		return "opid";
	}

	public String getDetailRelatecolname() {
		return "opid";
	}

	public String getSaveCommandString() {
		return "com.callebex.efiles.opefiles.Opefiles_ste.保存功能电子档案设置";
	}

	/**
	 * These command strings match the buttons added in Opefiles_ste.createToolbar; any other
	 * command goes to the inherited handler.
	 */
	protected int on_actionPerformed(String actionCommand) {
		if ("增加功能".equals(actionCommand)) {
			addFunctions();
			return 0;
		}else if ("重算文件数".equals(actionCommand)) {
			recalcFileCount();
			return 0;
		}else if ("图片大小限制".equals(actionCommand)) {
			setImageSizeLimit();
			return 0;
		}
		
		return super.on_actionPerformed(actionCommand);
	}
	
	 void addFunctions(){
		 EfileOp_hov opdlg=new  EfileOp_hov();
		 DBTableModel dt=opdlg.showDialog((Frame)null,"选功能", "opcode", "", "");
		 // A cancelled or empty pick returns without touching the master rows.
		 if(dt==null||dt.getRowCount()==0)return;
		 DBTableModel mm=this.getMasterModel().getDBtableModel();
		 int [] xrow=opdlg.getDlgtable().getSelectedRows();
		 DBTableModel odm=(DBTableModel)opdlg.getDlgtable().getModel();
		 int firstrow=-1;
		 // Selected rows are read from the dialog table itself rather than from the returned
		 // model; an opid already in the master list is skipped, so picking it twice adds one row.
		 for(int i=0;xrow!=null&&i<xrow.length;i++){
			 int drow=xrow[i];
			 String opid=odm.getItemValue(drow, "opid");
			 String opname=odm.getItemValue(drow, "opname");
			 int smrow= mm.searchColumnvalue("opid", opid);
			 if(smrow<0){
				int row=mm.getRowCount();
				// firstrow remembers the first appended row so it can be selected after the
				// refresh; it stays -1 when every pick was already present.
				if(firstrow<0)firstrow=row;
				mm.appendRow();
				mm.setItemValue(row, "opid", opid);
				mm.setItemValue(row, "opname", opname);
				 mm.setItemValue(row, "useefiles", "1");
			 }
			 
		 }
		 this.getMasterModel().tableChanged();
		 this.getDetailModel().tableChanged();
		 if(firstrow>=0){
			 this.getMasterModel().getTable().changeSelection(firstrow, 0, false, false);
		 }
		
	}

	protected boolean isAllownodetail() {
		return true;
	}

	protected int on_beforesave() {
		
		 //更新电子档案设置缓存
		ChangepointClientCache.getInstance().cacheUpdateall("功能是否启用电子档案缓存");
		// 对于检查文件分类名称是否重复...
		HashMap cc=new HashMap();
		DBTableModel detaildbmodel = getDetailModel().getDBtableModel();
		for (int i = 0; i < detaildbmodel.getRowCount(); i++) {
			// Rows with db status 3 are left out of the duplicate check; among the rest, two rows
			// both named "a" stop the save with an error.
			if (detaildbmodel.getdbStatus(i) == 3) continue;
			String classname = detaildbmodel.getItemValue(i, "classname");
			if(cc.containsKey(classname)){
				errorMessage("错误", "文件分类名称不能相同:"+classname);
				return -1;
			}
			cc.put(classname, classname);
		}
		return super.on_beforesave();
	}

	class  MasterClickListener extends CSteModelListenerAdaptor {
		public void on_click(int row, int col) {
			String culid = getMasterModel().getItemValue(row, "opid");
			
		}
	}
	public void onstartRun() {
	    super.onstartRun();
	  
	    // An empty condition string is passed, so the master list loads as soon as the model
	    // starts.
	    getMasterModel().doRetrieve("");

	}
	void recalcFileCount(){
		int [] xrow=this.mastermodel.getTable().getSelectedRows();
		// One request is sent per selected row, in selection order; the first reply not starting
		// with +OK shows its text and stops, so later rows are not sent and no success message
		// appears.
		for(int k=0;k<xrow.length;k++){
			int row=xrow[k];
			String opid=this.mastermodel.getItemValue(row, "opid");
			
			 ClientRequest cr = new ClientRequest("npserver.efiles.重算文件数量" );
			 ParamCommand cc=new ParamCommand();
			 cr.addCommand(cc);
			 cc.addParam("opid", opid);
		  try{
			  ServerResponse sr=SendHelper.sendRequest(cr);
			  if(!sr.getCommand().startsWith("+OK")){
				  throw new Exception(sr.getCommand());
			  }
		  }catch(Exception e){
			  errorMessage("error",e.getMessage());
			  return ;
		  }
		}
	  infoMessage("成功", "重算成功");
	}
	//设置图片大小限制.先前配置存在 np_param.paramname=图片大小限制 中
	void setImageSizeLimit(){
		//先得到先前配置..
		String sql="select * from np_param where paramname='图片大小限制'";
		RemotesqlHelper remote=new RemotesqlHelper();
		try{
			DBTableModel dbm=remote.doSelect(sql, 0,1);
			String old="";
			if(dbm.getRowCount()>0){
				old=dbm.getItemValue(0, "paramvalue");
			}
			// A missing or empty stored value is shown as 0, which the prompt describes as no
			// limit.
			if(old.length()==0){
				old="0";
			}
			String newsize=JOptionPane.showInputDialog("输入图片大小限制字节数,0表示不限制",old);
			// null means the dialog was cancelled; text such as "10k" fails Long.parseLong and is
			// rejected before anything is sent.
			if(newsize==null)return;
			long sizen=0;
			try{
				sizen=Long.parseLong(newsize);
			}catch(Exception e){
				this.errorMessage("错误", "必须输入数字0或限制字节数字");
				return ;
			}
			ParamCommand cc=new ParamCommand();
			cc.addParam("imagesize",String.valueOf(sizen));
			ClientRequest cr = new ClientRequest("npserver.efiles.保存图片大小限制" );
			 cr.addCommand(cc);
			 ServerResponse sr=SendHelper.sendRequest(cr);
				  if(!sr.getCommand().startsWith("+OK")){
					  throw new Exception(sr.getCommand());
				  }else{
					  this.infoMessage("成功", "设置成功");
				  }
					
		}catch(Exception e){
			e.printStackTrace();
			this.errorMessage("错误", e.getMessage());
		}
	}
}
