/*
 * Holds one authorisation entry on a flow node, granting it either to an employee or to a role,
 * and converts it to and from one row of a DBTableModel. authtype decides which id and name pair
 * matters: toString shows employeename for AUTH_EMPLOYEE and rolename for AUTH_ROLE. The two name
 * columns are display-only columns in createDbmodel, yet createFromdbmodel and toDbmodel copy them
 * like any other column. dbstatus rides along with the row and drives isModified.
 */
package com.callebex.qf.common;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class QfnodeAuth {
	/**
	 * These codes are what authtype stores, and createDbmodel maps them to the two combobox
	 * labels.
	 */
	public static final String AUTH_EMPLOYEE="1";
	public static final String AUTH_ROLE="2";
	
	
	protected String authid;
	protected String nodeid;
	protected String pid;
	protected String opid;
	protected String authtype=AUTH_ROLE; // 默认按角色授权
	protected String employeeid;
	protected String roleid;
	/**
	 * These names are filled from the display-only columns of the model, and toString picks one of
	 * them by authtype.
	 */
	protected String employeename;
	protected String rolename;
	/**
	 * dbstatus=1  newly create instance , 0:unchange
	 */
	protected int dbstatus=1;	
	public String getAuthid() {
		return authid;
	}
	public void setAuthid(String authid) {
		this.authid = authid;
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
	public String getAuthtype() {
		return authtype;
	}
	public void setAuthtype(String authtype) {
		this.authtype = authtype;
	}
	public String getEmployeeid() {
		return employeeid;
	}
	public void setEmployeeid(String employeeid) {
		this.employeeid = employeeid;
	}
	public String getRoleid() {
		return roleid;
	}
	public void setRoleid(String roleid) {
		this.roleid = roleid;
	}
	
	
	/**
	 * Copies every column of the given row into a new instance, including both name columns.
	 * authtype comes straight from the row, which replaces the AUTH_ROLE default, and the row's
	 * status replaces the default of 1.
	 */
	public static QfnodeAuth createFromdbmodel(DBTableModel dm,int row){
		QfnodeAuth qfa = new QfnodeAuth();
		qfa.authid = dm.getItemValue(row, "authid");
		qfa.nodeid = dm.getItemValue(row, "nodeid");	
		qfa.pid = dm.getItemValue(row, "pid");
		qfa.opid = dm.getItemValue(row, "opid");
		qfa.authtype = dm.getItemValue(row, "authtype");	
		qfa.roleid = dm.getItemValue(row, "roleid");
		qfa.employeeid = dm.getItemValue(row, "employeeid");
		qfa.employeename = dm.getItemValue(row, "employeename");
		qfa.rolename = dm.getItemValue(row, "rolename");
		qfa.dbstatus = dm.getdbStatus(row);
		return qfa;
	}
	
	
	/**
	 * Returns a new model holding only this entry, at row 0, with the same status it carries, so a
	 * loaded entry keeps its status when written back.
	 */
	public DBTableModel toDbmodel(){
		DBTableModel dm = createDbmodel();
		dm.appendRow();
		int rownum=0;
		dm.setItemValue(rownum, "authid", authid);
		dm.setItemValue(rownum, "nodeid", nodeid);
		dm.setItemValue(rownum, "pid", pid);
		dm.setItemValue(rownum, "opid", opid);
		dm.setItemValue(rownum, "authtype", authtype);
		dm.setItemValue(rownum, "roleid", roleid);
		dm.setItemValue(rownum, "rolename", rolename);
		dm.setItemValue(rownum, "employeeid", employeeid);
		dm.setItemValue(rownum, "employeename", employeename);
		dm.setdbStatus(rownum, this.dbstatus);
			
		return dm;
	}
	
	
    public int getDbstatus() {
		return dbstatus;
	}
	public void setDbstatus(int dbstatus) {
		this.dbstatus = dbstatus;
	}
	
	
	public String getEmployeename() {
		return employeename;
	}
	public void setEmployeename(String employeename) {
		this.employeename = employeename;
	}
	public String getRolename() {
		return rolename;
	}
	public void setRolename(String rolename) {
		this.rolename = rolename;
	}
	
	
    /**
     * authtype must be non-null here. For "1" the employee name is shown and for "2" the role
     * name. Any other code is shown as its raw value after a fixed prefix, so an unexpected type
     * stays visible in the tree.
     */
    public String toString(){
        StringBuffer buf = new StringBuffer();
        if(authtype.equals(AUTH_EMPLOYEE)){
            buf.append(this.employeename);
        }else if(authtype.equals(AUTH_ROLE)){
            buf.append(this.rolename);
        }else{
            buf.append("不明authtype="+authtype);
        }
        return buf.toString();
    }	
	public MutableTreeNode createTreenode(){
		DefaultMutableTreeNode tn = new DefaultMutableTreeNode();
		tn.setUserObject(this);		
		return tn;
	}
	
	/**
	 * A nonzero status, such as the default of 1 for a new entry, counts as modified.
	 */
	public boolean isModified(){
		if(this.dbstatus!=0){
			return true;
		}	
		return false;
	}


	/**
	 * Lists authtype first, then the two name columns, each 200 wide and neither updateable nor a
	 * database column. The id columns follow, with authid as the key, filled from its sequence.
	 * Unlike the action layout, none of these id columns is marked read-only.
	 */
	public static DBTableModel createDbmodel(){
		Vector columninfo = new Vector();

		
		DBColumnDisplayInfo ci_authtype = new DBColumnDisplayInfo("authtype","varchar","授权类型");
		ci_authtype.setEditcomptype("combobox");
		ci_authtype.addComboxBoxItem(AUTH_EMPLOYEE, "按人员授权");
		ci_authtype.addComboxBoxItem(AUTH_ROLE, "按角色授权");
		
		columninfo.add(ci_authtype);	
		
		DBColumnDisplayInfo ci_rolename = new DBColumnDisplayInfo("rolename","varchar","角色名");
		ci_rolename.setUpdateable(false);	
		ci_rolename.setDbcolumn(false); // 这个列不是数据库字段，而是个关联列，只显示使用	
		ci_rolename.setTablecolumnwidth(200);	
		columninfo.add(ci_rolename);
		
		DBColumnDisplayInfo ci_employeename = new DBColumnDisplayInfo("employeename","varchar","人员姓名");
		ci_employeename.setUpdateable(false);	
		ci_employeename.setDbcolumn(false); // 这个列不是数据库字段，而是个关联列，只显示使用
		ci_employeename.setTablecolumnwidth(200);		
		columninfo.add(ci_employeename);
		
		
		DBColumnDisplayInfo ci_authid = new DBColumnDisplayInfo("authid","number","授权ID");
		ci_authid.setIspk(true);		
		ci_authid.setSeqname("np_qf_node_auth_seq");		
		columninfo.add(ci_authid);
		
		DBColumnDisplayInfo ci_nodeid = new DBColumnDisplayInfo("nodeid","number","结点ID");
		columninfo.add(ci_nodeid);
		
		DBColumnDisplayInfo ci_pid = new DBColumnDisplayInfo("pid","number","流程ID");
		columninfo.add(ci_pid);
		
		DBColumnDisplayInfo ci_opid = new DBColumnDisplayInfo("opid","number","功能ID");		
		columninfo.add(ci_opid);
		
		DBColumnDisplayInfo ci_roleid = new DBColumnDisplayInfo("roleid","number","角色ID");		
		columninfo.add(ci_roleid);
		
		DBColumnDisplayInfo ci_employeeid = new DBColumnDisplayInfo("employeeid","number","人员ID");		
		columninfo.add(ci_employeeid);	
		

		
		return new DBTableModel(columninfo);
	}

}
