/*
 * Shows a node's role and employee grants in a read-only table and keeps that table in step with
 * the node's auth list. The table model is filled from qfnode's auths, skipping those with
 * dbstatus 3. The add buttons append rows whose ids come from a database sequence. doConfirm
 * copies every row back into the list, matching by authid, then notifies setupif. deleteAuths runs
 * doConfirm first, so new rows are in the list before it removes or marks them, then drops them
 * from the table and tells setupif the node changed.
 */
package com.callebex.qf.setup;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.npworkflow.client.Employee_mhov;
import com.callebex.npworkflow.client.Role_mhov;
import com.callebex.qf.common.Qf;
import com.callebex.qf.common.Qfnode;
import com.callebex.qf.common.QfnodeAuth;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;

public class QfAuthsetuppane extends SetuppaneBase{
	Qf qf;
	Qfnode qfnode;
	QfsetupIF setupif;
	/**
	 * Working copy shown to the user; qfnode's auth list changes only when doConfirm or
	 * deleteAuths runs.
	 */
	private DBTableModel authModel;
	private CEditableTable authTable;

	public QfAuthsetuppane(Qf qf, Qfnode qfnode, QfsetupIF setupif) {
		this.qf=qf;
		this.qfnode=qfnode;
		this.setupif=setupif;
		
		setLayout(new BorderLayout());
		add(buildToolbar(),BorderLayout.NORTH);
		add(buildTable(),BorderLayout.CENTER);
	}
	
	Component buildTable(){
		//填充数据，跳过已删除(状态3)的授权
		authModel=QfnodeAuth.createDbmodel();
		for (QfnodeAuth authi:qfnode.getAuths()){
			if (authi.getDbstatus()!=3)
				authModel.bindMemds(authi.toDbmodel());
		}
		authTable=new CEditableTable(new Sumdbmodel(authModel));
		// Read-only because rows come only from the role and employee pickers, never from typing.
		authTable.setReadonly(true);
		// Multiple selection lets deleteAuths remove several grants at once.
		authTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		return new JScrollPane(authTable);
	}
	

	
	Box buildToolbar(){
		Box box=new Box(BoxLayout.X_AXIS);
		
		box.add(new JButton(new AbstractAction("确认修改"){
			public void actionPerformed(ActionEvent e) {
				doConfirm();
			}
		}));	
		box.add(new JButton(new AbstractAction("增加角色"){
			public void actionPerformed(ActionEvent e) {
				addRoles();
			}
		}));	
		box.add(new JButton(new AbstractAction("增加人员"){
			public void actionPerformed(ActionEvent e) {
				addEmployees();
			}
		}));	
		box.add(Box.createHorizontalStrut(200));
		box.add(new JButton(new AbstractAction("删除授权"){
			public void actionPerformed(ActionEvent e) {
				deleteAuths();
			}
		}));	
		
		return box;		
	}
	
	void addRoles(){
		//从角色的多选hov中选出一些记录
		Role_mhov role_mhov=new Role_mhov();
		// A null result means the picker was cancelled, so nothing is added.
		if (role_mhov.showDialog((Frame)null,"选择角色(多选)")==null)
			return;
		
		DBTableModel tmkp=role_mhov.getTablemodel();
		// Selected row indexes of the picker's table are read against its model tmkp to get the id
		// and name.
		int[] idxs=role_mhov.getDlgtable().getSelectedRows();
		for (int i=0;i<idxs.length;i++){
			String roleid=tmkp.getItemValue(idxs[i],"roleid");
			String rolename=tmkp.getItemValue(idxs[i],"rolename");
			//若表格中还没有该角色则添加
			if (authModel.searchColumnvalue("roleid",roleid)<0){
				//增加一条角色授权记录
				int row=authModel.getRowCount();
				// The new row's index is the old row count; with 3 rows, the appended row is index
				// 3 and its fields are written there.
				authModel.appendRow();
				// nextAuthId shows an error and returns null if the sequence query fails, which
				// leaves authid null for this row.
				authModel.setItemValue(row,"authid",nextAuthId());
				authModel.setItemValue(row,"authtype",QfnodeAuth.AUTH_ROLE);
				authModel.setItemValue(row,"roleid",roleid);
				authModel.setItemValue(row,"rolename",rolename);
			}
		}
		// One refresh after the loop covers every appended row; roles already in the table were
		// skipped, so picking them again changes nothing.
		authTable.tableChanged(new TableModelEvent(authModel));
	}
	
	/**
	 * Same flow as addRoles, but rows are matched by employeeid and tagged AUTH_EMPLOYEE.
	 */
	void addEmployees(){
		Employee_mhov employee_mhov=new Employee_mhov();
		if (employee_mhov.showDialog((Frame)null,"选择人员(多选)")==null)
			return;
		
		DBTableModel tmkp=employee_mhov.getTablemodel();
		int[] idxs=employee_mhov.getDlgtable().getSelectedRows();
		for (int i=0;i<idxs.length;i++){
			String employeeid=tmkp.getItemValue(idxs[i],"employeeid");
			String employeename=tmkp.getItemValue(idxs[i],"employeename");
			//若表格中还没有该人员则添加
			if (authModel.searchColumnvalue("employeeid",employeeid)<0){
				//增加一条人员授权记录
				int row=authModel.getRowCount();
				authModel.appendRow();
				authModel.setItemValue(row,"authid",nextAuthId());
				authModel.setItemValue(row,"authtype",QfnodeAuth.AUTH_EMPLOYEE);
				authModel.setItemValue(row,"employeeid",employeeid);
				authModel.setItemValue(row,"employeename",employeename);
			}
		}
		authTable.tableChanged(new TableModelEvent(authModel));
	}
	
	/**
	 * Merges each table row into qfnode's list. A row whose authid matches an entry overwrites
	 * that entry and restores it from status 3 to 0. Any other row becomes a new QfnodeAuth
	 * registered with setupif and added to the node.
	 */
	@Override
	public boolean doConfirm(){	
		//从表格拷贝到list中
		for (int i=0;i<authModel.getRowCount();i++){
			String authId=authModel.getItemValue(i,"authid");
			
			String authtype=authModel.getItemValue(i,"authtype");
			String roleid=authModel.getItemValue(i,"roleid");
			String rolename=authModel.getItemValue(i,"rolename");
			String employeeid=authModel.getItemValue(i,"employeeid");
			String employeename=authModel.getItemValue(i,"employeename");
			
			//查找元素是否重复（即是否有用户修改）
			boolean existed=false;
			// Linear search by authid; it stops at the first match.
			for (QfnodeAuth x:qfnode.getAuths()){
				if (x.getAuthid().equals(authId)){
					existed=true;
					
					//若原先为delete状态，恢复
					if (x.getDbstatus()==3)
						x.setDbstatus(0);
					
					x.setAuthtype(authtype);
					x.setEmployeeid(employeeid);
					x.setEmployeename(employeename);
					x.setRoleid(roleid);
					x.setRolename(rolename);
					break;
				}
			}
			
			//若明确为未检查到重复则增加
			if (!existed){
				QfnodeAuth newAuth=new QfnodeAuth();
				newAuth.setAuthid(authId);
				newAuth.setAuthtype(authtype);
				newAuth.setEmployeeid(employeeid);
				newAuth.setRoleid(roleid);
				newAuth.setRolename(rolename);
				newAuth.setEmployeename(employeename);
				setupif.addAuth(qfnode,newAuth);
				qfnode.addAuth(newAuth);
			}
		}
		// setupif is notified once after all rows are merged, and the base class result is
		// returned.
		setupif.authUpdated(qf,qfnode);
		return super.doConfirm();
	}
	
	//删除选中的参与者、角色授权
	void deleteAuths(){
		//先将表数据保存到list
		doConfirm();
		
		// doConfirm above has already copied the table rows into the list, so the selected rows
		// can be matched there by authid.
		int[] idxs=authTable.getSelectedRows();
		if (idxs==null || idxs.length==0)
			return;
		
		// Nothing is changed if the user declines.
		if (!YesnoDialog.yesno("删除","确定要删除选中的人员、角色授权吗？"))
			return;
		
		for (int i=0;i<idxs.length;i++){
			int row=idxs[i];
			String authId = authModel.getItemValue(row,"authid");
			
			//查询到并从list删除同时删除节点
			boolean found=false;
			// Entries with status 1 were created locally and are removed outright. Others stay in
			// the list marked 3, which buildTable skips. Both kinds are passed to setupif.delAuth.
			// The x-- after removal keeps the element that shifted into slot x from being skipped.
			for (int x=0;x<qfnode.getAuths().size();x++){
				QfnodeAuth auth=qfnode.getAuths().elementAt(x);
				if (auth.getAuthid().equals(authId)){
					found=true;
					if (auth.getDbstatus()==1){//本地新增数据
						setupif.delAuth(qfnode,auth);
						qfnode.getAuths().remove(auth);
						x--;
					}else{
						setupif.delAuth(qfnode,auth);
						auth.setDbstatus(3);
					}
				}
			}
	
			//删除表格记录
			authModel.setdbStatus(row, 3);
			// Rows are only flagged here and removed together by clearDeleted after the loop, so
			// the selected indexes stay valid while iterating.
			authModel.getRecordThunk(row).setDbdeleted(1);
		}
		authModel.clearDeleted();
		
		//刷新表格
		authTable.tableChanged(new TableModelEvent(authModel));	
		// Old selection indexes no longer match the shrunk table.
		authTable.getSelectionModel().clearSelection();
		
		//刷新节点
		setupif.nodeUpdated(qf,qfnode,false);	
		return;
	}


	/**
	 * Reads one row from np_qf_node_auth_seq.nextval; on any exception it shows the message in a
	 * dialog and returns null.
	 */
	String nextAuthId(){
		String cmd="select np_qf_node_auth_seq.nextval from dual";
		RemotesqlHelper sm=new RemotesqlHelper();
		try{
			return sm.doSelect(cmd,0,1).getItemValue(0,0);//0行后的1行，即取第一行
		}catch(Exception ex){
			CMessageDialog.errorMessage((Frame)null,"错误",ex.getMessage());
			return null;
		}
	}
	
}
