/*
 * Base for a pluggable analysis: a subclass supplies a setup panel, turns the source table into a
 * result CTable in doParse, and stores named plans. The host calls prepare first, which records
 * the operation id and subdirectory that getSavedir later uses. The host then listens for action
 * events, which the subclass raises through fireActionEvent to ask for a new result.
 */
package com.callebex.npclient.dataparse;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.filedb.CurrentdirHelper;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JPanel;

public abstract class DataparseBase {

	protected String parsename = "";
	protected String parsetype = "";
	protected String opid = "";
	protected String subdirname = "";
	
	protected Vector<ActionListener> actionlisteners = new Vector<ActionListener>();
	
	abstract public JPanel getSetuppane(); 
	
	/**
	 * The base keeps only opid and subdirname; orgdm and params are not used here and are left to
	 * overriding subclasses.
	 */
	public void prepare(String opid,String subdirname,DBTableModel orgdm,HashMap<String,Object> params) throws Exception{
		this.opid = opid;
		this.subdirname = subdirname;
	}
	
	abstract public CTable doParse() throws Exception ;
	
	public void addActionlistener(ActionListener actionlistener){ actionlisteners.add(actionlistener);} 
	public void removeActionlistener(ActionListener actionlistener){ actionlisteners.remove(actionlistener);} 
	
	public void fireActionEvent(ActionEvent ae){
		for(ActionListener actl: actionlisteners){
			actl.actionPerformed(ae);
		}
	}
	
	public void setParsename(String parsename){ this.parsename = parsename; } 
	public String getParsename(){ return this.parsename; } 
	
	abstract public void savePlan(String planname)  throws Exception; 
	abstract public void delPlan(String planname)  throws Exception; 
	abstract public Vector<String> loadPlans()  throws Exception; 
	abstract public boolean usePlan(String planname); 
	
	public String getParsetype(){ return parsetype; } 
	
	/**
	 * Resolves classdir, then a fixed analysis folder, then the current user id, then opid, then
	 * subdirname, and creates any missing levels; for example opid "ordr" with subdirname "main"
	 * ends in .../ordr/main under the user's folder. It needs prepare to have run first so these
	 * values are set.
	 */
	protected File getSavedir(){
		File topclassdir= CurrentdirHelper.getClassdir();
		File sussdir = new File(topclassdir,"数据分析");
		File userdir = new File(sussdir,ClientUserManager.getCurrentUser().getUserid());
		File opdir = new File(userdir,opid);
		File subdir = new File(opdir,subdirname); 
		if(!subdir.exists()){
			subdir.mkdirs();
		}
		return subdir;
	}
	public void exportExcel(File excelfile,CTable dataTable ,String planname) throws Exception{
		
	}
}
