/*
 * Holds one action configured on a flow node (its ids, name, enable flag and hotkey) and converts
 * it to and from a single row of a DBTableModel. createFromdbmodel reads a row by column name, and
 * toDbmodel builds a fresh model from createDbmodel, appends one row and writes the same names
 * back, so both must stay in step with the column list. dbstatus travels with the row and drives
 * isModified. createTreenode wraps the instance so that a Swing tree labels it through toString.
 */
package com.callebex.qf.common;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.HotkeyUtils;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class QfnodeAction {
	/**
	 * These are the only two options the hotkeycontrol combobox in createDbmodel offers, with each
	 * stored value equal to its label.
	 */
	public static final String KEY_CONTROL = "ctrl";
	public static final String KEY_ALT     = "alt";	
	public static final String ACTION_PASS    = "审批通过";
	public static final String ACTION_REFUSE  = "审批拒绝";
	public static final String ACTION_RESTART = "审批驳回";
	
	protected String actionid;
	protected String nodeid;
	protected String pid;
	protected String opid;
	protected String actionname;
	/**
	 * A new action starts with "1", the value that the checkbox column in createDbmodel edits.
	 */
	protected String actionuseflag="1";  // 1:启用，否则停用	
	protected String hotkey;
    protected String hotkeycontrol;		
	
	
	/**
	 * dbstatus=1  newly create instance , 0:unchange
	 */
	protected int dbstatus=1;	

	
	
    
    public QfnodeAction(){    	
    }
    
    public QfnodeAction(String actionname){    	
    	this.actionname=actionname;
    }   
    
	public String getActionid() {
		return actionid;
	}
	public void setActionid(String actionid) {
		this.actionid = actionid;
	}

	public String getNodeid() {
		return nodeid;
	}


	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}


	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getOpid() {
		return opid;
	}
	public void setOpid(String opid) {
		this.opid = opid;
	}
	public String getActionname() {
		return actionname;
	}
	public void setActionname(String actionname) {
		this.actionname = actionname;
	}
	public String getActionuseflag() {
		return actionuseflag;
	}
	public void setActionuseflag(String actionuseflag) {
		this.actionuseflag = actionuseflag;
	}

	public String getHotkey() {
		return hotkey;
	}

	public void setHotkey(String hotkey) {
		this.hotkey = hotkey;
	}

	public String getHotkeycontrol() {
		return hotkeycontrol;
	}

	public void setHotkeycontrol(String hotkeycontrol) {
		this.hotkeycontrol = hotkeycontrol;
	}

	/**
	 * Reads each field of the given row by column name, so row must be a valid index in dm. The
	 * status is taken from the model row, which replaces the default of 1 with whatever the model
	 * holds for that row.
	 */
	public static QfnodeAction createFromdbmodel(DBTableModel dm,int row){
		QfnodeAction qfa = new QfnodeAction();
		qfa.actionid = dm.getItemValue(row, "actionid");
		qfa.nodeid   = dm.getItemValue(row, "nodeid");
		qfa.pid      = dm.getItemValue(row, "pid");
		qfa.opid     = dm.getItemValue(row, "opid");
		qfa.actionname=dm.getItemValue(row, "actionname");	
		qfa.actionuseflag=dm.getItemValue(row, "actionuseflag");
		qfa.hotkey    =dm.getItemValue(row, "hotkey");	
		qfa.hotkeycontrol=dm.getItemValue(row, "hotkeycontrol");	
		qfa.dbstatus = dm.getdbStatus(row);
		return qfa;
	}
	
	/**
	 * The model returned always holds just this action, at row 0, the row just appended to the
	 * freshly created model. Each column name written here must exist in createDbmodel.
	 */
	public DBTableModel toDbmodel(){
		DBTableModel dm = createDbmodel();
		dm.appendRow();
		int rownum =0;
		dm.setItemValue(rownum, "actionid", actionid);
		dm.setItemValue(rownum, "nodeid", nodeid);
		dm.setItemValue(rownum, "pid", pid);
		dm.setItemValue(rownum, "opid", opid);
		dm.setItemValue(rownum, "actionname", actionname);
		dm.setItemValue(rownum, "actionuseflag", actionuseflag);
		dm.setItemValue(rownum, "hotkey", hotkey);
	    dm.setItemValue(rownum, "hotkeycontrol", hotkeycontrol);				
		dm.setdbStatus(rownum, dbstatus);			
		return dm;
	}	
	
    public int getDbstatus() {
		return dbstatus;
	}

	public void setDbstatus(int dbstatus) {
		this.dbstatus = dbstatus;
	}

	/**
	 * The tree node built by createTreenode shows this name as its label.
	 */
	public String toString(){
        return actionname;
    }
	
    public MutableTreeNode createTreenode(){
		DefaultMutableTreeNode tn = new DefaultMutableTreeNode();
		tn.setUserObject(this);		
		return tn;
	}	
	
	

	
	/**
	 * Defines the column layout used by toDbmodel. actionid is the key, filled from the named
	 * sequence, and all five id and name columns are read-only. Only the enable flag and the two
	 * hotkey columns get an edit component.
	 */
	public static DBTableModel createDbmodel(){
		Vector columninfo = new Vector();
		
		DBColumnDisplayInfo ci_actionid = new DBColumnDisplayInfo("actionid","number","动作ID");
		ci_actionid.setIspk(true);		
		ci_actionid.setSeqname("np_qf_action_seq");
		ci_actionid.setReadonly(true);		
		columninfo.add(ci_actionid);
		
		DBColumnDisplayInfo ci_nodeid = new DBColumnDisplayInfo("nodeid","number","结点ID");
		ci_nodeid.setReadonly(true);		
		columninfo.add(ci_nodeid);
		
		DBColumnDisplayInfo ci_pid = new DBColumnDisplayInfo("pid","number","流程ID");
		ci_pid.setReadonly(true);		
		columninfo.add(ci_pid);
		
		DBColumnDisplayInfo ci_opid = new DBColumnDisplayInfo("opid","number","功能ID");		
		ci_opid.setReadonly(true);		
		columninfo.add(ci_opid);
		
		DBColumnDisplayInfo ci_actionname = new DBColumnDisplayInfo("actionname","varchar","动作名");
		ci_actionname.setReadonly(true);		
		columninfo.add(ci_actionname);
		
		
		DBColumnDisplayInfo ci_actionuseflag = new DBColumnDisplayInfo("actionuseflag","varchar","是否启用");
		ci_actionuseflag.setEditcomptype("checkbox");
		columninfo.add(ci_actionuseflag);	
		
		DBColumnDisplayInfo ci_actionhotkey = new DBColumnDisplayInfo("hotkey","varchar","菜单热键");
		ci_actionhotkey.setEditcomptype("combobox");
		// Every key name from HotkeyUtils becomes a combobox option whose stored value equals the
		// label shown.
		String[] keynames = HotkeyUtils.getKeynames();
		for(int i=0;i<keynames.length;i++){
			ci_actionhotkey.addComboxBoxItem(keynames[i], keynames[i]);
		}
		columninfo.add(ci_actionhotkey);
		
		DBColumnDisplayInfo ci_actionhotkeycontrol = new DBColumnDisplayInfo("hotkeycontrol","varchar","热键控制键");
		ci_actionhotkeycontrol.setEditcomptype("combobox");
		ci_actionhotkeycontrol.addComboxBoxItem(KEY_CONTROL, KEY_CONTROL);
		ci_actionhotkeycontrol.addComboxBoxItem(KEY_ALT, KEY_ALT);
		columninfo.add(ci_actionhotkeycontrol);	
		

		return new DBTableModel(columninfo);
	}	
	
	/**
	 * Any status other than 0 counts as modified, so a newly created instance, with dbstatus 1,
	 * reports true.
	 */
	public boolean isModified(){
		if(this.dbstatus!=0){
			return true;
		}	
		return false;
	}

	
}
