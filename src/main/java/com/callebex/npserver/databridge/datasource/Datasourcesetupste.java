/*
 * Editor model for the global data source list. doQuery loads the rows from GlobaldatasourcesWrap,
 * and doSave collects every row back into wraps and sends them as JSON in one 保存全局数据源 request.
 * wrapToModel and modelToWrap map between a Datasourcewrap and a table row. getRootpanel adds
 * labels for localremote and a remote authorization button backed by DatasourceAuthdlg. It also
 * adds a pool selection button backed by ExtDbconnectpoolhov, then runs the first query. The pool
 * button is enabled only while the current row's extconnectpool is 1.
 */
package com.callebex.npserver.databridge.datasource;

import com.google.gson.Gson;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.GlobaldatasourcesWrap;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.log4j.Category;

public class Datasourcesetupste extends CSteModel {
	Category logger = Category.getInstance(Datasourcesetupste.class);

	public Datasourcesetupste(CFrame frame, String title)
			throws HeadlessException {
		super(frame, title);
	}

	@Override
	public String getTablename() {
		return "";
	}

	@Override
	public String getSaveCommandString() {
		return "";
	}
	/*
	 * master 表单逻辑
	 * 
	 * @see com.callebex.np.gui.ste.CSteModel#doNew()
	 */
	public void doNew() {
		// r is read before appendRow, so it is the new row's index, which the values of a fresh
		// Datasourcewrap then fill.
		int r = dbmodel.getRowCount();
		dbmodel.appendRow();
		wrapToModel(new Datasourcewrap(), dbmodel, r);
		this.tableChanged();
		table.changeSelection(r, 0, false, false);
		showForm();
	}
	protected void loadDBColumnInfos(){
		super.loadDBColumnInfos();
		
	}
	public int doSave() {
		commitEdit();
		GlobaldatasourcesWrap gddsWrap=new GlobaldatasourcesWrap();
		// Names are trimmed before the duplicate check, so "a" and "a " clash. The first repeated
		// name stops the save before any request is built.
		HashMap dsnameset=new HashMap();
		for (int i = 0; i < dbmodel.getRowCount(); i++) {
			String dsname=dbmodel.getItemValue(i, "dsname").trim();
			if (dsnameset.get(dsname)!=null){
				this.errorMessage("错误","数据源不能重名"+dsname);
				return -1;
			}
			dsnameset.put(dsname, dsname);
			Datasourcewrap d=new Datasourcewrap();
			this.modelToWrap(d, dbmodel, i);
			gddsWrap.add(d);
		}
		GlobaldatasourcesWrap.resetGlobalds();
		ClientRequest r = new ClientRequest("npserver:保存全局数据源");
		ParamCommand param = new ParamCommand();
		r.addCommand(param);

		param.addParam("gstring", new Gson().toJson(gddsWrap));
		try {
			ServerResponse resp = SendHelper.sendRequest(r);
			// Any reply not starting with +OK is thrown with the reply as its message, and the
			// catch below shows it.
			if (!resp.getCommand().startsWith("+OK")) {
				throw new Exception(resp.getCommand());
			}
			this.infoMessage("成功", "保存成功");
			// Statuses are reset to 0 only after the server accepts the list, so a failed save
			// leaves them as they were.
			for (int i=0;i<dbmodel.getRowCount();i++)
				this.dbmodel.setdbStatus(i, 0);
			this.tableChanged();
			this.doHideform();
			return 0;
		} catch(Exception ee){
			this.errorMessage("错误",ee.getMessage());
			return -1;
		}
		
	}

	public void doQuery(){
		// The model is cleared first, so index i of the wrap list is also the row just appended.
		dbmodel.clearAll();
		GlobaldatasourcesWrap.resetGlobalds();
		GlobaldatasourcesWrap gs=GlobaldatasourcesWrap.query();
		for (int i=0;i<gs.datasources.size();i++){
			Datasourcewrap d=gs.datasources.get(i);
			dbmodel.appendRow();
			this.wrapToModel(d, dbmodel, i);
			this.dbmodel.setdbStatus(i, 0);
		}
		this.tableChanged();
	}
	
	/**
	 * Booleans are stored as "1" or "0" and localremote as decimal text; modelToWrap reverses
	 * this, and also trims dsname and remoteurl.
	 */
	private void wrapToModel(Datasourcewrap d,DBTableModel dbmodel,int r){
		dbmodel.setItemValue(r, "connectpoolname", d.connectpoolname);
		dbmodel.setItemValue(r, "dsname", d.dsname);
		dbmodel.setItemValue(r, "remotepasswordmd5", d.remotepasswordmd5);
		dbmodel.setItemValue(r, "remoteurl", d.remoteurl);
		dbmodel.setItemValue(r, "remoteuserid", d.remoteuserid);
		dbmodel.setItemValue(r, "extconnectpool", d.extconnectpool?"1":"0");
		dbmodel.setItemValue(r, "localremote",d.localremote+"");
	}
	private void modelToWrap(Datasourcewrap d,DBTableModel dbmodel,int r){
		d.dsname=dbmodel.getItemValue(r, "dsname").trim();
		d.connectpoolname=dbmodel.getItemValue(r, "connectpoolname");
		d.remotepasswordmd5=dbmodel.getItemValue(r, "remotepasswordmd5");
		d.remoteurl=dbmodel.getItemValue(r, "remoteurl").trim();
		d.remoteuserid=dbmodel.getItemValue(r, "remoteuserid");
		d.extconnectpool="1".equals(dbmodel.getItemValue( r, "extconnectpool"));
		// parseInt throws NumberFormatException when the cell is blank or not a number.
		d.localremote=Integer.parseInt(dbmodel.getItemValue(r, "localremote"));
	}
	public JPanel getRootpanel() {
		JPanel root=super.getRootpanel();
		// The items map the stored values 0 and 1 to the local network and Internet labels.
		DBColumnDisplayInfo cc=dbmodel.getColumninfo("localremote");
		cc.addComboxBoxItem("0", "本地局域网");
		cc.addComboxBoxItem("1", "远程Internet网");
		JButton authbtn=new JButton(new AbstractAction("远程授权"){
			public void actionPerformed(ActionEvent e) {
					// The dialog edits a wrap rebuilt from the row. Both login fields are copied
					// back after the modal dialog returns, so if the dialog wrote nothing the row
					// gets its own values back.
					int r=table.getRow();
					if (r<0) return;
					Datasourcewrap d=new Datasourcewrap();
					modelToWrap(d,dbmodel,r);
					DatasourceAuthdlg dlg=new DatasourceAuthdlg("设置远程数据源密码", d);
					dlg.pack();
					dlg.setVisible(true);
					dbmodel.setItemValue(r, "remoteuserid", d.remoteuserid);
					dbmodel.setItemValue(r, "remotepasswordmd5", d.remotepasswordmd5);
					bindDataSetEnable(r);
			}
		});
		authbtn.setName("authbtn");
		form.addOthercomp(authbtn);
	
		connectpoolbtn=new JButton(new AbstractAction("选连接池"){
			public void actionPerformed(ActionEvent e) {
				selectConnectPool();
			}
		});
		connectpoolbtn.setName("selectconnectpoolbtn");
	  	form.addOthercomp(connectpoolbtn);
		
		// The first load runs only after the combo items and both buttons exist.
		this.doQuery();
		return root;
	}
	private  JButton connectpoolbtn;
	/**
	 * The confirmation names the row's connection pool, not its dsname. Removal touches only the
	 * table model until doSave sends the whole remaining list.
	 */
	public void doDel() {
		int r = table.getRow();
		if (r < 0 || r >= dbmodel.getRowCount())
			return;
		String dbname=dbmodel.getItemValue(r, "connectpoolname");
		if (!YesnoDialog.yesno("确定删除", "确定删除"+dbname+"?"))
			return;
		dbmodel.removeRow(r);
		this.tableChanged();
	}
	void selectConnectPool(){
			  // Returns early with no selected row or when the pool dialog is not confirmed;
			  // otherwise the chosen name goes into the row.
			  int row=this.getRow();
			  if (row<0) return;
			  Datasourcewrap dwrap=new Datasourcewrap();
			  this.modelToWrap(dwrap, dbmodel, row);
			  ExtDbconnectpoolhov dlg=new ExtDbconnectpoolhov(dwrap);
			  dlg.pack();
			  dlg.setVisible(true);
			  if (!dlg.isOk()) return;
			  String rname=dlg.getResult();
			  this.dbmodel.setItemValue(row, "connectpoolname", rname);
			  this.bindDataSetEnable(row);
		}

	
	
	@Override
	protected String getEditablecolumns(int row) {
		if ("1".equals(this.getItemValue(row, "extconnectpool"))){
			this.connectpoolbtn.setEnabled(true);
		}else{
			this.connectpoolbtn.setEnabled(false);
		}
		return super.getEditablecolumns(row);
	}
	@Override
	protected void on_itemvaluechange(int row, String colname, String value) {
		// Turning the external pool off resets connectpoolname to 主连接, the same name
		// DatasourcerequestWrap reports when extconnectpool is false.
		if (colname.equalsIgnoreCase("extconnectpool")){
			if ("1".equals(this.getItemValue(row, "extconnectpool"))){
				this.connectpoolbtn.setEnabled(true);
			}else{
				this.connectpoolbtn.setEnabled(false);
				this.setItemValue(row, "connectpoolname","主连接");
			}
			this.bindDataSetEnable(row);
		}
		super.on_itemvaluechange(row, colname, value);
	}
	
	

}
