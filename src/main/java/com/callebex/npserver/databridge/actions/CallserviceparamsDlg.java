/*
 * Dialog for choosing an external service and setting, for each of its parameters, how the value
 * is obtained: from a column of the given logical table, a system value, a sequence number or a
 * constant. The constructor builds both tables, fills the parameter rows from the service and
 * overlays the caller's saved settings by position, then wires drag and drop. Columns are dragged
 * from the right-hand list onto parameter rows. On OK, the caller's updateSets vector is cleared
 * and refilled in place from the parameter rows, so the caller reads the result through the same
 * reference.
 */
package com.callebex.npserver.databridge.actions;

import com.google.gson.Gson;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.service.ServiceHov;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.setup.menutreenodes.SystemvalueHov;
import com.callebex.npserver.databridge.wrapper.DatabridgeServiceWrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeserviceParamWrap;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.UpdatesetWrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * 工作流的调用外部服务的设置
 */
public class CallserviceparamsDlg extends CDialogOkcancel{
	/**
	 * Every column of each physical table in dbtables becomes one row of the right-hand source
	 * list.
	 */
	Logictablewrap logicTable;//值集逻辑表
	String serviceName;//外部调用服务名称
	private DatabridgeServiceWrap service;//当前服务
	private  DBTableModel paramModel;//参数表模型
	private ParamTable paramTable;//参数表

	private  DBTableModel colModel;//本地列模型
	private  CEditableTable sourceTable;//本地字段
	private Databridgewrap databridge;
	
	/**
	 * Owned by the caller: read by loadParams, then cleared and rewritten by saveUpdateSets only
	 * when OK is pressed.
	 */
	Vector<UpdatesetWrap> updateSets;//参数的取值设置

	Datasourcewrap datasource;//数据源
	
	/**
	 * Modal with no owner frame. buildLayout must run first because it creates paramModel,
	 * paramTable and sourceTable, which loadParams and setupDragDrop both use.
	 */
	public CallserviceparamsDlg(String title,Datasourcewrap datasource,Logictablewrap valueslogictable,String servicename,Vector<UpdatesetWrap> paramcols, Databridgewrap databridge) {
		super((Frame) null, title, true);
		this.databridge = databridge;
		this.datasource = datasource;
		logicTable = valueslogictable;
		serviceName = servicename;
		updateSets = paramcols;
		buildLayout();
		loadParams();
		this.localCenter();
		setupDragDrop();
	}	
	
	/**
	 * The parameter table sits on the left and the source column list on the right, with the
	 * divider 500 pixels from the left.
	 */
	void buildLayout(){
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(createServicePanel(),BorderLayout.NORTH);
		JSplitPane splitpane = new JSplitPane();
		contentPane.add(splitpane,BorderLayout.CENTER);
		splitpane.setLeftComponent(createParamTable());
		splitpane.setRightComponent(createSourcePane());
		splitpane.setDividerLocation(500);
		contentPane.add(createOkcancelPane(),BorderLayout.SOUTH);
	}

	//服务名称
	CPlainTextField serviceField;
	/**
	 * The name field is read-only, so the "..." button is the only way to change the service.
	 */
	JPanel createServicePanel() {
		JPanel panel = new JPanel();
		panel.add(new JLabel("调用名称"));
		serviceField = new CPlainTextField();
		serviceField.setText(serviceName);
		serviceField.setPreferredSize(new Dimension(200,30));
		serviceField.setEditable(false);
		panel.add(serviceField);
		panel.add(new JButton(new AbstractAction("...") {			
			@Override
			public void actionPerformed(ActionEvent e) {
				ServiceHov hov = new ServiceHov(CallserviceparamsDlg.this,databridge);
				hov.pack();
				hov.setVisible(true);
				if(!hov.isOk()){
					return;
				}
				String servicename = hov.getServicename();
				serviceField.setText(servicename);
				//取服务参数
				service = databridge.getSerivce(servicename);
				// Picking a service rebuilds the rows from its parameter list, so every assignment
				// already entered in the table is dropped.
				paramModel.clearAll();
				for(DatabridgeserviceParamWrap paramwrap:service.params){
					int rowCount = paramModel.getRowCount();
					paramModel.appendRow();
					paramModel.setItemValue(rowCount, "paramname", paramwrap.paramname);
				}
				// The whole view is refreshed after the bulk change, then the first row is
				// selected.
				paramTable.tableChanged(new TableModelEvent(paramModel));
				paramTable.changeSelection(0, 0, false, false);
			}
		}));
		return panel;
	}
	//服务参数
	JScrollPane createParamTable() {
		Vector cols = new Vector();
		DBColumnDisplayInfo showcol = new DBColumnDisplayInfo("paramname", "varchar", "参数名");
		showcol.setTablecolumnwidth(200);
		showcol.setReadonly(true);
		cols.add(showcol);		
	    showcol = new DBColumnDisplayInfo("assignmethod", "varchar", "操作");
	    // The first argument is the value stored in the cell; other code writes "=" and compares
	    // against "系统参数", so those strings are what the column holds.
	    showcol.setEditcomptype("combobox");//控件类型：普通控件或 comboxbox
	    showcol.addComboxBoxItem("=", "=列值");
	    showcol.addComboxBoxItem("系统参数", "系统参数");
	    showcol.addComboxBoxItem("序列号", "序列号");
	    showcol.addComboxBoxItem("常数", "常数");
		cols.add(showcol);		
		showcol = new DBColumnDisplayInfo("srccolname","varchar", "来源列");
		showcol.setTablecolumnwidth(200);
		cols.add(showcol);
		showcol = new DBColumnDisplayInfo("srctablename","varchar", "来源表名");
		showcol.setTablecolumnwidth(100);
		showcol.setReadonly(true);
		cols.add(showcol);
		showcol = new DBColumnDisplayInfo("cnname", "varchar", "列中文名");
		showcol.setTablecolumnwidth(100);
		showcol.setReadonly(true);
		cols.add(showcol);
		showcol = new DBColumnDisplayInfo("sourcetarget", "varchar", "源目标");
		showcol.setReadonly(true);
		cols.add(showcol);
		showcol = new DBColumnDisplayInfo("srclogictablename", "varchar", "逻辑表");
		showcol.setReadonly(true);
		cols.add(showcol);
		paramModel = new DBTableModel(cols);
		
		// The view sees a Sumdbmodel wrapper; onitemchanged unwraps it with getDbmodel to reach
		// the underlying rows.
		paramTable = new ParamTable(new Sumdbmodel(paramModel));
		// 鼠标滚动
		JScrollPane sp = new JScrollPane(paramTable);
		sp.setMinimumSize(new Dimension(600, 300));
		return sp;
	}
	
	class ParamTable extends CEditableTable{

		public ParamTable(TableModel model) {
			super(model);
		}
		
		/**
		 * Only two columns are handled. An assignmethod edit goes to showSystemValueDialog. A
		 * srccolname edit that is blank after trimming clears the row's source details and method.
		 * A non-blank one sets the method to "=" when it is empty. For example, typing "abc" into
		 * a row with no method sets it to "=".
		 */
		@Override
		protected void onitemchanged(int row,String colname){
			//若修改的是操作列
			if(colname.equalsIgnoreCase("assignmethod")){
				//若是”系统参数“  弹出选择框
				DBTableModel model = ((Sumdbmodel)(DBTableModel)getModel()).getDbmodel();
				showSystemValueDialog(row,model);
			}else if(colname.equals("srccolname")){
				DBTableModel model = ((Sumdbmodel)(DBTableModel)getModel()).getDbmodel();
				//若来源列值为空
				if(model.getItemValue(row, colname).trim().length()==0){
					//来源目标清空
					//逻辑表清空
					//来源表清空
					model.setItemValue(row, "sourcetarget", "");
					model.setItemValue(row, "srclogictablename", "");
					model.setItemValue(row, "srctablename", "");
					//操作列清空
					model.setItemValue(row, "assignmethod", "");
				}else{//若来源列值不为空
					//若操作为空，自动设置为=列值
					if(model.getItemValue(row, "assignmethod").length()==0){
						model.setItemValue(row, "assignmethod", "=");
					}
				}
				
			}
		}
		
		/**
		 *  若是选择了“系统参数”  弹出选择框
		 * @param row
		 * @param model
		 */
		void showSystemValueDialog(int row, DBTableModel model) {
			// Any method other than "系统参数" does nothing. Cancelling the picker leaves srccolname
			// as it was. The picked value is stored as is, without the ${...} wrapping a dragged
			// column gets.
			String assignmethod = model.getItemValue(row, "assignmethod");
			if(assignmethod.equals("系统参数")){
				SystemvalueHov hov = new SystemvalueHov(null, "选择系统参数");
				hov.pack();
				hov.setVisible(true);
				if(!hov.isOk()){
					return;
				}
				String result = hov.getResult();  //选中的值
				model.setItemValue(row, "srccolname", result);
				this.tableChanged(new TableModelEvent(model,row));
			}
		}
	};
	
	private void loadParams() {
		// When the service is not found, the rows come only from the saved settings, and their
		// parameter names stay empty.
		service = databridge.getSerivce(serviceName);
		
		//服务存在时，取服务参数
		if(service!=null){
			paramModel.clearAll();
			for(DatabridgeserviceParamWrap paramwrap:service.params){
				int rowCount = paramModel.getRowCount();
				paramModel.appendRow();
				paramModel.setItemValue(rowCount, "paramname", paramwrap.paramname);
			}
		}
		
		//从updateset显示到界面去
		for(int i=0; i<updateSets.size(); i++){
			// Row i is missing only when i equals the row count, and one appendRow then creates
			// it.
			if(i>(paramModel.getRowCount()-1)){
				paramModel.appendRow();
			}			
			UpdatesetWrap updateSet = updateSets.get(i);
			
			paramModel.setItemValue(i, "sourcetarget", updateSet.sourcetarget);
			paramModel.setItemValue(i, "srclogictablename", updateSet.srclogictablename);
			paramModel.setItemValue(i, "srctablename", updateSet.srctablename);
			paramModel.setItemValue(i, "srccolname", updateSet.srccolname);
			paramModel.setItemValue(i, "assignmethod", updateSet.assignmethod);			
		}
		
		paramTable.tableChanged(new TableModelEvent(paramModel));
		paramTable.changeSelection(0, 0, false, false);
	}
	
	/**
	 * Builds one row per physical column. srccolname combines table and column, so column id of
	 * table orders shows as "orders.id". Every row carries the same source target and logical
	 * table name, taken from logicTable.
	 */
	SearchablecolumnPane createSourcePane(){
		Vector cols = new Vector();
		DBColumnDisplayInfo ci;
		ci = new DBColumnDisplayInfo("srccolname", "varchar", "列名");
		ci.setTablecolumnwidth(200);
		cols.add(ci);
		ci = new DBColumnDisplayInfo("cnname", "varchar", "列中文名");
		ci.setTablecolumnwidth(100);
		cols.add(ci);
		ci = new DBColumnDisplayInfo("sourcetarget", "varchar", "源目标");
		cols.add(ci);
		ci = new DBColumnDisplayInfo("srclogictablename", "varchar", "逻辑表");
		ci.setTablecolumnwidth(100);
		cols.add(ci);
		ci = new DBColumnDisplayInfo("srctablename", "varchar", "表名");
		ci.setTablecolumnwidth(100);
		cols.add(ci);
		colModel = new DBTableModel(cols);
		for(Dbtablewrap tablewrap: logicTable.dbtables){
			for(DBColumnInfo coli: tablewrap.cols){
				int rowIdx = colModel.getRowCount();
				colModel.appendRow();
				colModel.setItemValue(rowIdx, "srccolname", tablewrap.tablename+"."+coli.getColumnname());
				colModel.setItemValue(rowIdx, "cnname", coli.getCnname());
				colModel.setItemValue(rowIdx, "sourcetarget", logicTable.sourcetarget);
				colModel.setItemValue(rowIdx, "srclogictablename", logicTable.logictablename);
				colModel.setItemValue(rowIdx, "srctablename", tablewrap.tablename);
			}
		}
		sourceTable = new CEditableTable(new Sumdbmodel(colModel));
		// Read-only, so its rows can only be dragged, not edited.
		sourceTable.setReadonly(true);
		HashMap colmap1 = new HashMap();
		colmap1.put("srccolname", "srccolname");
		colmap1.put("cnname", "cnname");
		HashMap colmap2 = new HashMap();
		colmap2.put("cnname", "cnname");
		return new SearchablecolumnPane("updatesrccol",sourceTable, colModel, colmap1, colmap2, null);
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(1024,700);
	}
	
	/**
	 * One handler serves both tables: the source list exports rows and the parameter table accepts
	 * them.
	 */
	void setupDragDrop(){
		sourceTable.setDragEnabled(true);
		// Only the drop location is affected; importData overwrites the row under the drop point
		// and never inserts a row.
		paramTable.setDropMode(DropMode.INSERT);
		DragDropHandler dragPanel = new DragDropHandler();
		sourceTable.setTransferHandler(dragPanel);
		paramTable.setTransferHandler(dragPanel);
	}
	
	class DragDropHandler extends TransferHandler{

		/**
		 * Only drops onto the parameter table are accepted, so nothing can be dropped back onto
		 * the source list.
		 */
		@Override
		public boolean canImport(TransferSupport support) {
			return support.getComponent()==paramTable;
		}

		@Override
		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
            return true;
		}

		
		@Override
		public boolean importData(TransferSupport support) {
			try {
				// The payload is the JSON made by createTransferable. A non-string payload or bad
				// JSON ends in the catch block, which returns false.
				String string = (String)support.getTransferable().getTransferData(DataFlavor.stringFlavor);
				Gson gson = new Gson();
				Tranwrap tranwrap = gson.fromJson(string, Tranwrap.class);
				Point p = support.getDropLocation().getDropPoint();
				int row = paramTable.rowAtPoint(p);
				// A drop below the last row gives -1. Nothing is changed, yet true is still
				// returned.
				if(row>=0 && row<paramModel.getRowCount()){
					paramModel.setItemValue(row, "sourcetarget", tranwrap.sourcetarget);
					paramModel.setItemValue(row, "srclogictablename", tranwrap.srclogictablename);
					// The column reference is wrapped, so "orders.id" becomes "${orders.id}", and
					// the method is forced to "=".
					paramModel.setItemValue(row, "srccolname", "${"+tranwrap.srccolname+"}");
					paramModel.setItemValue(row, "srctablename", tranwrap.srctablename);
					//操作列设为=列值
					paramModel.setItemValue(row, "assignmethod", "=");
					paramTable.tableChanged(new TableModelEvent(paramModel, row));
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}			
		}
		@Override
		protected Transferable createTransferable(JComponent c) {
			// With no selected row in the source list, no transferable is made and no drag starts.
			int row = sourceTable.getRow();
			if(row<0){
				return null;
			}
			DBTableModel model = (DBTableModel)sourceTable.getModel();
			Tranwrap tranwrap = new Tranwrap();
			tranwrap.sourcetarget = model.getItemValue(row, "sourcetarget");
			tranwrap.srclogictablename = model.getItemValue(row, "srclogictablename");
			tranwrap.srccolname = model.getItemValue(row, "srccolname");
			tranwrap.srctablename = model.getItemValue(row, "srctablename");
			String gsonString = tranwrap.toGson();
			return new StringSelection(gsonString);
		}

		@Override
		public int getSourceActions(JComponent c) {
			// Ends any open cell edit in the parameter table before a drag begins, so a drop does
			// not clash with an editor on the target row.
			paramTable.stopEdit();
			return COPY;
		}		
	}

	/**
	 * Carries the four provenance values of a dragged column. Gson serialises the public fields by
	 * name, so fromJson in importData restores them.
	 */
	public static class Tranwrap{
		public String sourcetarget;
		public String srclogictablename;
		public String srctablename;
		public String srccolname;
		public String toGson(){
			return new Gson().toJson(this);
		}
	}
	/**
	 * 保存更新集
	 */
	void saveUpdateSets(){
		// Ends any open cell edit first, so the value still in the editor is included in the save.
		paramTable.stopEdit();
		// The caller's vector is emptied and refilled rather than replaced, so the caller keeps
		// its reference.
		updateSets.clear();
		//将参数表里的列向updateSets保存
		for(int i=0; i<paramModel.getRowCount(); i++){
			String colname = paramModel.getItemValue(i, "srccolname");
			String sourcetarget = paramModel.getItemValue(i, "sourcetarget");
			String srclogictablename = paramModel.getItemValue(i, "srclogictablename");
			String srctablename = paramModel.getItemValue(i, "srctablename");
			String assignmethod = paramModel.getItemValue(i, "assignmethod");
			// Every row is saved, also one with no source column, so the i-th setting stays with the
			// i-th parameter (loadParams and the service call both go by position). paramname
			// itself is never saved.
			UpdatesetWrap wrap = new UpdatesetWrap();
			wrap.assignmethod = assignmethod;
			wrap.sourcetarget = sourcetarget;
			wrap.srccolname = colname;
			wrap.srclogictablename = srclogictablename;
			wrap.srctablename = srctablename;
			updateSets.add(wrap);
		}
	}
	
	/**
	 * Settings are written before the base class closes the dialog; Cancel never reaches this, so
	 * updateSets stays unchanged.
	 */
	@Override
	protected void onOk() {
		//保存将要更新标值取值方式
		saveUpdateSets();
		super.onOk();
	}
}
