/*
 * A modal dialog edits a Send2databridgeRule. The left form holds the toolbar button, hotkey,
 * server command and databridge plan choice. Its three tabs (query, assignment and return columns)
 * each list the chosen databridge's source columns, and the right pane lists the caller's columns.
 * Construction builds the widgets, copies the rule into them, then wires drag and drop. Picking a
 * plan refills all three tab models with identical rows, and dragging a caller column onto a tab
 * row writes it as a ${...} reference into that row's client column.
 */
package com.callebex.np.rule.define;

import com.google.gson.Gson;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.HotkeyUtils;
import com.callebex.npclient.util.NpserviceStehov;
import com.callebex.npserver.databridge.DatabridgeHov;
import com.callebex.npserver.databridge.DatabridgeuploadFrame;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.Databridgenamefile;
import com.callebex.npserver.databridge.wrapper.DatabridgeplanWrapper;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;

public class SenddatabridgesetupDlg extends CDialogOkcancel {
	
	/**
	 * Edited in place: loadFromRule reads it once during construction, and saveToRule overwrites
	 * its fields and clears and refills its three column lists when OK is pressed.
	 */
	Send2databridgeRule rule;
	
	/**
	 * 调用者，可用于获取表结构等说明
	 */
	Object caller;
	
	private CPlainTextField databridgeNameField;
	private CPlainTextField planNameField;
	
	private JComboBox hotkeyBox;
	private JCheckBox ctrlBox;
	private JCheckBox altBox;
	private CPlainTextField btnTitleField;
	/**
	 * sourceTable and sourceModel are created once; createSearchPane only clears and refills
	 * sourceModel, so the transfer handler set on sourceTable keeps working after a mode switch.
	 */
	private CEditableTable sourceTable;
	private DBTableModel sourceModel;
	private CPlainTextField apNameField;
	JCheckBox sendDetailBox;
	JCheckBox mergeCallBox;
	/**
	 * After loadPlan, queryModel, colAssignModel and returnModel hold the same rows in the same
	 * order, one per source-table column, and differ only in their clientcol values.
	 */
	private DBTableModel queryModel;
	private DBTableModel colAssignModel;
	private CEditableTable colAssignTable;
	private CEditableTable queryTable;
	private JSplitPane splitPane;
	private DBTableModel returnModel;
	private CEditableTable returnTable;
	/**
	 * When unchecked, saveToRule stores the fixed default command instead of the text in
	 * serverCommandField.
	 */
	JCheckBox customCommandBox;
	CPlainTextField serverCommandField;

	/**
	 * The order matters: loadFromRule writes into widgets that buildLayout creates, and
	 * setupDragAndDrop needs all four tables to exist.
	 */
	public SenddatabridgesetupDlg(Send2databridgeRule rule,Object caller){
		super((Frame)null, "设置发送选中行到数据桥",true);
		this.rule  = rule;
		this.caller = caller;
		buildLayout();
		loadFromRule();
		setupDragAndDrop();
		localCenter();
	}
	void buildLayout(){
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		splitPane = new JSplitPane();
		c.add(splitPane,BorderLayout.CENTER);
		// The form panel must be built before the source pane, because createSearchPane reads
		// sendDetailBox.
		splitPane.setLeftComponent(createFormPanel());
		splitPane.setRightComponent(createSourcePane());
		c.add(createOkcancelPane(),BorderLayout.SOUTH);
	}
	/**
	 * Sets up the two-column picker model (colname shown upper-cased, cnname) as read-only, then
	 * lets createSearchPane fill it and wrap it in a searchable pane.
	 */
	JPanel createSourcePane(){
		//在最右侧，显示所有可选择的列
		Vector colInfos = new Vector();
		DBColumnDisplayInfo cinfo = new DBColumnDisplayInfo("colname", "varchar", "列名");
		cinfo.setTablecolumnwidth(250);
		cinfo.setUppercase(true);
		colInfos.add(cinfo);
		
		cinfo = new DBColumnDisplayInfo("cnname", "varchar", "中文名");
		cinfo.setTablecolumnwidth(150);
		colInfos.add(cinfo);
		
		sourceModel = new DBTableModel(colInfos);
		sourceTable = new CEditableTable(new Sumdbmodel(sourceModel));
		sourceTable.setReadonly(true);
		return createSearchPane();
	}
	
	/**
	 * Rebuilds the caller column list from the caller's table models and returns a new searchable
	 * pane around the same sourceTable; it is called at build time and again on each send-detail
	 * toggle.
	 */
	private JPanel createSearchPane() {
		DBTableModel masterModel = null;
		DBTableModel detailModel = null;
		// Only CSteModel, CMdeModel and DBTableModel callers supply columns; any other caller
		// leaves the list empty. For CMdeModel, the detail option lists detail columns followed by
		// master columns, otherwise only master columns.
		if (caller instanceof CSteModel)
			detailModel =  ((CSteModel)caller).getDBtableModel();
		else if (caller instanceof CMdeModel){
			if (this.sendDetailBox.isSelected()){
				masterModel = ((CMdeModel)caller).getMasterModel().getDBtableModel();
				detailModel = ((CMdeModel)caller).getDetailModel().getDBtableModel();
			}else{
				detailModel = ((CMdeModel)caller).getMasterModel().getDBtableModel();
			}
		}else if (caller instanceof DBTableModel){
			detailModel = (DBTableModel)caller;
		}
			
		sourceModel.clearAll();
		// Holds only names added from the first model, so the master loop below skips master
		// columns that share a name with a detail column.
		HashMap existSet = new HashMap();
		if (detailModel != null){
			for (DBColumnDisplayInfo colinfo:detailModel.getDisplaycolumninfos()){
				// Columns whose type is "行号" are never offered as sources.
				if (colinfo.getColtype().equals("行号"))continue;
				existSet.put(colinfo.getColname(), colinfo.getColname());
				int itemrow = sourceModel.getRowCount();
				sourceModel.appendRow();
				sourceModel.setItemValue(itemrow, "colname", colinfo.getColname());
				sourceModel.setItemValue(itemrow, "cnname", colinfo.getTitle());
			}
		}
		if (masterModel != null){
			for (DBColumnDisplayInfo colinfo:masterModel.getDisplaycolumninfos()){
				if (colinfo.getColtype().equals("行号"))continue;
				// Example: if detail has GOODSID and QTY and master has BILLNO and GOODSID, the
				// list becomes GOODSID, QTY, BILLNO.
				if (existSet.get(colinfo.getColname()) != null)continue;
				int itemrow = sourceModel.getRowCount();
				sourceModel.appendRow();
				sourceModel.setItemValue(itemrow, "colname", colinfo.getColname());
				sourceModel.setItemValue(itemrow, "cnname", colinfo.getTitle());
			}
		}
		
		
		HashMap colmap = new HashMap();
		colmap.put("colname", "colname");
		colmap.put("cnname", "cnname");
		
		HashMap tmappingmap = new HashMap();
		tmappingmap.put("cnname", "cnname");
		
		return new SearchablecolumnPane("trancodecol",sourceTable, sourceModel, colmap, tmappingmap, null);
	}
	/**
	 * Lays the fields out with CFormlayout; each component added with a CFormlineBreak ends its
	 * row.
	 */
	JPanel createFormPanel(){
		JPanel child = new JPanel();
		CFormlayout lay = new CFormlayout(2, 2);
		
		child.setLayout(lay);
		
		child.add(new JLabel("工具条按钮标题"));
		btnTitleField = new CPlainTextField();
		btnTitleField.setPreferredSize(new Dimension(150, 30));
		child.add(btnTitleField);
		
		child.add(new JLabel("热键"));
		String[] keynames = HotkeyUtils.getKeynames();
		// The selected key name is saved as the rule's hotkey string, and loadFromRule selects the
		// saved name back.
		hotkeyBox = new JComboBox(keynames);
		child.add(hotkeyBox);
		
		ctrlBox = new JCheckBox("Ctrl");
		child.add(ctrlBox);
		
		altBox = new JCheckBox("Alt");
		child.add(altBox,new CFormlineBreak());
		
		customCommandBox= new JCheckBox("自定义命令");
		child.add(customCommandBox);
		customCommandBox.addItemListener(new CustomCommandListener());
		serverCommandField = new CPlainTextField();
		serverCommandField.setPreferredSize(new Dimension(200,30));
		child.add(serverCommandField);
		// Picking a command here also ticks customCommandBox, see chooseServerCommand.
		child.add(new JButton(new AbstractAction("..."){
			public void actionPerformed(ActionEvent e) {
				chooseServerCommand();
			}
		}),new CFormlineBreak());

		
		child.add(new JLabel("授权属性"));
		apNameField = new CPlainTextField();
		apNameField.setPreferredSize(new Dimension(150, 30));
		child.add(apNameField,new CFormlineBreak());
		
		
		sendDetailBox = new JCheckBox("发送细单");
		child.add(sendDetailBox);
		// Toggling this rebuilds the right-hand column list, see ModeSwitchListener.
		sendDetailBox.addItemListener(new ModeSwitchListener());
		mergeCallBox = new JCheckBox("合并调用数据桥");
		child.add(mergeCallBox,new CFormlineBreak());

		//选择数据桥字段，只能选定义，不能手工填写
		child.add(new JButton(new AbstractAction("选择数据桥"){
			public void actionPerformed(ActionEvent e) {
				chooseDatabridge();
			}
		}));
		// Not editable: only loadFromRule and a successful loadPlan fill it, so it always names a
		// databridge that was picked or already stored in the rule.
		databridgeNameField = new CPlainTextField();
		databridgeNameField.setPreferredSize(new Dimension(150, 30));
		databridgeNameField.setEditable(false);
		child.add(databridgeNameField);
		
		child.add(new JLabel("方案名"));
		planNameField = new CPlainTextField();
		planNameField.setPreferredSize(new Dimension(150, 30));
		planNameField.setEditable(false);
		child.add(planNameField,new CFormlineBreak());
		
		//下部是一个tab面板，放多下tab面板
		JTabbedPane tab = new JTabbedPane();
		//设置尺寸
		Dimension dim = new Dimension(500, 500);
		tab.setPreferredSize(dim);
		child.add(tab,new CFormlineBreak());
		
		//添加查询列，赋值列，返回列
		tab.add("查询关联列",createQueryColsPane());
		tab.add("赋值列",createColAssignPane());
		tab.add("回填列",createReturnColsPane());
		return child;
	}
	
	/**
	 * All three tab tables share this layout; colname and cnname come from the plan and are
	 * read-only, and only clientcol is typed in or filled by a drop.
	 */
	JScrollPane createQueryColsPane(){
		Vector colInfos = new Vector();
		DBColumnDisplayInfo cinfo = new DBColumnDisplayInfo("colname", "varchar", "列名");
		cinfo.setTablecolumnwidth(250);
		cinfo.setReadonly(true);
		colInfos.add(cinfo);
		
		cinfo = new DBColumnDisplayInfo("clientcol", "varchar", "客户端列名");
		cinfo.setTablecolumnwidth(250);
		colInfos.add(cinfo);
		
		cinfo = new DBColumnDisplayInfo("cnname", "varchar", "中文名");
		cinfo.setTablecolumnwidth(150);
		cinfo.setReadonly(true);
		colInfos.add(cinfo);
		
		queryModel = new DBTableModel(colInfos);
		queryTable = new CEditableTable(new Sumdbmodel(queryModel));
		return new JScrollPane(queryTable);
	}
	

	JScrollPane createColAssignPane(){
		Vector colInfos = new Vector();
		DBColumnDisplayInfo cinfo = new DBColumnDisplayInfo("colname", "varchar", "列名");
		cinfo.setTablecolumnwidth(250);
		cinfo.setReadonly(true);
		colInfos.add(cinfo);
		
		cinfo = new DBColumnDisplayInfo("clientcol", "varchar", "客户端列名");
		cinfo.setTablecolumnwidth(250);
		colInfos.add(cinfo);
		
		cinfo = new DBColumnDisplayInfo("cnname", "varchar", "中文名");
		cinfo.setTablecolumnwidth(150);
		cinfo.setReadonly(true);
		colInfos.add(cinfo);
		
		colAssignModel = new DBTableModel(colInfos);
		colAssignTable = new CEditableTable(new Sumdbmodel(colAssignModel));
		return new JScrollPane(colAssignTable);
		
	}
	

	JScrollPane createReturnColsPane(){
		Vector colInfos = new Vector();
		DBColumnDisplayInfo cinfo = new DBColumnDisplayInfo("colname", "varchar", "列名");
		cinfo.setTablecolumnwidth(250);
		cinfo.setReadonly(true);
		colInfos.add(cinfo);
		
		cinfo = new DBColumnDisplayInfo("clientcol", "varchar", "客户端列名");
		cinfo.setTablecolumnwidth(250);
		colInfos.add(cinfo);
		
		cinfo = new DBColumnDisplayInfo("cnname", "varchar", "中文名");
		cinfo.setTablecolumnwidth(150);
		cinfo.setReadonly(true);
		colInfos.add(cinfo);
		
		returnModel = new DBTableModel(colInfos);
		returnTable = new CEditableTable(new Sumdbmodel(returnModel));
		return new JScrollPane(returnTable);
	}

	/**
	 * Opens the databridge picker modally and, on OK, loads the plan and databridge from the first
	 * result row.
	 */
	void chooseDatabridge(){
		DatabridgeHov hov = new DatabridgeHov(null);
		hov.pack();
		hov.setVisible(true);
		if (!hov.isOk())
			return;
		DBTableModel result = hov.getResult();
		String planname = result.getItemValue(0, "planname");
		String databridgename  = result.getItemValue(0, "databridgename");
		this.loadPlan(planname, databridgename);
	}
	
	/**
	 * The rule is written before the base class finishes the OK handling.
	 */
	@Override
	protected void onOk() {
		saveToRule();
		super.onOk();
	}
	void loadFromRule(){
		// A plan is loaded only when both the plan and databridge names are non-empty; the name
		// fields below are set from the rule even if loading failed.
		if (rule.planname.length() >0){
			if (rule.getDatabridgename().length()>0){
				loadPlan(rule.planname,rule.databridgename);
			}
		}
		planNameField.setText(rule.getPlanname());
		databridgeNameField.setText(rule.getDatabridgename());
		hotkeyBox.setSelectedItem(rule.getHotkey());
		ctrlBox.setSelected(rule.isHotkeycontrol());
		altBox.setSelected(rule.isHotkeyalt());
		
		
		btnTitleField.setText(rule.getBtntitle());
		apNameField.setText(rule.getApname());
		mergeCallBox.setSelected(rule.isMergecall());
		// If this changes the box's state, ModeSwitchListener fires and rebuilds the right pane.
		sendDetailBox.setSelected(rule.isSenddetail());
		serverCommandField.setText(rule.getServercommand());
		// Any stored command other than the default counts as custom and leaves the command field
		// enabled.
		boolean custom = !rule.getServercommand().equals("npdatabridge.发送记录到数据桥");
		customCommandBox.setSelected(	custom);
		serverCommandField.setEnabled(custom);
		//以下设置各列配置
		for (Columnassignwrap wrap:rule.querycols){
			
			// Each saved mapping is matched to a plan row by target column name. A mapping whose
			// column is not in the loaded plan is dropped from the display, and on the next save
			// it is gone from the rule too.
			String colname = wrap.targetcolname;
			int row = queryModel.searchColumnvalue("colname",colname);
			if (row >=0){
				queryModel.setItemValue(row, "clientcol", wrap.srccolname);
				// Tells the table the row changed so the restored value is shown.
				queryTable.tableChanged(new TableModelEvent(queryModel,row));
			}
		}
		for (Columnassignwrap wrap:rule.colassigns){
			
			String colname = wrap.targetcolname;
			int row = colAssignModel.searchColumnvalue("colname",colname);
			if (row >=0){
				colAssignModel.setItemValue(row, "clientcol", wrap.srccolname);
				colAssignTable.tableChanged(new TableModelEvent(colAssignModel,row));
			}
		}
		
		for (Columnassignwrap wrap:rule.returncolassigns){
			
			String colname = wrap.targetcolname;
			int row = returnModel.searchColumnvalue("colname",colname);
			if (row >=0){
				returnModel.setItemValue(row, "clientcol", wrap.srccolname);
				returnTable.tableChanged(new TableModelEvent(returnModel,row));
			}
		}
	}
	
	/**
	 * Copies every widget into the rule; the server command falls back to the default unless
	 * customCommandBox is ticked.
	 */
	void saveToRule(){
		rule.setPlanname(planNameField.getText());
		rule.setDatabridgename(databridgeNameField.getText());
		rule.setHotkey((String)hotkeyBox.getSelectedItem());
		rule.setHotkeycontrol(ctrlBox.isSelected());
		rule.setHotkeyalt(altBox.isSelected());
		rule.setBtntitle(btnTitleField.getText());
		rule.setApname(apNameField.getText());
		rule.setMergecall(mergeCallBox.isSelected());
		rule.setSenddetail(sendDetailBox.isSelected());
		if (this.customCommandBox.isSelected()){
			rule.setServercommand(serverCommandField.getText());
		}else
			rule.setServercommand("npdatabridge.发送记录到数据桥");
		
		// Each table's stopEdit runs before its model is read below.
		queryTable.stopEdit();
		colAssignTable.stopEdit();
		returnTable.stopEdit();
		
		//以下设置各列配置
		rule.querycols.clear();
		
		// Only rows with a non-empty clientcol become mappings. Example: row colname ORDERS.ID
		// with clientcol ${BILLNO} saves srccolname ${BILLNO} and targetcolname ORDERS.ID, and
		// rows left blank are skipped.
		for (int irow=0;irow < queryModel.getRowCount();irow++){
			String targetcol= queryModel.getItemValue(irow, "colname");
			String srccol= queryModel.getItemValue(irow, "clientcol");
			if (srccol.length()>0){
				Columnassignwrap wrap = new Columnassignwrap();
				rule.querycols.add(wrap);
				wrap.srccolname = srccol;
				wrap.targetcolname = targetcol;
			}
		}
		rule.colassigns.clear();
		for (int irow=0;irow < colAssignModel.getRowCount();irow++){
			String targetcol= colAssignModel.getItemValue(irow, "colname");
			String srccol= colAssignModel.getItemValue(irow, "clientcol");
			if (srccol.length()>0){
				Columnassignwrap wrap = new Columnassignwrap();
				rule.colassigns.add(wrap);
				wrap.srccolname = srccol;
				wrap.targetcolname = targetcol;
			}
		}
		rule.returncolassigns.clear();
		for (int irow=0;irow < returnModel.getRowCount();irow++){
			String targetcol= returnModel.getItemValue(irow, "colname");
			String srccol= returnModel.getItemValue(irow, "clientcol");
			if (srccol.length()>0){
				Columnassignwrap wrap = new Columnassignwrap();
				rule.returncolassigns.add(wrap);
				wrap.srccolname = srccol;
				wrap.targetcolname = targetcol;
			}
		}
	}
	
	/**
	 * Downloads the plan, reads its index file and the named databridge's file, and replaces all
	 * three tab models with that databridge's source columns. If the download fails or nothing
	 * usable is found, the dialog is left unchanged.
	 */
	void loadPlan(String planname,String databridgename){
		if (!DatabridgeuploadFrame.downloadPlan(planname))return ;
		File fplandir = new File(DatabridgeuploadFrame.rootdir,planname);
		File fplan = new File(fplandir,"databridgeplan.txt");
		InputStream is = null;
		try{
			 is = new FileInputStream(fplan);
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			// Only the first line of the index file is read; it must hold the whole plan as one
			// JSON object.
			String line = rd.readLine();
			DatabridgeplanWrapper planwrapper = new Gson().fromJson(line, DatabridgeplanWrapper.class);
			Databridgewrap databridgewrap = null;
			// The first entry whose name equals databridgename wins; later duplicates are ignored.
			for (Databridgenamefile nf:planwrapper.databridgenames){
				if (!nf.databridegname.equals(databridgename))
					continue;
				String filename = nf.filename;
				databridgewrap= Databridgewrap.create(new File(fplandir,filename));
				break;
			}
			// If no entry matches, or the databridge has no source tables, the models and name
			// fields keep their previous contents.
			if (databridgewrap == null || databridgewrap.srclogictable.dbtables.size() ==0){
				
			}else{
				this.planNameField.setText(planname);
				this.databridgeNameField.setText(databridgename);
				//以下获取所有表，形成字段列表
				queryModel.clearAll();
				colAssignModel.clearAll();
				returnModel.clearAll();
				// The three models are appended in lockstep, so the row index taken from
				// queryModel is valid for all three.
				for (Dbtablewrap table:databridgewrap.srclogictable.dbtables){
					for (DBColumnInfo cinfo:table.cols){
						// Example: table ORDERS with column ID gives colname ORDERS.ID, which is
						// the key saved as targetcolname.
						String colname = table.tablename + "." + cinfo.getColumnname();
						String cnname = cinfo.getCnname();
						int row = queryModel.getRowCount();
						queryModel.appendRow();
						colAssignModel.appendRow();
						returnModel.appendRow();
						
						queryModel.setItemValue(row, "colname", colname);
						colAssignModel.setItemValue(row, "colname", colname);
						returnModel.setItemValue(row, "colname", colname);
						
						queryModel.setItemValue(row, "cnname", cnname);
						colAssignModel.setItemValue(row, "cnname", cnname);
						returnModel.setItemValue(row, "cnname", cnname);
					}
				}
				queryTable.tableChanged(new TableModelEvent(queryModel));
				colAssignTable.tableChanged(new TableModelEvent(colAssignModel));
				returnTable.tableChanged(new TableModelEvent(returnModel));
			}
			
		}catch(Exception ex){
			// Any failure while reading or parsing, including an empty file, is shown as an error
			// message and leaves the already-filled state as it was at the failure point.
			errorMessage("error", ex.getMessage());
		}finally{
			if (is != null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * One instance serves all four tables: sourceTable uses it as a drag source, and the three tab
	 * tables use it as drop targets.
	 */
	class TableTransferHandler extends TransferHandler {

        
		@Override
		public boolean importData(TransferSupport support) {
			try{
				// The payload is the Tranwrap JSON built by createTransferable.
				String data = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
	            Tranwrap xx = new Gson().fromJson(data, Tranwrap.class);
	            DropLocation loc = support.getDropLocation();
	            Point p = loc.getDropPoint();
	            CEditableTable tb = (CEditableTable)support.getComponent();
	            // The drop point is converted to a table row; a drop outside the existing rows
	            // changes nothing but still reports success.
	            int row = tb.rowAtPoint(p);
	            DBTableModel tModel = (DBTableModel)tb.getModel();
	            if (row >=0 && row < tModel.getRowCount()){
	            	// Example: dropping column CUSTNO sets clientcol to ${CUSTNO}.
	            	tModel.setItemValue(row, "clientcol", "${" + xx.colname + "}");
	            	tb.tableChanged(new TableModelEvent(tModel,row));
	            	
	            }
	            return true;
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return false;
		}

        /**
         * Every drop is accepted; validation happens only in importData.
         */
        @Override
        public boolean canImport(TransferSupport support) {
            return true;
        }
        @Override
        public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
            return true;
        }

        /**
         * Ends editing on the three tab tables when a drag starts, so the drop can set a cell
         * directly, and offers copying only.
         */
        @Override
        public int getSourceActions(JComponent c) {
           queryTable.stopEdit();
           colAssignTable.stopEdit();
           returnTable.stopEdit();
            return TransferHandler.COPY;
        }

       

		/**
		 * Always reads the current row of sourceTable, whatever component is passed; with no row
		 * selected, there is nothing to drag.
		 */
		@Override
        protected Transferable createTransferable(JComponent c) {
			int row = sourceTable.getRow();
			if (row <0)return null;
			DBTableModel tModel = (DBTableModel)sourceTable.getModel();
			Tranwrap wrap = new Tranwrap();
			wrap.colname = tModel.getItemValue(row, "colname");
			String text = wrap.toGson();
            return new StringSelection(text);
        }
    }
	
	/**
	 * Carries one column name as JSON, e.g. {"colname":"CUSTNO"}, between drag and drop.
	 */
	public static class Tranwrap {
		public String colname;
		public String toGson(){
			return new Gson().toJson(this);
		}
	}
	
	void setupDragAndDrop(){
		sourceTable.setDragEnabled(true);
		// In INSERT mode the drop location still gives a point, which importData maps to an
		// existing row rather than inserting one.
		queryTable.setDropMode(DropMode.INSERT);
		colAssignTable.setDropMode(DropMode.INSERT);
		returnTable.setDropMode(DropMode.INSERT);
		
		TableTransferHandler th = new TableTransferHandler();
		this.sourceTable.setTransferHandler(th);
		this.queryTable.setTransferHandler(th);
		this.colAssignTable.setTransferHandler(th);
		this.returnTable.setTransferHandler(th);
	}

	/**
	 * Replaces the right pane with one listing the columns for the new send-detail state, keeping
	 * the divider where it was before the swap.
	 */
	class ModeSwitchListener implements ItemListener{
		public void itemStateChanged(ItemEvent e) {
			JPanel newright = createSearchPane();
			int dividerLocations = splitPane.getDividerLocation(); 
			splitPane.setRightComponent(newright);
			splitPane.setDividerLocation(dividerLocations);
		}
	}

	/**
	 * Opens the server command picker seeded with the current text; a cancelled or empty result
	 * leaves the field unchanged.
	 */
	void chooseServerCommand(){
		NpserviceStehov hov = new NpserviceStehov();
		DBTableModel model = hov.showDialog(this, "选择编辑服务器命令", "command", this.serverCommandField.getText(), "");
		if (model == null || model.getRowCount() ==0)
			return ;
		String command = model.getItemValue(0, "command");
		this.serverCommandField.setText(command);
		// Ticking the box fires CustomCommandListener, which enables the field.
		this.customCommandBox.setSelected(true);
	}
	/**
	 * Keeps the command field editable only while a custom command is selected.
	 */
	class CustomCommandListener implements ItemListener{
		public void itemStateChanged(ItemEvent e) {
			serverCommandField.setEnabled(customCommandBox.isSelected());
		}
	}
}
