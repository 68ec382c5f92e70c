/*
 * A modal dialog that edits who may query, modify or delete through one style, with each grant
 * given either to a role or to an employee. loadAuths fills the table from the np_op_style_auth_v
 * view, filtered by styleId. The add actions append rows from a picker dialog, and each new row
 * gets its authid from np_op_style_auth_seq as soon as it is added. Deletion only marks rows.
 * Saving sends the model's modified rows to the server command "rptcentop:保存样式授权", then applies
 * the per-line results it returns and clears the deleted rows.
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
import com.callebex.npserver.rptcenter.wrap.RptstyleWrap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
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

public class OpstyleauthDlg extends CDialogOkcancel{
	private DBTableModel tableModel;
    private CEditableTable table;
    RptstyleWrap rptstyle;
    String opId;
    String styleName;
    String styleId;
    Category logger = Category.getInstance(RptstyleauthDlg.class);
	public OpstyleauthDlg(String opid,String stylename,String styleid,RptstyleWrap rptstyle) {
		super((Frame)null, stylename+"授权",true);
		opId = opid;
		this.styleName = stylename;
		this.styleId =styleid;
		this.rptstyle = rptstyle;
		initLayout();
		loadAuths();
		localCenter();
	}
	/**
	 * Replaces the table contents with the grants for styleId. If the query throws, the error
	 * message is shown and the current rows are kept unchanged.
	 */
	void loadAuths(){
		
		String sql ="select b.* from np_op_style_auth_v b \n"+
	                "where b.styleid="+toSqlLiteral(styleId);
		RemotesqlHelper helper = new RemotesqlHelper();
		DBTableModel rolesmodel = null;
		try{
			rolesmodel = helper.doSelect(sql, 0, 1000);
		}catch(Exception ex){
			errorMessage("error",ex.getMessage());
			return;
		}
		tableModel.clearAll();
		tableModel.bindMemds(rolesmodel);
	    table.tableChanged(new TableModelEvent(tableModel));
	}
	
	/**
	 * Quotes a value for inlining into SQL by doubling single quotes: a'b becomes 'a''b'. A null
	 * value becomes the bare keyword null.
	 */
	private static String toSqlLiteral(String value){
		if(value==null)return "null";
		return "'"+value.replace("'", "''")+"'";
	}
	
	void initLayout(){
		   Container con = getContentPane();
	       con.setLayout(new BorderLayout());
	       con.add(createTable(), BorderLayout.CENTER);
	       con.add(createOkcancelPane(), BorderLayout.SOUTH);
	}
	/**
	 * Column 0 holds line numbers. The name columns are flagged as non-database, non-updateable
	 * and read-only, and the three flag columns are edited as checkboxes.
	 */
	private Component createTable() {
		Vector columns = new Vector();
		
		CLinenoDisplayinfo lineno = new CLinenoDisplayinfo();
	    columns.add(lineno);
		DBColumnDisplayInfo colinfo;
		colinfo = new DBColumnDisplayInfo("employeename", "varchar", "人员");
        colinfo.setTablecolumnwidth(100);
        colinfo.setUpdateable(false);
		colinfo.setDbcolumn(false);
        colinfo.setReadonly(true);
		columns.add(colinfo);
		
		colinfo = new DBColumnDisplayInfo("rolename", "varchar", "角色");
		colinfo.setUpdateable(false);
		colinfo.setDbcolumn(false);
		colinfo.setTablecolumnwidth(150);
        colinfo.setReadonly(true);
		columns.add(colinfo);
		
		
		colinfo = new DBColumnDisplayInfo("queryflag", "varchar", "查询");
		colinfo.setEditcomptype("checkbox");
	
		columns.add(colinfo);
		
		colinfo = new DBColumnDisplayInfo("modifyflag", "varchar", "修改");
		colinfo.setEditcomptype("checkbox");
		
		columns.add(colinfo);
		
		colinfo = new DBColumnDisplayInfo("delflag", "number", "删除");
		colinfo.setEditcomptype("checkbox");
		
		columns.add(colinfo);
		

		colinfo = new DBColumnDisplayInfo("roleid", "number", "角色ID");
		colinfo.setReadonly(true);
		columns.add(colinfo);
		
		colinfo = new DBColumnDisplayInfo("employeeid", "number", "人ID");
		colinfo.setReadonly(true);
		columns.add(colinfo);

        // Code 1 is shown as role authorization and code 2 as employee authorization; the add
        // methods write these codes into authtype.
        colinfo = new DBColumnDisplayInfo("authtype", "number", "授权方式");
        colinfo.setEditcomptype("combobox");
        colinfo.addComboxBoxItem("1", "按角色");
        colinfo.addComboxBoxItem("2", "按人员");
        colinfo.setReadonly(true);
        columns.add(colinfo);

        // authid is the primary key, and its sequence name matches the one the add methods query.
        colinfo = new DBColumnDisplayInfo("authid", "number", "序号ID");
        colinfo.setReadonly(true);
        colinfo.setIspk(true);
        colinfo.setSeqname("np_op_style_auth_seq");
        columns.add(colinfo);
        
        colinfo = new DBColumnDisplayInfo("styleid", "number", "样式ID");
        colinfo.setReadonly(true);        
        columns.add(colinfo);
		
		tableModel = new DBTableModel(columns);   
        Sumdbmodel sumModel = new Sumdbmodel(tableModel); 
        table = new CEditableTable(sumModel);  
        table.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(sumModel));
        
        // Multiple-interval selection lets delAuth mark several rows at once.
        table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
       
        return new JScrollPane(table);
	}
	@Override
	protected JPanel createOkcancelPane() {
		JPanel panel = new JPanel ();
        panel.setLayout (new FlowLayout (FlowLayout.CENTER));
	
        
        panel.add (new JButton (new AbstractAction ("增加角色授权") {
            public void actionPerformed(ActionEvent evt) {
			     addRoleauth();
            }
          
        }));
        
        panel.add (new JButton (new AbstractAction ("增加人员授权") {
            public void actionPerformed(ActionEvent evt) {
                addEmployeeauth();
            }
          
        }));
        
        panel.add (new JButton (new AbstractAction ("删除授权") {
            public void actionPerformed(ActionEvent evt) {
                delAuth();
            }
          
        }));
        panel.add (new JButton (new AbstractAction ("保存授权") {
            public void actionPerformed(ActionEvent evt) {
                onSave();
            }
          
        }));
        
        panel.add (new JButton (new AbstractAction ("关闭") {
            public void actionPerformed(ActionEvent evt) {
               dispose();
            }
          
        }));
               
       
        return panel;
	}
	/**
	 * Appends one role grant for each role selected in the picker. A null or empty result from the
	 * picker adds nothing.
	 */
	protected void addRoleauth() {
		Multi_role_hov multi_role_hov  = new Multi_role_hov();
		DBTableModel model = multi_role_hov.showDialog((Frame)null, "选角色", "rolename", "", "");
		if(model == null ||  model.getRowCount() == 0)
			return;
		// Selected indices and values are read from the picker's own table model, not from the
		// model that showDialog returned.
		int[] rows = multi_role_hov.getDlgtable().getSelectedRows();
		DBTableModel model2 = (DBTableModel)multi_role_hov.getDlgtable().getModel();
		for(int i=0; rows!=null && i<rows.length;i++){
			int row = rows[i];
			String roleid =model2.getItemValue(row, "roleid");
			String rolename = model2.getItemValue(row, "rolename");
			// A role that already has a row, deleted-marked or not, is skipped, so picking it
			// again adds no duplicate.
			int index = tableModel.searchColumnvalue("roleid", roleid);
			if(index >=0 ){
				continue;
			} 			
			int rowindex = tableModel.getRowCount();
        	tableModel.appendRow();
        	tableModel.setItemValue(rowindex, "authtype", "1");
			tableModel.setItemValue(rowindex, "styleid", this.styleId);
        	tableModel.setItemValue(rowindex, "roleid", roleid);
        	tableModel.setItemValue(rowindex, "rolename", rolename);
        	// New grants start with the query flag set to 1 and the other flags left unset.
        	tableModel.setItemValue(rowindex, "queryflag", "1");
        	RemotesqlHelper helper = new RemotesqlHelper();
    		DBTableModel outmodel = null;
    		try{
    			// Each added row costs one remote sequence query.
    			outmodel = helper.doSelect("Select np_op_style_auth_seq.nextval authid from dual", 0, 1);
    		}catch(Exception ex){
    			errorMessage("error",ex.getMessage());
    			// On failure, any rows already appended in this call stay in the model, while the
    			// remaining selections and the final table refresh are skipped.
    			return ;
    		}
    		String authid = outmodel.getItemValue(0, "authid");
    		tableModel.setItemValue(rowindex, "authid",authid);
			
		}
		
		table.tableChanged(new TableModelEvent(tableModel));

	      
	}
	
	/**
	 * Sends only the new, changed or deleted rows, together with styleid, to the server in a
	 * single request.
	 */
	void saveAuths(){
    	
    	// renumber the line number column before saving
    	for(int i=0;i<tableModel.getRowCount();i++){
    		tableModel.setValueAt(String.valueOf(i), i, 0);
    	}
    	
    	DBTableModel tosave = this.tableModel.getModifiedData();
    	// With no pending changes, no request is sent.
    	if(tosave.getRowCount()==0)return;
    	ClientRequest req = new ClientRequest("rptcentop:保存样式授权");
		ParamCommand pc = new ParamCommand();
		req.addCommand(pc);
		pc.addParam("styleid", this.styleId);
		DataCommand dc = new DataCommand();
		dc.setDbmodel(tosave);
		req.addCommand(dc);
		ServerResponse res;
		try {
			res = SendHelper.sendRequest(req);
			// Any response command that does not start with +OK is turned into an exception, so
			// its text appears in the error dialog and the log.
			if(!res.getCommand().startsWith("+OK"))
				throw new Exception(res.getCommand());
			// The second command in the response carries per-line results, which are written back
			// into the model before deleted rows are dropped from it.
			ResultCommand rc = (ResultCommand)res.commandAt(1);
			this.tableModel.setLineresults(rc.getLineresults());
			this.tableModel.clearDeleted();
			table.tableChanged(new TableModelEvent(tableModel));
		} catch (Exception e) {
			logger.error("Error", e);
			errorMessage("error",e.getMessage());
	    	return;
		}
    }
	
	void onSave(){
		
		saveAuths();
		
	}
	/**
	 * Works like addRoleauth, but is keyed on employeeid, sets authtype to 2, and fills
	 * employeename instead of rolename.
	 */
	protected void addEmployeeauth() {
		Employee_hov employee_hov = new Employee_hov();
		DBTableModel model = employee_hov.showDialog((Frame)null, "选人员", "employeename", "", "");
		if(model == null ||  model.getRowCount() == 0)
			return;
		int[] rows = employee_hov.getDlgtable().getSelectedRows();
		DBTableModel model2 = (DBTableModel)employee_hov.getDlgtable().getModel();
		for(int i=0; rows!=null && i<rows.length;i++){
			int row = rows[i];
			String empid =model2.getItemValue(row, "employeeid");
			String empname = model2.getItemValue(row, "employeename");
			int index = tableModel.searchColumnvalue("employeeid", empid);
			if(index >=0 ){
				continue;
			} 			
			int rowindex = tableModel.getRowCount();
        	tableModel.appendRow();
			tableModel.setItemValue(rowindex, "authtype", "2");
        	tableModel.setItemValue(rowindex, "employeeid", empid);
        	tableModel.setItemValue(rowindex, "employeename", empname);
        	tableModel.setItemValue(rowindex, "queryflag", "1");
        	tableModel.setItemValue(rowindex, "styleid", this.styleId);
        	RemotesqlHelper helper = new RemotesqlHelper();
    		DBTableModel outmodel = null;
    		try{
    			outmodel = helper.doSelect("Select np_op_style_auth_seq.nextval authid from dual", 0, 1);
    		}catch(Exception ex){
    			errorMessage("error",ex.getMessage());
    			return ;
    		}
    		String authid = outmodel.getItemValue(0, "authid");
    		tableModel.setItemValue(rowindex, "authid",authid);
		}
		
		table.tableChanged(new TableModelEvent(tableModel));

	      
	}
	
	/**
	 * Only marks the selected rows; they are removed from the database and the model when
	 * saveAuths next runs.
	 */
	protected void delAuth() {
		int [] rows = table.getSelectedRows();
		if(rows ==null || rows.length == 0)
			return;
		if(!YesnoDialog.yesno("警告", "确定删除授权?"))
    		return;
		for(int i=0;i<rows.length;i++){
			int row = rows[i];	
			// 3 marks the record as deleted
			tableModel.getRecordThunk(row).setDbstatus(3);
		}
		table.tableChanged(new TableModelEvent(tableModel));
	}
	public Dimension getPreferredSize() {
        return new Dimension(600,350);
    }

}
