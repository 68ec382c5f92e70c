/*
 * Modal dialog that shows and edits the access grants of one report-center directory, identified
 * by dirwrap.dirid. The constructor builds the grant table and buttons, then loads the directory's
 * existing grants into tableModel, which the table shows through a Sumdbmodel wrapper. Adding role
 * or employee grants appends rows locally, and each new row gets its key from the
 * np_rptcent_dir_auth_seq sequence right away; deleting only marks rows. Nothing reaches the
 * server until a save sends the modified rows in one request and applies the returned line results
 * back to the model.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.efiles.dirauth.Employee_hov;
import com.callebex.efiles.dirauth.Multi_role_hov;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.rptcenter.wrap.RptcentdirWrap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;

import org.apache.log4j.Category;

public class DirauthDlg extends CDialogOkcancel{

	private DBTableModel tableModel;
	private CEditableTable table;
	RptcentdirWrap dirwrap;
	
	Category logger=Category.getInstance(DirauthDlg.class);
	/**
	 * initLayout must run before loadAuthData, because loading writes into tableModel and table,
	 * which createAuthTable creates; in the other order those fields would still be null.
	 */
	public DirauthDlg(String title,RptcentdirWrap dirwrap){
		super((Frame)null,title,true);
		this.dirwrap=dirwrap;
		initLayout();
		loadAuthData();
		this.localCenter();
	}
	
	//转义SQL字符串中的单引号
	private static String escapeSql(String value){
		// Doubles each single quote so the value can sit inside a quoted SQL literal; for example
		// O'Brien becomes O''Brien. A null input stays null.
		return value==null ? null : value.replace("'", "''");
	}
	
	/**
	 * Queries the grant view for this directory. On failure it shows the error and returns before
	 * touching the model, so the table keeps what it showed before.
	 */
	void loadAuthData(){
		String sql="select * from np_rptcent_dir_auth_v where dirid='"+escapeSql(dirwrap.dirid)+"'";
		RemotesqlHelper helper=new RemotesqlHelper();
		DBTableModel tm=null;
		try{
			tm=helper.doSelect(sql, 0, 1000);
		}catch(Exception e){
			this.errorMessage("error", e.getMessage());
			return;
		}
		tableModel.clearAll();
		tableModel.bindMemds(tm);
		// The table's model is the Sumdbmodel wrapper, not tableModel, so every change made
		// through tableModel is followed by an explicit tableChanged call like this one.
		table.tableChanged(new TableModelEvent(tableModel));
		
	}
	
	void initLayout(){
		Container c=this.getContentPane();
		c.setLayout(new BorderLayout());
		c.add(createAuthTable(), BorderLayout.CENTER);
		c.add(createOkcancelPane(), BorderLayout.SOUTH);
		
		
	}
	
	private Component createAuthTable(){
		Vector columndis=new Vector();
		columndis.add(new CLinenoDisplayinfo());
		
		DBColumnDisplayInfo cdi=new DBColumnDisplayInfo("employeename","varchar","人员");
		cdi.setTablecolumnwidth(100);		
		cdi.setUpdateable(false);
		cdi.setDbcolumn(false);
		cdi.setReadonly(true);
		columndis.add(cdi);
		
		cdi=new DBColumnDisplayInfo("rolename","varchar","角色");
		cdi.setUpdateable(false);
		cdi.setDbcolumn(false);
				
		cdi.setTablecolumnwidth(150);
		cdi.setReadonly(true);
		columndis.add(cdi);
		
		cdi=new DBColumnDisplayInfo("masterflag","varchar","管理目录");
		cdi.setEditcomptype("checkbox");
		columndis.add(cdi);
		
		cdi=new DBColumnDisplayInfo("queryflag","varchar","查询");	
		cdi.setEditcomptype("checkbox");
		columndis.add(cdi);
		
		cdi=new DBColumnDisplayInfo("exportflag","varchar","导出");		
		cdi.setEditcomptype("checkbox");
		columndis.add(cdi);
		
		cdi=new DBColumnDisplayInfo("employeeid","number","人员ID");
		cdi.setReadonly(true);
		columndis.add(cdi);
		
		cdi=new DBColumnDisplayInfo("roleid","number","角色ID");
		cdi.setReadonly(true);
		columndis.add(cdi);
		
		// Value 1 marks a role grant and 2 an employee grant; addRoleauth and addEmployeeauth
		// write these, and DirauthInfo filters on the same values.
		cdi=new DBColumnDisplayInfo("authtype","number","授权方式");
		cdi.setEditcomptype("combobox");
		cdi.addComboxBoxItem("1", "按角色");
		cdi.addComboxBoxItem("2", "按人员");
		cdi.setReadonly(true);
		columndis.add(cdi);
		
		// seqid is the primary key; the add methods fill it from the sequence named here.
		cdi=new DBColumnDisplayInfo("seqid","number","序号ID");
		cdi.setReadonly(true);
		cdi.setIspk(true);
		cdi.setSeqname("np_rptcent_dir_auth_seq");
		columndis.add(cdi);
		
		cdi=new DBColumnDisplayInfo("dirid","number","目录ID");
		cdi.setReadonly(true);
		columndis.add(cdi);
		
		tableModel=new DBTableModel(columndis);
		
		Sumdbmodel sum=new Sumdbmodel(tableModel);
		table=new CEditableTable(sum);
		

		
		table.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(sum));
		// Multiple-interval selection lets delAuth mark several rows in one action.
		table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		JScrollPane contentscroll=new JScrollPane(table);
		return contentscroll;
	}
	
	/**
	 * Replaces the inherited OK/Cancel pane with five buttons. Close disposes the dialog without
	 * saving, so unsaved additions and deletions are dropped.
	 */
	@Override
	protected  JPanel createOkcancelPane()
	{
		JPanel bottom=new JPanel();
		bottom.setLayout(new FlowLayout(FlowLayout.CENTER));
		
		
		JButton button=new JButton(new AbstractAction("增加角色授权")
		{
			@Override
			public void actionPerformed(ActionEvent ae){
				addRoleauth();
			}
		});
		bottom.add(button);
		
		button=new JButton(new AbstractAction("增加人员授权")
		{
			@Override
			public void actionPerformed(ActionEvent ae){
				addEmployeeauth();
			}
		});
		bottom.add(button);
		
		button=new JButton(new AbstractAction("删除授权")
		{
			@Override
			public void actionPerformed(ActionEvent ae){
				delAuth();
			}
		});
		bottom.add(button);
		
		button=new JButton(new AbstractAction("保存授权")
		{
			@Override
			public void actionPerformed(ActionEvent ae){
				onSaveClicked();
			}
		});
		bottom.add(button);
		
		button=new JButton(new AbstractAction("关闭")
		{
			@Override
			public void actionPerformed(ActionEvent ae){
				DirauthDlg.this.dispose();
			}
		});
		bottom.add(button);
		
		
		
		return bottom;
		
	}
	
	/**
	 * Opens the role picker. A null or empty result ends the method; otherwise the rows read are
	 * the picker table's selected rows, taken from that table's own model.
	 */
	protected void addRoleauth(){
		Multi_role_hov dlg=new Multi_role_hov();
		DBTableModel selected=dlg.showDialog((Frame)null, "选角色", "rolename", "", "");
		if(selected==null || selected.getRowCount() ==0)return;
		int[] selectrows=dlg.getDlgtable().getSelectedRows();
		DBTableModel dlgmodel=(DBTableModel)dlg.getDlgtable().getModel();
				
		
		for(int i=0;selectrows!=null && i< selectrows.length;i++){
			int row=selectrows[i];
			String roleid=dlgmodel.getItemValue(row, "roleid");
			String rolename=dlgmodel.getItemValue(row, "rolename");
			//如果角色已经选择，则跳过
			if(tableModel.searchColumnvalue("roleid", roleid)>=0)
				continue;
			//加入新行
			int maxlineno=tableModel.getRowCount();
			tableModel.appendRow();
			
			tableModel.setItemValue(maxlineno, "authtype", "1");
			tableModel.setItemValue(maxlineno, "dirid", dirwrap.dirid);
			tableModel.setItemValue(maxlineno, "roleid", roleid);
			tableModel.setItemValue(maxlineno, "rolename", rolename);
			// New grants start with query and export on; masterflag is left unset.
			tableModel.setItemValue(maxlineno, "queryflag", "1");
			tableModel.setItemValue(maxlineno, "exportflag", "1");
			
			//设置主键
			RemotesqlHelper helper=new RemotesqlHelper();
			DBTableModel seqModel=null;
			try{
				seqModel=helper.doSelect("Select np_rptcent_dir_auth_seq.nextval seqid from dual",0
						,1);
			}catch(Exception e){
				this.errorMessage("error", e.getMessage());
				return;
			}
			String max_seqid=seqModel.getItemValue(0, "seqid");
			tableModel.setItemValue(maxlineno, "seqid", max_seqid);
		}
		table.tableChanged(new TableModelEvent(tableModel));
		
	}
	
	/**
	 * Writes each row's index into column 0, then collects only rows the model reports as
	 * modified; with none, nothing is sent.
	 */
	void saveAuth(){
		for(int i=0;i< tableModel.getRowCount();i++){
			tableModel.setValueAt(String.valueOf(i), i, 0);
		}
		DBTableModel saveData=tableModel.getModifiedData();
		if(saveData.getRowCount()==0)
			return;
		// The request carries a parameter command with dirid, followed by a data command holding
		// the modified rows.
		ClientRequest request=new ClientRequest("rptcent:保存目录授权");
		ParamCommand pc=new ParamCommand();
		request.addCommand(pc);
		
		pc.addParam("dirid", dirwrap.dirid);
		
		DataCommand datacmd=new DataCommand();
		datacmd.setDbmodel(saveData);
		request.addCommand(datacmd);
		ServerResponse rsp=null;
		try{
			rsp=SendHelper.sendRequest(request);
			
			// Any reply whose command does not start with "+OK" is turned into an exception
			// carrying the reply text.
			if(!rsp.getCommand().startsWith("+OK")){
				throw new Exception(rsp.getCommand());
			}
			// The result command is read from position 1 of the reply. Its line results go back
			// into the model, and only then are rows marked deleted cleared out.
			ResultCommand resultcmd=(ResultCommand)rsp.commandAt(1);
			tableModel.setLineresults(resultcmd.getLineresults());
			tableModel.clearDeleted();
			this.table.tableChanged(new TableModelEvent(tableModel));
		}catch(Exception e){
			logger.error("Error", e);
			this.errorMessage("error", e.getMessage());
			return;
		}

		
	}
	
	void onSaveClicked(){
		saveAuth();
	}
	
	/**
	 * Works like addRoleauth, but writes authtype 2 and detects duplicates by employeeid.
	 */
	protected void addEmployeeauth(){
		Employee_hov dlg=new Employee_hov();
		DBTableModel selected=dlg.showDialog((Frame)null, "选人员", "employeename", "", "");
		if(selected==null|| selected.getRowCount() ==0)return;
		int[] rows=dlg.getDlgtable().getSelectedRows();
		DBTableModel dlgmodel=(DBTableModel)dlg.getDlgtable().getModel();
		
		for(int i=0;rows!=null && i< rows.length;i++){
			int row=rows[i];
			String employeeid=dlgmodel.getItemValue(row, "employeeid");
			String employeename=dlgmodel.getItemValue(row, "employeename");
			//如果已经选择过此人员授权，则跳过
			if(tableModel.searchColumnvalue("employeeid", employeeid)>=0)
				continue;
			//加入新行
			int maxlineno=tableModel.getRowCount();
			tableModel.appendRow();
			tableModel.setItemValue(maxlineno, "authtype", "2");
			tableModel.setItemValue(maxlineno, "employeeid",employeeid);
			tableModel.setItemValue(maxlineno, "employeename", employeename);
			tableModel.setItemValue(maxlineno, "queryflag", "1");
			tableModel.setItemValue(maxlineno, "exportflag", "1");
			tableModel.setItemValue(maxlineno, "dirid", dirwrap.dirid);
			
			
			//设置主键
			RemotesqlHelper helper=new RemotesqlHelper();
			DBTableModel seqModel=null;
			try{
				seqModel=helper.doSelect("Select np_rptcent_dir_auth_seq.nextval seqid from dual",0
						,1);
			}catch(Exception e){
				this.errorMessage("error", e.getMessage());
				return;
			}
			String max_seqid=seqModel.getItemValue(0, "seqid");
			tableModel.setItemValue(maxlineno, "seqid", max_seqid);
		}
		table.tableChanged(new TableModelEvent(tableModel));
		
	}
	
	
	
	/**
	 * Does nothing without a selection or if the user declines. The selected table row indices are
	 * used directly as tableModel rows. Status 3 marks a row as deleted; it leaves the model only
	 * after a successful save calls clearDeleted.
	 */
	protected void delAuth(){
		
		int[] rows=table.getSelectedRows();
		if(rows==null ||rows.length==0)
		{
			return;
		}
		if(!YesnoDialog.yesno("警告", "确定删除授权?"))
			return;
		for(int i=0;i< rows.length;i++){
			int realrow=rows[i];
			//标记为删除
			tableModel.getRecordThunk(realrow).setDbstatus(3);
		}
		this.table.tableChanged(new TableModelEvent(tableModel));
		
	}

}
