/*
 * Dialog for linking the commands of one request to response variables. A spinner picks a command
 * index. The left side of a split pane then shows an editor built for that command's runtime type,
 * and the right side lists the variable names taken from respVars. Double-clicking a name hands it
 * to whichever ValueListener the current editor registered, which writes it into a field or table
 * cell. Choices are kept as ReqvarSetting objects in the caller's reqVars vector, matched by
 * request index, command index, parameter name, row and column. String and parameter editors write
 * settings from their confirm button, while the data editor writes each choice at once.
 */
package com.callebex.npclient.presstest;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.CommandBase;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.NVPair;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CDialog;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.CTableLinenoRender;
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
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * 客户请求设置界面，针对某次请求的各条命令设置变量
 *
 *
 */
public class ReqsetparamDlg extends CDialog{
	/**
	 * Source of the commands being edited; its command count also sets the spinner's upper bound.
	 */
	ClientRequest request;

	private JSpinner spinner;

	String reqIndex;
	/**
	 * Only the values are read, in VarListPanel.reload, to list their varname fields.
	 */
	HashMap<String,RespvarSetting> respVars;

	/**
	 * Shared with the caller and changed in place: settings are added and removed here, so the
	 * caller sees every edit without any return value.
	 */
	Vector<ReqvarSetting> reqVars;

	public ReqsetparamDlg(Frame owner,String title,String reqindex, HashMap<String, RespvarSetting> respvars, Vector<ReqvarSetting> reqvars, ClientRequest req) {
		super(owner,title,true);
		this.request = req;
		this.reqIndex = reqindex;
		this.respVars = respvars;
		this.reqVars = reqvars;
		buildUi();
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		localScreenCenter();
	}

	void buildUi(){
		Container ui = getContentPane();
		ui.setLayout(new BorderLayout());

		Component topPanel = createTopPanel();
		ui.add(topPanel,BorderLayout.NORTH);

		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setDividerLocation(300);
		ui.add(splitPane,BorderLayout.CENTER);

		// varListPanel must exist before refreshCommandPanel runs, because each command panel's
		// constructor calls selectVar or setListener on it.
		varListPanel = new VarListPanel();
		splitPane.setRightComponent(varListPanel);
		refreshCommandPanel();
	}

	
	private Component createTopPanel() {
		JPanel ft = new JPanel();
		ft.setLayout(new FlowLayout(FlowLayout.LEADING));

		ft.add(new JLabel("请求序号"));
		class CommandIndexModel extends SpinnerNumberModel{
			CommandIndexModel(){
				super();
				// With N commands the range is 0 to N-1; for example, 3 commands give a maximum of
				// 2. With zero commands the maximum is -1, and refreshCommandPanel rejects the
				// start value 0 with an error.
				setMaximum(request.getCommandcount()-1);
				setMinimum(0);
				setStepSize(1);
			}
		}
		spinner = new JSpinner(new CommandIndexModel());
		spinner.setPreferredSize(new Dimension(50,30));
		
		ft.add(spinner);
		
		// Set before the listener is added, and before buildUi has created varListPanel, so this
		// value starts no refresh; buildUi does the first refresh itself.
		spinner.setValue(0);
		spinner.addChangeListener(new ChangeListener(){

			@Override
			public void stateChanged(ChangeEvent arg0) {
				refreshCommandPanel();
			}
			
		});
		ft.add(Box.createHorizontalStrut(30));
		ft.add(new JButton(new AbstractAction("关闭"){

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
				
			}
			
		}));
		
		return ft;
	}


	/**
	 * 按所选的命令序号显示对应的设置面板
	 */
	void refreshCommandPanel() {
		// Each call clears the variable list's listener and the clearvar action, then builds a
		// new panel, which may set its own.
		int commandIndex = ((Number)spinner.getValue()).intValue();
		// Guards against a value outside the command range, such as 0 when the request has no
		// commands; the current panel is then left as it was.
		if(commandIndex<0 || commandIndex>=request.getCommandcount()){
			errorMessage("错误","命令序号在0-"+(request.getCommandcount()-1)+"之间");
			return;
		}
		varListPanel.setListener(null);
		((JComponent)getContentPane()).getActionMap().remove("clearvar");
		// Commands of any other type get a panel that only names their class.
		CommandBase comm = request.commandAt(commandIndex);
		if(comm instanceof StringCommand){
			StringCommand comm2 = (StringCommand)comm;
			StringCommandPanel panel = new StringCommandPanel(commandIndex);
			panel.requestText.setText(comm2.getString());
			setLeftComponent(panel);
		}else if(comm instanceof ParamCommand){
			ParamCommand comm2 = (ParamCommand)comm;
			ParamCommandPanel panel = new ParamCommandPanel(commandIndex,comm2);
			setLeftComponent(panel);
		}else if(comm instanceof DataCommand){
			DataCommand comm2 = (DataCommand)comm;
			DataCommandPanel panel = new DataCommandPanel(commandIndex,comm2);
			setLeftComponent(panel);
		}else{
			UnsupportedCommandPanel panel = new UnsupportedCommandPanel(comm);
			setLeftComponent(panel);
		}
		
	}

	/**
	 * 可以设定一个字符串赋值给返回变量
	 *
	 */
	class StringCommandPanel extends JPanel{
		
		/**
		 * Shows the command string read-only; only the variable field can be edited.
		 */
		private CPlainTextField requestText;
		int commandIndex;
		private CPlainTextField respVarField;

		StringCommandPanel(int commandIndex){
			this.commandIndex = commandIndex;
			setLayout(new FlowLayout(FlowLayout.CENTER));
			add(new JLabel("请求字符串"));
			requestText = new CPlainTextField();
			requestText.setPreferredSize(new Dimension(320,30));
			requestText.setEditable(false);
			add(requestText);
			add(new JLabel("赋值变量"));
			respVarField = new CPlainTextField();
			respVarField.setPreferredSize(new Dimension(320,30));
			add(respVarField);
			
			// String commands use the key (commandIndex, "", 0, 0): no parameter name, and row and
			// column both zero.
			ReqvarSetting lastSetting = searchSetting(commandIndex,"",0,0);
			
			String respvarname =null;
			if(lastSetting!=null){
				respvarname = lastSetting.respvarname;
			}
			respVarField.setText(respvarname);
			// selectVar returns at once while the list is empty, which is the case before
			// setVisible first reloads it.
			varListPanel.selectVar(respvarname);
			varListPanel.setListener(new ValueListener(){

				@Override
				public void onValueChosen(String value) {
					respVarField.setText(value);
					
				}
				
			});
			add(new JButton(new AbstractAction("确定"){

				@Override
				public void actionPerformed(ActionEvent e) {
					save();
					
				}
				
			}));
		}
		
		/**
		 * Runs only from the confirm button. Typing in the field changes no setting until then.
		 */
		void save(){
			String respvarname = respVarField.getText().trim();
			ReqvarSetting oldsetting = searchSetting(commandIndex,"",0,0);
			// A blank name removes any existing setting, so clearing the field and confirming
			// deletes the link.
			if(respvarname.length()==0){
				if(oldsetting!=null){
					reqVars.remove(oldsetting);
				}
				return;
			}
			if(oldsetting==null){
				oldsetting = new ReqvarSetting();
				reqVars.add(oldsetting);
				oldsetting.reqcommandindex = commandIndex;
				oldsetting.reqcommandtype = "stringcommand";
			}
			// Written on every save, so an existing setting always carries this dialog's request
			// index.
			oldsetting.reqindex = reqIndex;
			oldsetting.respvarname = respvarname;
		}
	}
	
	/**
	 * 可以设定每一个成员的参数变量
	 *
	 */
	class ParamCommandPanel extends JPanel{
		private CEditableTable table;

		/**
		 * Three columns: parameter name and value, both read-only, and the editable varname
		 * column.
		 */
		DBTableModel tableModel=null;

		int commandIndex;
		ParamCommandPanel(int commandIndex,ParamCommand comm){
			this.commandIndex = commandIndex;

			setLayout(new BorderLayout());
			tableModel = buildModel();
			Sumdbmodel sumdbmodel = new Sumdbmodel(tableModel);
			
			table = new ParamTable(sumdbmodel);
			table.setReadonly(false);
			
			
			JScrollPane scroll = new JScrollPane(table);
			scroll.setPreferredSize(new Dimension(1024,800));
			
			add(scroll,BorderLayout.CENTER);
			JPanel bottom=new JPanel();
			bottom.setLayout(new FlowLayout(FlowLayout.CENTER));
			bottom.add(new JButton(new AbstractAction("确定"){

				@Override
				public void actionPerformed(ActionEvent e) {
					saveParams();
				}
				
			}));
			add(bottom,BorderLayout.NORTH);
			
			// One row per name/value pair. varname is filled from any setting stored under
			// (commandIndex, parameter name, 0, 0), or left blank.
			for(NVPair nv:comm.getNvpairs()){
				int row = tableModel.getRowCount();
				tableModel.appendRow();
				tableModel.setItemValue(row, "name", nv.getName());
				tableModel.setItemValue(row, "value", nv.getValue());
				ReqvarSetting reqvar = searchSetting(commandIndex,nv.getName(),0,0);
				String respvarname = "";
				if(reqvar!=null){
					respvarname = reqvar.respvarname;
				}
				tableModel.setItemValue(row, "varname", respvarname);
			}
		}
		
		/**
		 * 开始编辑单元格时，在变量列表中定位当前值，选中的变量写回该单元格
		 */
		private void beginCellEdit() {
			// The edited cell is captured in final locals, so the listener keeps writing to that
			// same cell after the edit ends, until a later edit or panel replaces it.
			final int row = table.getEditingrow();
			final int column = table.getEditingColumn();
			Object value = tableModel.getItemValue(row, table.convertColumnIndexToModel(column));
			varListPanel.selectVar((String)value);
			varListPanel.setListener(new ValueListener(){

				@Override
				public void onValueChosen(String value) {
					table.stopEdit();
					// Only the table changes here; the setting is stored when saveParams runs.
					tableModel.setItemValue(row, table.convertColumnIndexToModel(column), value);
					table.tableChanged(new TableModelEvent(tableModel,row));
					
				}
				
			});
			
		}

		void saveParams(){
			// Stopping the edit first commits any text still in the cell editor into the model
			// before the rows are read.
			table.stopEdit();
			
			for(int i=0;i<tableModel.getRowCount();i++){
				String name = tableModel.getItemValue(i, "name");
				String respvarname = tableModel.getItemValue(i, "varname").trim();
				ReqvarSetting reqvar = searchSetting(commandIndex, name, 0,0);
				// Per row: no setting and a non-blank name creates one, an existing setting with a
				// blank name is removed, and otherwise the name is updated.
				if(reqvar==null ){
					if(respvarname.length()>0){
						reqvar = new ReqvarSetting();
						reqVars.add(reqvar);
						reqvar.reqindex = reqIndex;
						reqvar.reqcommandindex = this.commandIndex;
						reqvar.reqcommandtype = "paramcommand";
						reqvar.paramname = name;
						reqvar.respvarname = respvarname;
					}
				}else{
					if(respvarname.length()==0){
						reqVars.remove(reqvar);
					}else{
						reqvar.respvarname = respvarname;
					}
				}
				if(reqvar!=null){
					reqvar.reqindex = reqIndex;
				}
			}
		}
		
		DBTableModel buildModel() {
			Vector fields = new Vector();
			
			DBColumnDisplayInfo nameInf = new DBColumnDisplayInfo("name","varchar","参数名");
			nameInf.setTablecolumnwidth(200);
			nameInf.setReadonly(true);
			fields.add(nameInf);
			
			DBColumnDisplayInfo valueInf = new DBColumnDisplayInfo("value","varchar","参数值");
			valueInf.setTablecolumnwidth(200);
			valueInf.setReadonly(true);

			fields.add(valueInf);
			DBColumnDisplayInfo varInf = new DBColumnDisplayInfo("varname","varchar","赋值变量");
			varInf.setTablecolumnwidth(200);
			varInf.setReadonly(false);
			fields.add(varInf);
			
			return new DBTableModel(fields);
		}

		class ParamTable extends CEditableTable{
			public ParamTable(TableModel datamodel) {
				super(datamodel);
				// Reordering is turned off so header drags cannot move columns away from their
				// model positions.
				getTableHeader().setReorderingAllowed(false);
			}
			
			@Override
			public boolean editCellAt(int row, int column, EventObject e) {
				boolean b = super.editCellAt(row, column, e);
				// Every start of an edit re-targets the variable list at the newly edited cell.
				beginCellEdit();
				return b;
			}

		}
	}
	
	/**
	 * 数据表格命令，每个点可以赋值不同的变量
	 *
	 */
	class DataCommandPanel extends JPanel{
		private DataTable table;

		DBTableModel tableModel=null;

		int commandIndex;
		/**
		 * True when the command's own model already has a 行号 column; otherwise one is prepended
		 * and every data column moves one place to the right.
		 */
		boolean hasLineNo;
		DataCommandPanel(int commandIndex,DataCommand comm){
			this.commandIndex = commandIndex;

			setLayout(new BorderLayout());
			DBTableModel dbmodel =comm.getDbmodel();
			hasLineNo = dbmodel.getColumnindex("行号")>=0;
			Vector fields = new Vector();
			if(!hasLineNo){
				fields.add(new DBColumnDisplayInfo("行号","行号"));
			}
			
			for(DBColumnDisplayInfo f:dbmodel.getDisplaycolumninfos()){
				if(f.getTitle().length()==0){
					// Columns with a blank title are shown under their column name.
					f.setTitle(f.getColname());
				}
				f.setReadonly(false);
				fields.add(f);
			}
			tableModel = new DBTableModel(fields);
			tableModel.bindMemds(dbmodel);
			
			Sumdbmodel sumdbmodel = new Sumdbmodel(tableModel);
			table = new DataTable(sumdbmodel);
			table.setReadonly(false);
			
			
			((JComponent)getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
			put(KeyStroke.getKeyStroke(KeyEvent.VK_Q,InputEvent.CTRL_MASK,false), "clearvar");
			((JComponent)getContentPane()).getActionMap().put("clearvar", new AbstractAction(){

				// Ctrl+Q is bound on the dialog's content pane for
				// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so it fires wherever focus sits in the
				// dialog; refreshCommandPanel removes this action again when it builds the next
				// panel.
				@Override
				public void actionPerformed(ActionEvent e) {
					clearVar();
					
				}
				
			});
			
			JScrollPane scroll = new JScrollPane(table);
			scroll.setPreferredSize(new Dimension(1024,800));
			
			add(scroll,BorderLayout.CENTER);
			JPanel bottom=new JPanel();
			bottom.setLayout(new FlowLayout(FlowLayout.CENTER));
			bottom.add(new JButton(new AbstractAction("清除变量(Ctrl+Q)"){

				@Override
				public void actionPerformed(ActionEvent e) {
					clearVar();
					
				}
			}));
			add(bottom,BorderLayout.NORTH);
			
			// Stored settings use data-model columns, so without a 行号 column each name is written
			// one place to the right. For example, a setting with col 2 lands in table column 3.
			for(int i=0;i<tableModel.getRowCount();i++){
				for(int j=0;j< tableModel.getColumnCount();j++){
					String respvarname = getRespvarName(commandIndex,i,j);
					if(respvarname!=null && respvarname.length()>0){
						if(hasLineNo){
							tableModel.setItemValue(i, j, respvarname);
						}else{
							tableModel.setItemValue(i, j+1, respvarname);
						}
					}
				}
			}
		}
		
		/**
		 * 选择变量后，将其保存为当前编辑单元格的变量设置
		 */
		void saveCell() {
			// Unlike the parameter editor, a choice here is stored at once, with no confirm
			// button.
			final int row = table.getEditingrow();
			final int column = table.getEditingColumn();
			Object value = tableModel.getItemValue(row, table.convertColumnIndexToModel(column));
			varListPanel.selectVar((String)value);
			varListPanel.setListener(new ValueListener(){

				@Override
				public void onValueChosen(String respvarname) {
					table.stopEdit();
					if(respvarname==null){
						return;
					}
					// View columns are turned into data columns by subtracting one when a 行号
					// column was prepended; for example, view column 3 becomes col 2.
					ReqvarSetting reqvar = searchSetting(commandIndex,"",row,hasLineNo?column:column-1);
					if(reqvar==null){
						reqvar = new ReqvarSetting();
						reqVars.add(reqvar);
						reqvar.reqindex = reqIndex;
						reqvar.reqcommandindex = commandIndex;
						reqvar.reqcommandtype = "datacommand";
						reqvar.paramname = "";
						reqvar.row = row;
						if(hasLineNo){
							reqvar.col = column;
						}else{
							reqvar.col = column-1;
						}
					}
					// Assigned again so that an already existing setting is also updated.
					reqvar.reqindex = reqIndex;
					reqvar.reqcommandindex = commandIndex;
					reqvar.reqcommandtype = "datacommand";
					reqvar.respvarname = respvarname;
					tableModel.setItemValue(row, table.convertColumnIndexToModel(column), respvarname);
					table.tableChanged(new TableModelEvent(tableModel,row));
					
				}
				
			});
			
		}

		void clearVar(){
			// A selected row alone is not enough: getEditingColumn is read next, so a cell must be
			// under edit.
			int row = table.getRow();
			if(row<0){
				errorMessage("错误","必须选中表格中的一个单元格");
				return;
			}
			int column = table.getEditingColumn();
			if(column<0){
				errorMessage("错误","必须选中表格中的一个单元格");
				return;
			}
			table.stopEdit();
			// The view column index is used directly as the model index; DataTable turns column
			// reordering off.
			tableModel.setItemValue(row, column, "");
			table.tableChanged(new TableModelEvent(tableModel,row));
			
			int col = column;
			if(!hasLineNo){
				col = column - 1;
			}
			ReqvarSetting reqvar = searchSetting(commandIndex,"",row,col);
			if(reqvar!=null){
				String respvarname = reqvar.respvarname;
				reqVars.remove(reqvar);
			}
			
		}
		
		class DataTable extends CEditableTable{
			public DataTable(TableModel datamodel) {
				super(datamodel);
				getTableHeader().setReorderingAllowed(false);
				TableColumnModel columnModel = getColumnModel();
				// Column 0 is the prepended 行号 column when the data had none; it is drawn by the
				// line-number renderer.
				TableColumn linenoColumn = columnModel.getColumn(0);
				linenoColumn.setCellRenderer(new CTableLinenoRender((DBTableModel)datamodel));

			}
			
			@Override
			public boolean editCellAt(int row, int column, EventObject e) {
				boolean b = super.editCellAt(row, column, e);
				// Each edit start re-targets the variable list, so a double-click stores a setting
				// for the cell being edited.
				saveCell();
				return b;
			}

		}
	}
	
	/**
	 * 不支持设置参数的命令，仅仅给出一个提示
	 *
	 */
	class UnsupportedCommandPanel extends JPanel{
		
		UnsupportedCommandPanel(CommandBase comm){
			setLayout(new FlowLayout(FlowLayout.LEADING));

			add(new JLabel("不支持设置参数的命令:"+comm.getClass().getName()));
		}

	}

	/**
	 * Scans reqVars in order and returns the first setting whose request index equals this
	 * dialog's reqIndex and whose command index, parameter name, row and column all match.
	 * Settings of other requests in the shared vector are skipped. Returns null when nothing
	 * matches, and calls equals on the stored fields.
	 */
	public ReqvarSetting searchSetting(int reqcommandindex,String paramname,int row,int col){
		for(ReqvarSetting setting:reqVars){
			if(setting.reqindex.equals(reqIndex) && setting.reqcommandindex==reqcommandindex && setting.paramname.equals(paramname)
					&& setting.row==row && setting.col==col){
				return setting;
			}
		}
		return null;
	}

	JComponent leftComponent=null;
	private JSplitPane splitPane;
	private VarListPanel varListPanel;

	void setLeftComponent(JComponent c){
		this.splitPane.setLeftComponent(c);
		// Moves the divider to 200, replacing the 300 set in buildUi.
		splitPane.setDividerLocation(200);
		leftComponent = c;
		// Forces a new layout and repaint so the replaced component shows at once.
		splitPane.doLayout();
		splitPane.invalidate();
		splitPane.validate();
		splitPane.repaint();
	}
	
	/**
	 * The variable list holds at most one listener, and setListener replaces it, so only the most
	 * recently built panel or edited cell receives choices.
	 */
	interface ValueListener{
		void onValueChosen(String value);
	}

	class VarListPanel extends JPanel{
		private DBTableModel tableModel;
		private CEditableTable table;
		String selectedName=null;
		/**
		 * Null means a double-click does nothing.
		 */
		ValueListener listener;
		
		public VarListPanel(){
			initView();
		}
		
		/**
		 * Rebuilds the list from respVars, sorted by name in ascending order. If the sort throws,
		 * the trace is printed and the rows stay in map order.
		 */
		public void reload(){
			tableModel.clearAll();

			for(RespvarSetting respvar:respVars.values()){
				int row = tableModel.getRowCount();
				tableModel.appendRow();
				tableModel.setItemValue(row, "varname", respvar.varname);
				tableModel.setdbStatus(row, 2);
			}
			
			try {
				tableModel.sort("varname:asc");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		
		void initView(){
			Vector fields = new Vector();
			
			DBColumnDisplayInfo varnameInf = new DBColumnDisplayInfo("varname","varchar","变量名");
			varnameInf.setTablecolumnwidth(200);
			fields.add(varnameInf);
			this.tableModel = new DBTableModel(fields);
			Sumdbmodel sumdbmodel = new Sumdbmodel(tableModel);
			
			table = new CEditableTable(sumdbmodel);
			table.setReadonly(true);
			table.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseClicked(MouseEvent e) {
					// Only a double-click chooses a variable; single clicks just select rows.
					if(e.getClickCount()>1){
						int row = table.getRow();
						if(row<0 || row>= tableModel.getRowCount()){
							return;
						}
						if(listener!=null){
							String name = tableModel.getItemValue(row, "varname");							
							listener.onValueChosen(name);
						}
						
					}
				}
			});
			
			JScrollPane scroll = new JScrollPane(table);
			scroll.setPreferredSize(new Dimension(300,400));
			add(scroll,BorderLayout.CENTER);
		}

		public void setListener(ValueListener listener) {
			this.listener = listener;
		}

		/**
		 * A name that is missing, or null, clears the selection; an empty list is left untouched.
		 */
		public void selectVar(String respvarname) {
			if(tableModel.getRowCount()<=0){
				return;
			}
			int row = tableModel.searchColumnvalue("varname", respvarname);
			if(row>=0){
				table.setRow(row);            
				table.changeSelection(row, 0, false, false);
				table.scrollToCell(row, 0);
			}else{
				table.clearSelection();
			}
		}
		
	}

	/**
	 * 获得某一个数据单元格对应的返回变量名
	 * @param commandIndex	命令序号
	 * @param row	数据表格的行号
	 * @param col	数据表格的列号
	 * @return 变量名，未设置时返回null
	 */
	String getRespvarName(int commandIndex, int row, int col) {
		// Unlike searchSetting, the parameter name and command type are not compared; the first
		// setting with a matching request, command, row and column wins.
		for(ReqvarSetting reqvar:reqVars){
			if(reqvar.reqindex.equals(reqIndex) && reqvar.reqcommandindex==commandIndex
					&& reqvar.row==row && reqvar.col==col){
				return reqvar.respvarname;
			}
		}
		return null;
	}

	@Override
	public void setVisible(boolean b) {
		// Reloading on each show picks up variables added to respVars since the dialog was last
		// visible.
		if(b){
			varListPanel.reload();
		}
		super.setVisible(b);
	}
	
}
