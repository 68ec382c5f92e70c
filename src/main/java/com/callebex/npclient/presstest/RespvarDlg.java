/*
 * A modal dialog for picking one command of a server response by index and binding parts of it to
 * named variables. The spinner chooses the index, and showSelectedResult builds a panel that
 * matches the command's class; showPanel then swaps that panel into the centre of the dialog. Each
 * panel reads the bindings that already exist through findSetting or getVarName and shows them.
 * Its apply or save action writes RespvarSetting entries into the respvars map that the caller
 * passed in. Those edits go straight into the caller's map, which is keyed by variable name, so
 * each name can belong to only one binding.
 */
package com.callebex.npclient.presstest;

import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.CommandBase;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.NVPair;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CDialog;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

import org.apache.log4j.Category;

public class RespvarDlg extends CDialog{
	
	
	ClientRequest request = null;
	ServerResponse response = null;
	/**
	 * Shared with the caller and changed in place; keys are variable names and values say where
	 * each variable's value comes from.
	 */
	HashMap<String,RespvarSetting> respvars=null;
	private JSpinner indexSpinner;
	/**
	 * reqindex and respvars are assigned before buildLayout because the panels built there read
	 * both of them in their constructors.
	 */
	public RespvarDlg(Frame owner,String title,String reqindex,HashMap<String,RespvarSetting> respvars,ClientRequest request, ServerResponse response) 
	{
		super(owner,title,true);
		this.request = request;
		this.response = response;
		this.reqindex = reqindex;
		this.respvars = respvars;
		buildLayout();
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.localScreenCenter();
	}

	/**
	 * The top panel has to be created first, since showSelectedResult reads indexSpinner, which
	 * createTopPanel assigns.
	 */
	void buildLayout(){
		Container thepanel = this.getContentPane();
		thepanel.setLayout(new BorderLayout());
		thepanel.add(createTopPanel(),BorderLayout.NORTH);
		showSelectedResult();
	}
	private Component createTopPanel() {
		JPanel thepanel = new JPanel();
		thepanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		
		
		thepanel.add(new JLabel("返回命令序号"));
		// Limits the spinner to the valid command indexes, for example 0..2 for a response with
		// three commands, stepping by one.
		class CommandIndexModel extends SpinnerNumberModel{
			CommandIndexModel(){
				super();
				this.setMaximum(response.getCommandcount()-1);
				this.setMinimum(0);
				this.setStepSize(1);
			}
		}
		indexSpinner = new JSpinner(new CommandIndexModel());
		indexSpinner.setPreferredSize(new Dimension(50,30));
		thepanel.add(indexSpinner);
		// The start value is set before the listener is attached, so it triggers no redraw;
		// buildLayout shows the first panel explicitly.
		indexSpinner.setValue(0);
		indexSpinner.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				showSelectedResult();
			}});
		
		thepanel.add(Box.createHorizontalStrut(30));
		
		JButton closeBtn = new JButton(new AbstractAction("关闭"){
			public void actionPerformed(ActionEvent e) {
				RespvarDlg.this.dispose();
			}});
		thepanel.add(closeBtn);
		
		return thepanel;
	}
	
	
	
	/**
	 * Chooses the panel from the runtime class of the selected command, and each branch replaces
	 * the current centre panel through showPanel.
	 */
	void showSelectedResult(){
		int idx = ((Number)this.indexSpinner.getValue()).intValue();
		// This catches an index outside the range, for example when the response has no commands
		// and the model's maximum becomes -1.
		if(idx<0 || idx>=response.getCommandcount())
			errorMessage("错误","命令序号在0-"+(response.getCommandcount()-1)+"之间");
		else{
			CommandBase command = response.commandAt(idx);
			if(command instanceof StringCommand){
				StringCommand scommand = (StringCommand)command;
				StringResultPanel stringpanel = new StringResultPanel(idx);
				stringpanel.valueField.setText(scommand.getString());
				showPanel(stringpanel);
			}
			else if(command instanceof ParamCommand){
				ParamCommand pcommand = (ParamCommand)command;
				showPanel(new ParamResultPanel(idx,pcommand));
			}
			else if(command instanceof DataCommand){
				DataCommand dcommand = (DataCommand)command;
				showPanel(new DataResultPanel(idx,dcommand));
			}
			else if(command instanceof ResultCommand){
				ResultCommand rcommand = (ResultCommand)command;
				showPanel(new ResultPanel(idx,rcommand));
			}
			else if(command instanceof BinfileCommand){	//分析查询结果命令
				// A panel is shown only when the previous command is a ParamCommand with a
				// non-empty jobid and finished equal to "true", and the binary file decodes to a
				// non-null table model.
				if(idx>0){	//前一命令为ParamCommand
					CommandBase precommand = response.commandAt(idx-1);
					if(precommand instanceof ParamCommand){
						ParamCommand pcommand = (ParamCommand)precommand;
						if(pcommand.getValue("jobid").length()>0 && pcommand.getValue("finished").equals("true")){
							DBTableModel dbmodel = DBTableModel.createFrombinfile((BinfileCommand) command);
							if(dbmodel!=null){
								// The decoded model is wrapped in a new DataCommand so that the
								// ordinary data panel can show it and bind its cells.
								DataCommand fakecommand = new DataCommand();
								fakecommand.setDbmodel(dbmodel);
								showPanel(new DataResultPanel(idx,fakecommand));
							}
						}
					}
				}
			}
			else{
				showPanel(new UnsupportedResultPanel(command));
			}
		}
		
	}

	
	/**
	 * Shows a string result read-only and lets the user bind the whole string to one variable
	 * name.
	 */
	class StringResultPanel extends JPanel{
	
		private CPlainTextField valueField;
		private CPlainTextField varNameField;
		int commandIndex = 0;
		StringResultPanel(int commandIndex){
			super();
			this.commandIndex = commandIndex;
			setLayout(new FlowLayout(FlowLayout.CENTER));
			add(new JLabel("返回字符串"));
			valueField = new CPlainTextField();
			valueField.setPreferredSize(new Dimension(320,30));
			valueField.setEditable(false);
			add(valueField);
			
			JLabel varnameLabel = new JLabel("设为变量名:");
			add(varnameLabel);
			varNameField = new CPlainTextField();
			varNameField.setPreferredSize(new Dimension(320,30));
			add(varNameField);
			
			//设置按钮
			Action applyAction = new AbstractAction("确定"){
				public void actionPerformed(ActionEvent e) {
					applyVarName();
				}};
			add(new JButton(applyAction));
			// String bindings are stored with an empty parameter name and row and column 0, so the
			// lookup uses the same values in order to find them.
			RespvarSetting respvar = RespvarDlg.this.findSetting(reqindex,commandIndex, "", 0, 0);
			if(respvar!=null){
				varNameField.setText(respvar.varname);
			}
		}
		/**
		 * Applying replaces every binding of this request and command, so a command keeps at most
		 * one string variable.
		 */
		void applyVarName() {
			String varname = this.varNameField.getText().trim();
			//先删除已有的对应项
			removeSettings(reqindex,commandIndex);
			// A blank name leaves the command with no binding after the removal above.
			if(varname.length()>0){
				RespvarSetting setting = new RespvarSetting();
				setting.varname = varname;
				setting.respcommandtype = "stringcommand";
				setting.reqindex = RespvarDlg.this.reqindex;
				setting.respcommandindex = this.commandIndex;
				// Any other binding that already uses this name is dropped, so the name moves to
				// this command.
				removeVariable(setting.varname);
				respvars.put(setting.varname, setting);
			}
		}
		
	}
	
	/**
	 * Lists the command's name/value pairs in a table whose only editable column is the variable
	 * name, one row per pair.
	 */
	class ParamResultPanel extends JPanel{
		private CEditableTable table;
		DBTableModel tableModel = null;
		int commandIndex = 0;
		ParamResultPanel(int commandIndex, ParamCommand command){
			super();
			this.commandIndex = commandIndex;
			setLayout(new BorderLayout());
			tableModel = createParamTableModel();
			Sumdbmodel model = new Sumdbmodel(tableModel);
			table = new CEditableTable(model);
			table.setReadonly(false);
			table.getTableHeader().setReorderingAllowed(false);
			JScrollPane scrollpane = new JScrollPane(table);
			scrollpane.setPreferredSize(new Dimension(1024,800));
			add(scrollpane,BorderLayout.CENTER);
			JPanel btnpanel = new JPanel();
			btnpanel.setLayout(new FlowLayout(FlowLayout.CENTER));
			Action applyAction = new AbstractAction("确定"){
				public void actionPerformed(ActionEvent e) {
					applyParamVars();
				}};
			btnpanel.add(new JButton(applyAction));
			add(btnpanel,BorderLayout.NORTH);
			// Rows are added in pair order, and each row is pre-filled with the variable already
			// bound to that parameter name.
			for(NVPair nvpair: command.getNvpairs()){
				int idx = tableModel.getRowCount();
				tableModel.appendRow();
				tableModel.setItemValue(idx, "name", nvpair.getName());
				tableModel.setItemValue(idx, "value", nvpair.getValue());
				String paramname = nvpair.name;
				//查找是否有对应项
				RespvarSetting respvar = RespvarDlg.this.findSetting(reqindex,commandIndex, paramname, 0, 0);
				if(respvar!=null){
					tableModel.setItemValue(idx, "varname", respvar.varname);
				}
			}
		}
		
		
		/**
		 * Rebuilds every binding of this command from the table, one for each row whose variable
		 * name is not empty.
		 */
		void applyParamVars() {
			// The open cell edit is ended first so that text still being typed counts toward the
			// bindings.
			table.stopEdit();
			removeSettings(reqindex,commandIndex);
			for(int i=0;i<tableModel.getRowCount();i++){
				String pname = tableModel.getItemValue(i, "name");
				String pvarname =tableModel.getItemValue(i, "varname");
				if(pvarname.length()>0){
					RespvarSetting respvar = new RespvarSetting();
					respvar.varname = pvarname;
					respvar.respcommandtype="paramcommand";
					respvar.reqindex = RespvarDlg.this.reqindex;
					respvar.respcommandindex = this.commandIndex;
					respvar.paramname = pname;
					// If two rows share a variable name, the later row replaces the earlier one in
					// the map.
					respvars.put(respvar.varname, respvar);
				}
			}
		}

		/**
		 * Builds three columns: name and value are read-only, and varname can be edited, all 200
		 * wide.
		 */
		DBTableModel createParamTableModel(){
			Vector defs = new Vector();
			DBColumnDisplayInfo colinfo = null;
			colinfo = new DBColumnDisplayInfo("name","varchar","参数名");
			colinfo.setTablecolumnwidth(200);
			colinfo.setReadonly(true);
			defs.add(colinfo);
			colinfo = new DBColumnDisplayInfo("value","varchar", "参数值");
			colinfo.setTablecolumnwidth(200);
			colinfo.setReadonly(true);
			defs.add(colinfo);
			colinfo = new DBColumnDisplayInfo("varname","varchar", "变量名");
			colinfo.setTablecolumnwidth(200);
			defs.add(colinfo);
			return new DBTableModel(defs);
		}
		
		
	}
	
	/**
	 * Reports every cell as editable, for both the name-based and the index-based check, so any
	 * cell can enter editing, which saveAsVariable needs in order to find the selected column.
	 */
	class DataTable extends CEditableTable {

		public DataTable(TableModel model) {
			super(model);
		}

		public boolean isCellEditable(int row, String colname) {
			return true;
		}
		public boolean isCellEditable(int row, int column) {
			return true;
		}
	}
	
	/**
	 * Shows a table-shaped command result with all columns made writable, and lets the user bind
	 * single cells to variables.
	 */
	class DataResultPanel extends JPanel{
		private DataTable table;
		DBTableModel tableModel = null;
		int commandIndex = 0 ;
		DataResultPanel(int commandIndex,DataCommand command){
			super();
			this.commandIndex = commandIndex;
			setLayout(new BorderLayout());
			tableModel = command.getDbmodel();
			//将字段信息设为可编辑
			for(DBColumnDisplayInfo dinfo:tableModel.getDisplaycolumninfos()){
				dinfo.setReadonly(false);
			}
			Sumdbmodel model = new Sumdbmodel(tableModel);
			table = new DataTable(model);
			table.setReadonly(false);
			table.getTableHeader().setReorderingAllowed(false);
			JScrollPane scrollpane = new JScrollPane(table);
			scrollpane.setPreferredSize(new Dimension(1024,800));
			add(scrollpane,BorderLayout.CENTER);
			JPanel btnpanel = new JPanel();
			btnpanel.setLayout(new FlowLayout(FlowLayout.CENTER));
			Action saveasvarAction = new AbstractAction("存为变量"){
				public void actionPerformed(ActionEvent e) {
					saveAsVariable();
				}};
			btnpanel.add(new JButton(saveasvarAction));
			
			add(btnpanel,BorderLayout.NORTH);
			
			//显示各格对应的参数
			for(int row=0;row<tableModel.getRowCount();row++){
				for(int col=0;col<tableModel.getColumnCount();col++){
					// A bound cell shows its variable name in place of its value, so the user can
					// see which cells already have bindings.
					String pvarname = RespvarDlg.this.getVarName(commandIndex,row,col);
					if(pvarname!=null && pvarname.length()>0)
						tableModel.setItemValue(row, col, pvarname);
				}
			}
		}

		/**
		 * Binds the cell under edit: when the cell has no binding, it asks for a new name;
		 * otherwise it renames the binding it found.
		 */
		void saveAsVariable(){
			int row = table.getRow();
			if(row<0){
				RespvarDlg.this.errorMessage("错误","必须选中表格中的一个单元格");
				return ;
			}
			// The column comes from the editing column, so the user must be editing a cell, not
			// only selecting it.
			int viewcol = table.getEditingColumn();
			if(viewcol<0){
				RespvarDlg.this.errorMessage("错误","必须选中表格中的一个单元格");
				return ;
			}
			// Header reordering is turned off, so the view column equals the model column; the
			// binding stores the view column, and getVarName compares it with model columns.
			int col = table.convertColumnIndexToModel(viewcol);
			String value = ((DBTableModel)table.getModel()).getItemValue(row, col);
			RespvarSetting respvar = findSetting(reqindex,commandIndex, "", row,viewcol);
			// For a new binding, the cell's current value is offered as the default name, and
			// cancelling or entering a blank name stops without changes.
			if(respvar==null){
				String varname = promptVarName(value);
				if(varname==null)
					return;
				respvar = new RespvarSetting();
				respvar.varname = varname;
				respvar.respcommandtype="datacommand";
				respvar.reqindex = RespvarDlg.this.reqindex;
				respvar.respcommandindex = this.commandIndex;
				respvar.row = row;
				respvar.col = viewcol;
				removeVariable(varname);
				respvars.put(respvar.varname, respvar);
			}
			else{
				String varname = promptVarName(respvar.varname);
				if(varname==null)
					return;
				// The entry under the old name is removed before the rename, because the map is
				// keyed by name and would otherwise keep the stale key.
				respvars.remove(respvar.varname);
				respvar.varname = varname;
				removeVariable(varname);
				respvar.reqindex = RespvarDlg.this.reqindex;
				respvar.respcommandindex = this.commandIndex;
				respvar.respcommandtype="datacommand";
				respvars.put(respvar.varname, respvar);
			}
		}
	}
	
	/**
	 * Shown for command classes that have no binding support, and names the class.
	 */
	class UnsupportedResultPanel extends JPanel{
		UnsupportedResultPanel(CommandBase command){
			super();
			setLayout(new FlowLayout(FlowLayout.LEADING));
			add(new JLabel("不能提示变量:"+command.getClass().getName()));
		}
		
	}

	/**
	 * Returns the trimmed name, or null when the user cancels or enters only blanks; blanks also
	 * show an error.
	 */
	String promptVarName(String defaultvalue){
		String varname = JOptionPane.showInputDialog(this,"请输入变量名",defaultvalue);
		if(varname!=null){
			varname = varname.trim();
			if(varname.length()==0){
				errorMessage("错误","变量名不能为空");
				varname=null;
			}
		}
		return varname;
	}


	/**
	 * Scans all bindings and returns the first one in map order that matches all five keys. String
	 * and parameter bindings use row and column 0, and cell bindings use an empty parameter name.
	 */
	RespvarSetting findSetting(String reqindex, int cidx, String paramname,int row,int col) {
		Iterator<RespvarSetting> iter = this.respvars.values().iterator();
		while(iter.hasNext()){
			RespvarSetting rs=iter.next();
			if(!rs.reqindex.equals(reqindex) || rs.respcommandindex!=cidx || !rs.paramname.equals(paramname) ||
					rs.row!=row || rs.col !=col)
				continue;
			return rs ;
		}
		return null;
	}
	
	/**
	 * Removes every setting found for this request and command. Removal goes through the iterator,
	 * because removing from the HashMap directly while iterating its values view makes the next
	 * step throw ConcurrentModificationException.
	 */
	void removeSettings(String reqindex, int cidx){
		Iterator<RespvarSetting> iter = this.respvars.values().iterator();
		while(iter.hasNext()){
			RespvarSetting rs=iter.next();
			if(!rs.reqindex.equals(reqindex) || rs.respcommandindex!=cidx)
				continue;
			//删除对应项
			iter.remove();
		}
	}

	/**
	 * Shows line results as a table and lets the user bind cells; it borrows column titles from a
	 * matching DataCommand in the request when there is one.
	 */
	class ResultPanel extends JPanel{
		ResultCommand resultCommand = null;
		int commandIndex = 0;
		private ResultTable table;
		private DBTableModel tableModel;
		/**
		 * Every cell reports as editable, so any cell can start editing for saveAsVariable; the
		 * editCellAt overrides only call the superclass.
		 */
		class ResultTable extends CEditableTable{
			public ResultTable(TableModel model) {
				super(model);
			}

			public boolean isCellEditable(int row, String colname) {
				return true;
			}

			public boolean isCellEditable(int row, int column) {
				return true;
			}

			public boolean editCellAt(int row, int column) {
				return super.editCellAt(row, column);
			}
			public boolean editCellAt(int row, String colname) {
				return super.editCellAt(row, colname);
			}
			public boolean editCellAt(int row, int column, EventObject e) {
				return super.editCellAt(row, column, e);
			}
			
		}
		ResultPanel(int commandIndex, ResultCommand command){
			super();
			this.commandIndex = commandIndex;
			resultCommand = command;
			//各字段名称与前面的datacommand的字段名称相同。
			int maxcolumncount = command.getLineresult(0).size();
			tableModel = null;
			for(int i=0;i<request.getCommandcount();i++){
				if( request.commandAt(i) instanceof DataCommand){
					DBTableModel dbmodel = ((DataCommand)request.commandAt(i)).getDbmodel();
					// A request DataCommand matches when its row count equals the number of line
					// results and its column count equals the first line's size; the first match
					// wins.
					if(dbmodel.getRowCount()==command.getLineresultCount() &&
							dbmodel.getColumnCount() == maxcolumncount){
						// Only the structure is copied, so the request's own rows stay untouched
						// while the line results are appended to the copy.
						tableModel= dbmodel.copyStruct();
						for(DBColumnDisplayInfo cinfo: tableModel.getDisplaycolumninfos()){
							cinfo.setReadonly(false);
						}
						break;
					}
				}
			}
			//还没找到， 需要自己从返回的数据得到字段
			if(tableModel==null){
				Vector cinfos = new Vector();
				for(int i=0;i<maxcolumncount;i++){
					// Without a match, generic columns are made: for three columns the names are
					// c0, c1 and c2, with titles numbered from 1.
					DBColumnDisplayInfo dinfo = new DBColumnDisplayInfo("c"+i,"varchar","列"+(i+1));
					cinfos.add(dinfo);
					dinfo.setReadonly(false);
				}
				tableModel = new DBTableModel(cinfos);
			}
			Sumdbmodel model = new Sumdbmodel(tableModel);
			table = new ResultTable(model);
			table.setReadonly(false);
			table.getTableHeader().setReorderingAllowed(false);
			setLayout(new BorderLayout());
			JScrollPane scrollpane = new JScrollPane(table);
			scrollpane.setPreferredSize(new Dimension(1024,800));
			add(scrollpane,BorderLayout.CENTER);
			JPanel btnpanel = new JPanel();
			btnpanel.setLayout(new FlowLayout(FlowLayout.CENTER));
			Action saveasvarAction = new AbstractAction("存为变量"){
				public void actionPerformed(ActionEvent e) {
					saveAsVariable();
				}};
			btnpanel.add(new JButton(saveasvarAction));
			
			add(btnpanel,BorderLayout.NORTH);
			// One row is appended per line result, in order.
			for(int i=0;i<command.getLineresultCount();i++){
				RecordTrunk recordtrunk = command.getLineresult(i);
				tableModel.appendRecord(recordtrunk);
			}
			//显示各格对应的参数
			for(int row=0;row<tableModel.getRowCount();row++){
				for(int col=0;col<tableModel.getColumnCount();col++){
					String pvarname = RespvarDlg.this.getVarName(commandIndex,row,col);
					if(pvarname!=null && pvarname.length()>0)
						tableModel.setItemValue(row, col, pvarname);
				}
			}
		}

		/**
		 * Works like the data panel's version, but the default name is built from the column
		 * title, and the cell shows the name at once.
		 */
		void saveAsVariable(){
			int row = table.getRow();
			if(row<0){
				RespvarDlg.this.errorMessage("错误","必须选中表格中的一个单元格");
				return ;
			}
			int viewcol = table.getEditingColumn();
			if(viewcol<0){
				RespvarDlg.this.errorMessage("错误","必须选中表格中的一个单元格");
				return ;
			}
			int col = table.convertColumnIndexToModel(viewcol);
			//假设各字段的名称与前面的datacommand的字段名称一样
			DBColumnDisplayInfo dinfo = tableModel.getDisplaycolumninfos().elementAt(col);
			// For example, a column titled amount with reqindex 3 gives the default name amount.3.
			String value = dinfo.getTitle()+"."+reqindex;
			RespvarSetting respvar = findSetting(reqindex,commandIndex, "", row,viewcol);
			if(respvar==null){
				String varname = promptVarName(value);
				if(varname==null)
					return;
				respvar = new RespvarSetting();
				respvar.varname = varname;
				respvar.respcommandtype="datacommand";
				respvar.reqindex = RespvarDlg.this.reqindex;
				respvar.respcommandindex = this.commandIndex;
				respvar.row = row;
				respvar.col = viewcol;
				removeVariable(varname);
				respvars.put(respvar.varname, respvar);
			}
			else{
				String varname = promptVarName(respvar.varname);
				if(varname==null)
					return;
				respvars.remove(respvar.varname);
				respvar.varname = varname;
				removeVariable(varname);
				respvar.reqindex = RespvarDlg.this.reqindex;
				respvar.respcommandtype="datacommand";
				respvar.respcommandindex = this.commandIndex;
				respvars.put(respvar.varname, respvar);
			}
			// The edit is ended before the cell is overwritten with the variable name, then a row
			// change event tells the table to redraw that row.
			table.stopEdit();
			tableModel.setItemValue(row, viewcol, respvar.varname);
			table.tableChanged(new TableModelEvent(tableModel,row));
		}
	}

	/**
	 * Removes the binding with this name, if there is one.
	 */
	void removeVariable(String varname) {
		this.respvars.remove(varname);
	}

	/**
	 * The panel now in the centre, kept so that the next showPanel call can remove it.
	 */
	JComponent currentPanel = null;

	/**
	 * Swaps the centre panel and lays out and repaints the dialog, so the new panel shows at once.
	 */
	void showPanel(JComponent panel){
		Container cp = getContentPane();
		if(currentPanel!=null){
			cp.remove(this.currentPanel);
		}
		cp.add(panel,BorderLayout.CENTER);
		currentPanel = panel;
		this.doLayout();
		this.invalidate();
		this.validate();
		this.repaint();
	}
	
	
	/**
	 * Looks for a cell binding of this dialog's request and the given command, ignoring the
	 * parameter name, and returns its variable name or null.
	 */
	String getVarName(int commandIndex,int row, int col) {
		Iterator<RespvarSetting> iter = this.respvars.values().iterator();
		while(iter.hasNext()){
			RespvarSetting rs=iter.next();
			if(!rs.reqindex.equals(reqindex) || rs.respcommandindex!=commandIndex || rs.row!=row || rs.col!=col)
				continue;
			return rs.varname ;
		}
		return null;
	}
	

	/**
	 * Identifies the request whose response is shown; every binding stores it, and every lookup
	 * filters on it, so bindings for different requests can share one map.
	 */
	String reqindex  = "";
	Category logger = Category.getInstance(RespvarDlg.class);
}
