/*
 * Builds a modal dialog for editing saved query templates, with a template list on the left, the
 * candidate condition columns taken from the supplied Querycond, and an editable grid of condition
 * rows. Selecting a template row first writes the grid back into the previously current template
 * through saveTemplate, then refills the grid from the newly selected template's condition lines.
 * Condition rows are added from the candidate list by double-click or the ">" button, removed with
 * "<", reordered by drag and drop, and their values can be filled from popups opened by F12 or
 * double-click. templateByPkid links each template row's temporary pkid to its Querytemplate, and
 * the templates vector passed in is changed in place when templates are added, deleted, renamed or
 * made default. OK validates the grid and saves it into the current template before the dialog
 * closes.
 */
package com.callebex.np.gui.control;

import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.gui.ste.CModelBase;
import com.callebex.np.gui.ste.Hovdefine;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.classx.ClassquerycondMgr;
import com.callebex.npclient.classx.Classquerycondlineinfo;
import com.callebex.npclient.classx.Tablerowtranobj;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 *查询模板对话框定制
 *
 */

public class CQuerytemplateDlg extends CDialogOkcancel {
	/**
	 * One row per Querytemplate, with columns tempname and default ("1" or "0"); rows are tied to
	 * their templates only through getTmppkid and templateByPkid.
	 */
	private DBTableModel templateModel;//模板model
	private TemplateTable templateTable;//模板表
	/**
	 * Rebuilt by reload from querycond; besides the visible title it keeps colname, coltype,
	 * mdflag and isclass, which add2cond copies into new condition rows.
	 */
	private DBTableModel sourceModel;//备选条件model
	private CEditableTable sourceTable;//备选条件table

	/**
	 * Supplies the Querycondline objects that findCondline looks up by column name and class flag,
	 * and that getWheres borrows to render condition text.
	 */
	private Querycond querycond = null;
	private Condtable condTable; // 条件表
	/**
	 * Holds the condition rows of the current template only; it is cleared and refilled each time
	 * a template row is selected.
	 */
	private DBTableModel condModel;
	/**
	 * Shared with the caller, so addTemplate, deleteTemplate and setDefaultTemplate change the
	 * caller's vector directly.
	 */
	private Vector<Querytemplate> templates; // 所有的模板定义
	
	/**
	 * Target of saveTemplate when the selection moves or OK is pressed; while it is null only
	 * template names and default flags are written back.
	 */
	Querytemplate currentTemplate = null;//当前模板定义
	
	
	//根据模板表当前行拿到Querytemplate,以便修改条件用
	HashMap<String, Querytemplate> templateByPkid = null; // <String,Querytemplate>
	
	CModelBase modelBase;
	
	/**
	 * initLayout must run before reload, because reload fills the models that the create*Panel
	 * methods build.
	 */
	public CQuerytemplateDlg(JDialog owner, String title,Querycond querycond,Vector<Querytemplate> querytemps,CModelBase modelbase)
	{
		super(owner, title,true);
		this.querycond = querycond;
		this.templates = querytemps;
		this.modelBase = modelbase;
		initLayout();
		// reload ends by selecting the default template row, which fires the TemplateTable
		// listener and loads that template's conditions into the grid.
		reload();
	}
	//根据querycond和querytemplate的定义条件加载gui
	void reload()
	{	
		sourceModel.clearAll();
		for (Querycondline querycondline : querycond) {
			DBColumnDisplayInfo dbcolumndisplayinfo = querycondline.getDbcolumndisplayinfo();
			int row = sourceModel.getRowCount();
			sourceModel.appendRow();
			sourceModel.setItemValue(row, "colname", dbcolumndisplayinfo.getColname());
			sourceModel.setItemValue(row, "coltype", dbcolumndisplayinfo.getColtype());
			sourceModel.setItemValue(row, "title", dbcolumndisplayinfo.getTitle());
			sourceModel.setItemValue(row, "mdflag", querycondline.getMdflag());
			// Stored as the string "1" or "0" so findCondline can later tell apart a class line
			// and a plain line that share one column name.
			sourceModel.setItemValue(row, "isclass", querycondline.isClasscondline() ? "1":"0");
		}
		
		templateModel.clearAll();
		// A new map is built on every reload, so pkids from an earlier load cannot resolve to
		// templates any more.
		templateByPkid = new HashMap<String, Querytemplate>();
		for (Querytemplate querytemplate : templates) {
			int row = templateModel.getRowCount();
			templateModel.appendRow();
			templateModel.setItemValue(row, "tempname", querytemplate.getTemplatename());
			templateModel.setItemValue(row, "default", querytemplate.isDefaulttemp() ? "1" : "0");
			// The pkid is read after appendRow, so it is the temporary id given to this newly
			// appended row.
			String pkid = this.templateModel.getTmppkid(row);
			templateByPkid.put(pkid, querytemplate);
			this.templateModel.setdbStatus(row, 0);
		}
		// Only the first row flagged "1" is selected; if no template is default, nothing is
		// selected, the grid stays empty and currentTemplate stays null.
		for (int i = 0; i < templateModel.getRowCount(); i++) {
			if ("1".equals(templateModel.getItemValue(i, "default"))) {
				templateTable.changeSelection(i, 0, false, false);
				break;
			}
		}
	}
	
	
	void initLayout()
	{
		Container c = getContentPane();
		// Template buttons and OK/Cancel go south, the template list west, and the candidate list
		// with the condition grid fills the center.
		c.setLayout(new BorderLayout());
		c.add(createOkcancelPane(), BorderLayout.SOUTH);
		c.add(createTemplatePanel(),BorderLayout.WEST);
		c.add(createSourcePanel(),BorderLayout.CENTER);
		
		localCenter();
		
	}
	
	/**
	 * The name column is editable because the table is not read-only, while the default checkbox
	 * is read-only, so the default flag changes only through setDefaultTemplate.
	 */
	private JComponent createTemplatePanel() {
		Vector columns = new Vector();
		columns.add(new CLinenoDisplayinfo());
		DBColumnDisplayInfo column = new DBColumnDisplayInfo("tempname","varchar", "模板名");
		column.setTablecolumnwidth(150);
		columns.add(column);
		
		column = new DBColumnDisplayInfo("default", "number", "默认");
		column.setEditcomptype("checkbox");
		column.setReadonly(true);
		columns.add(column);
		
		templateModel = new DBTableModel(columns);
		Sumdbmodel dm = new Sumdbmodel(templateModel);
		// Created with this.new because the inner class's selection listener reads and writes the
		// dialog's fields.
		templateTable = this.new TemplateTable(dm);
		templateTable.setReadonly(false);
		
		templateTable.getColumnModel().getColumn(0).setCellRenderer(
				new CTableLinenoRender(dm));
		JScrollPane jsp = new JScrollPane(templateTable);
		jsp.setPreferredSize(new Dimension(300, 700));
		return jsp;
	}


	/**
	 * Only the title column stays visible; the other four columns are taken out of the view but
	 * their data remains in sourceModel.
	 */
	private JComponent createSourcePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		Vector columns = new Vector();
		DBColumnDisplayInfo column = new DBColumnDisplayInfo("title", "varchar", "备选条件");
		column.setTablecolumnwidth(200);
		column.setReadonly(true);
		columns.add(column);

		columns.add(new DBColumnDisplayInfo("colname", "varchar", "列名"));
		columns.add(new DBColumnDisplayInfo("coltype", "varchar", "列类型"));
		columns.add(new DBColumnDisplayInfo("mdflag", "varchar", "总细单"));		
		columns.add(new DBColumnDisplayInfo("isclass", "varchar", "是否分类"));
		
		sourceModel = new DBTableModel(columns);
		Sumdbmodel dm = new Sumdbmodel(sourceModel);
		sourceTable = new CEditableTable(dm);
		// removeColumn hides a column in the view only, so the model keeps the value and later
		// lookups by column name still work.
		sourceTable.removeColumn("colname");
		sourceTable.removeColumn("coltype");
		sourceTable.removeColumn("mdflag");
		sourceTable.removeColumn("isclass");

		
		sourceTable.setReadonly(true);
		sourceTable.getSelectionModel().setSelectionMode(
				ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		JScrollPane jsp = new JScrollPane(sourceTable);
		panel.add(jsp, BorderLayout.WEST);
		jsp.setPreferredSize(new Dimension(220, 500));

		panel.add(createCondPanel(), BorderLayout.CENTER);

		// A press with a click count above one is a double-click, which adds every selected
		// candidate row, not just the one clicked.
		sourceTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.getClickCount() > 1) {
					add2cond();
				}

			}
		});
		return panel;
	}

	JComponent createCondPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		JPanel addremovepane = new JPanel();
		panel.add(addremovepane,BorderLayout.WEST);
		addremovepane.setLayout(new BoxLayout(addremovepane,BoxLayout.Y_AXIS));
		// The struts push the ">" and "<" buttons down and space them apart in the vertical box.
		addremovepane.add(Box.createVerticalStrut(100));
		addremovepane.add(new JButton(new AbstractAction(">"){
			public void actionPerformed(ActionEvent e) {
				add2cond();
			}
			
		}));
		addremovepane.add(Box.createVerticalStrut(30));
		addremovepane.add(new JButton(new AbstractAction("<"){

			public void actionPerformed(ActionEvent e) {
				removefromcond();
			}
			
		}));
		Vector cols = new Vector();
		DBColumnDisplayInfo col;
		// Each bracket combobox offers up to three brackets; the key and the shown text are the
		// same string.
		col = new DBColumnDisplayInfo("parentheses1","varchar", "左括号(");
		col.setEditcomptype("combobox");
		col.addComboxBoxItem("(", "(");
		col.addComboxBoxItem("((", "((");
		col.addComboxBoxItem("(((", "(((");		
		cols.add(col);
		
		col = new DBColumnDisplayInfo("logicop", "varchar", "与/或");
		col.setEditcomptype("combobox");
		// The stored keys "and"/"or" are what getWheres writes between conditions; only the shown
		// labels are Chinese.
		col.addComboxBoxItem("and", "与");
		col.addComboxBoxItem("or", "或"); 
		cols.add(col);

		col = new DBColumnDisplayInfo("title", "varchar", "列名");
		col.setTablecolumnwidth(200);
		col.setReadonly(true);
		cols.add(col);
		
		col = new DBColumnDisplayInfo("colname", "varchar", "e列名");
		col.setReadonly(true);
		cols.add(col);

		col = new DBColumnDisplayInfo("coltype", "varchar", "列类型");
		col.setReadonly(true);
		cols.add(col);		

		// No items are added here; Condtable replaces this column's editor with Opvaluecelleditor,
		// which picks an operator list by column type.
		col = new DBColumnDisplayInfo("opvalue", "varchar", "操作");
		col.setEditcomptype("combobox");
		cols.add(col);

		col = new DBColumnDisplayInfo("value", "varchar", "值");
		col.setTablecolumnwidth(100);
		cols.add(col);
		
		col = new DBColumnDisplayInfo("value1", "varchar", "值1");
		col.setTablecolumnwidth(100);
		cols.add(col);
		
		col = new DBColumnDisplayInfo("parentheses2", "varchar", "右括号)");
		col.setEditcomptype("combobox");
		col.addComboxBoxItem(")", ")");
		col.addComboxBoxItem("))", "))");
		col.addComboxBoxItem(")))", ")))");
		cols.add(col);			
				
		// mdflag decides which getWheres call includes the row, and isclass feeds findCondline.
		cols.add(new DBColumnDisplayInfo("mdflag","varchar", "总细"));	
		cols.add(new DBColumnDisplayInfo("isclass","varchar", "是否分类"));
		condModel = new DBTableModel(cols);
		Sumdbmodel dm = new Sumdbmodel(condModel);
		condTable = new Condtable(dm);
		// Multiple selection lets "<" remove several rows in one action.
		condTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	
		condTable.removeColumn("colname");
		condTable.removeColumn("coltype");
		condTable.removeColumn("mdflag");
		condTable.removeColumn("isclass");
		

		//拖动功能add
		condTable.setDragEnabled(true);
		// INSERT drop mode reports the gap between rows, which importData turns into the new
		// position of the dragged row.
		condTable.setDropMode(DropMode.INSERT);
		condTable.setTransferHandler(new TemplateTransferHandler());
		
		JScrollPane jsp = new JScrollPane(condTable);
		panel.add(jsp,BorderLayout.CENTER);
		jsp.setPreferredSize(new Dimension(700,500));		
		return panel;
	}

	
	/**
	 * Reorders condition rows inside condTable by taking a row's RecordTrunk out of the data
	 * vector and inserting it at the drop position.
	 */
	class TemplateTransferHandler extends TransferHandler
	{
		@Override
		public boolean importData(TransferHandler.TransferSupport supt) {
			Tablerowtranobj rowobj = null;
			Transferable t = supt.getTransferable();
			try {
				// If the data is not a Tablerowtranobj or reading it fails, rowobj stays null and
				// the drop is rejected.
				rowobj = (Tablerowtranobj) t.getTransferData(Tablerowtranobj.dataflavor);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (rowobj == null) {
				return false;
			}
			
			
			// 被拖动条件行
			int orgrow = rowobj.getSelectrows()[0];
			// 目标行位置
			int destrow = condTable.rowAtPoint(supt.getDropLocation()
					.getDropPoint());

			// Removing orgrow first shifts every later row up by one, so the insert index is
			// destrow-1; dragging row 1 into the gap before row 4 removes it, the old row 4
			// becomes row 3, and the row is inserted at 3, just above it.
			if (orgrow < destrow) // 条件向下拖动
			{
				RecordTrunk thunk = condModel.getRecordThunk(orgrow);
				condModel.getDataVector().remove(orgrow);
				condModel.getDataVector().insertElementAt(thunk, destrow-1);
				condTable.tableChanged(new TableModelEvent(condModel));
				condTable.changeSelection(destrow-1, 0, false, false);
			}
			else if(orgrow > destrow)//条件向上拖动
			{
				RecordTrunk thunk = condModel.getRecordThunk(orgrow);
				condModel.getDataVector().remove(orgrow);
				condModel.getDataVector().insertElementAt(thunk, destrow);
				condTable.tableChanged(new TableModelEvent(condModel));
				condTable.changeSelection(destrow, 0, false, false);				
			}
			else
			{
				return false;
			}
			return true;
		}
		@Override
		public boolean canImport(TransferHandler.TransferSupport supt)
		{
			// Every transfer is accepted here; importData is where non-row data is turned away.
			return true;
		}


		@Override
		public int getSourceActions(JComponent c) {
			// Advertised as COPY, and the row is moved by hand in importData, so Swing does not
			// delete anything at the source.
			return COPY;
		}


		@Override
		protected Transferable createTransferable(JComponent c) {
			// Only condTable produces transfer data, holding the index of its current row.
			if(c == condTable)
			{
				int[] rows = {condTable.getRow()};
				return new Tablerowtranobj(rows);
			}
			return null;
		}
	}	
	
	
	
	/**
	 * Installs custom editors for the opvalue, value and value1 columns; they are attached to
	 * TableColumn objects, so they stay in place when createCondPanel later hides columns from
	 * view.
	 */
	class Condtable extends CEditableTable
	{
		public Condtable(TableModel sumdm) {
			super(sumdm);
                        DBTableModel dbmodel = ((Sumdbmodel)sumdm).getDbmodel();
			int col = convertColumnIndexToView(dbmodel.getColumnindex("opvalue"));
			DBColumnDisplayInfo info = dbmodel.getDBColumnDisplayInfo("opvalue");
			// The column's own combobox goes to the superclass, but the editor actually shows one
			// of its three own combo boxes.
			getColumnModel().getColumn(col).setCellEditor(new Opvaluecelleditor((JComboBox)info.getEditComponent(),info));
			
			col = convertColumnIndexToView(dbmodel.getColumnindex("value"));
			info = dbmodel.getDBColumnDisplayInfo("value");
			TableColumn column = getColumnModel().getColumn(col);
			CPlainTextField textfield = new CPlainTextField();
			column.setCellEditor(new CondvalueCelleditor(textfield,info)); 
			
			col = convertColumnIndexToView(dbmodel.getColumnindex("value1"));
			info = dbmodel.getDBColumnDisplayInfo("value1");
			column = getColumnModel().getColumn(col);
			textfield = new CPlainTextField();
			column.setCellEditor(new CondvalueCelleditor(textfield,info));
			
			
		}
		
		/** 操作,编辑器 */
		protected class Opvaluecelleditor extends Tablecelleditor
		{
			CComboBox equalsCombo,matchCombo,dateCombo;
			CComboBox activeEditor;
			
			public Opvaluecelleditor(JComboBox combo, DBColumnDisplayInfo colinfo) {
				super(combo, colinfo);
				
				// Key and value hold the same text, so the operator stored in the cell is exactly
				// the text shown.
				Vector cols = new Vector();
				cols.add(new DBColumnDisplayInfo("key", "varchar", "key"));
				cols.add(new DBColumnDisplayInfo("value", "varchar", "value"));
			
				DBTableModel dm = new DBTableModel(cols);
				this.addOption(dm,"=");
				this.addOption(dm,"列举in");				
				this.addOption(dm,">");
				this.addOption(dm,">=");				
				this.addOption(dm,"<");
				this.addOption(dm,"<=");
				this.addOption(dm,"<>");
				this.addOption(dm,"范围");				
				CComboBoxModel cm = new CComboBoxModel(dm,"key","value");
				equalsCombo = new CComboBox(cm);

				dm = new DBTableModel(cols);
				this.addOption(dm,"匹配");
				this.addOption(dm,"模糊");				
				this.addOption(dm,"=");
				this.addOption(dm,"列举in");				
				this.addOption(dm,">");
				this.addOption(dm,">=");
				this.addOption(dm,"<");
				this.addOption(dm,"<=");
				this.addOption(dm,"<>");
				this.addOption(dm,"范围");				
				cm = new CComboBoxModel(dm,"key","value");
				matchCombo = new CComboBox(cm);
				
				dm = new DBTableModel(cols);
				this.addOption(dm,"范围");
				this.addOption(dm,"=");				
				cm = new CComboBoxModel(dm,"key","value");
				dateCombo = new CComboBox(cm);
				
			}

			@Override
			public Component getTableCellEditorComponent(JTable table,
					Object value, boolean isSelected, int row, int column) {
				// The operator list depends on the hidden coltype of the row being edited, so the
				// same column offers different choices on different rows.
				String coltype = condModel.getItemValue(row, "coltype");
	
				if(coltype.equals("varchar"))
				{
					// The current cell value is preselected so opening the editor keeps the
					// existing operator.
					matchCombo.setValue((String)value);
					activeEditor = matchCombo;
					return matchCombo;
				}
				else if(coltype.equals("date"))
				{
					dateCombo.setValue((String)value);
					activeEditor = dateCombo;
					return dateCombo;
				}
				else
				{
					equalsCombo.setValue((String)value);
					activeEditor = equalsCombo;
					return equalsCombo;
				}
			}

			void addOption(DBTableModel dm,String op)
			{
				int row = dm.getRowCount();
				dm.appendRow();
				dm.setItemValue(row, "key",op);
				dm.setItemValue(row, "value",op);				
				
			}

			@Override
			public Object getCellEditorValue() {
				// Returns "" if no editor has been handed out yet.
				if(activeEditor == null)
					return "";
				return (String)activeEditor.getSelectedItem();
			}
			
		}
		
		/** 值,值1,编辑器 */
		protected class CondvalueCelleditor extends Tablecelleditor
		{
			CPlainTextField plainField ;
			CUpperTextField upperField ;
			CNumberTextField numberField ;
			CDateTextField dateField ;
			
			JFormattedTextField currentField = null;
			
			public CondvalueCelleditor(CPlainTextField compent, DBColumnDisplayInfo colinfo) {
				super(compent, colinfo);
				this.plainField = compent;
				upperField = new CUpperTextField();
				
				numberField = new CNumberTextField(0);
				numberField.setAllowcomma(true);
				
				dateField = new CDateTextField();
				
				// Every field gets the same F12 key and double-click binding, so the popup works
				// whichever field is shown.
				bindShortcuts(compent);
				bindShortcuts(upperField);
				bindShortcuts(numberField);
				bindShortcuts(dateField);				
			}

			private void bindShortcuts(final JFormattedTextField field) {
				// The keystroke is plain F12 with no modifier, on key press.
				KeyStroke altR = KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, false);
				// WHEN_FOCUSED limits the shortcut to the field that is currently editing.
				field.getInputMap(JComponent.WHEN_FOCUSED).put(altR, "f12");
				field.getActionMap().put("f12", new AbstractAction(){
					public void actionPerformed(ActionEvent e) {
						showValueDialog();
					}
				});
				//双击事件
				field.addMouseListener(new MouseAdapter()
				{
					@Override
					public void mouseClicked(MouseEvent e) {
						if (e.getClickCount() > 1)  showValueDialog();
					}
				});
			}

			@Override
			public Component getTableCellEditorComponent(JTable table,
					Object value, boolean isSelected, int row, int column) {

				String s = (String)value;
				String colname = condModel.getItemValue(row, "colname");
				String coltype = condModel.getItemValue(row, "coltype");
				// The class flag is needed because the same colname can appear as both a class
				// line and a plain line, and findCondline matches on both.
				boolean isclass = "1".equals(condModel.getItemValue(row, "isclass"));
				Querycondline querycondline = findCondline(colname, isclass);
				DBColumnDisplayInfo columndisplayinfo = findColumnInfo(colname,isclass);
			
				
				// Class lines are made read-only so their value can only come from the class popup
				// in showValueDialog.
				if(coltype.equals("varchar"))
				{
					if(columndisplayinfo.isUppercase())
					{
						currentField  = upperField;
						upperField.setText(s);
						
						if(querycondline.isClasscondline())
						{
							upperField.setEditable(false);
						}
						else
						{
							upperField.setEditable(true);							
						}
						return upperField;
					}
					else
					{
						currentField  = this.plainField;
						plainField.setText(s);
						
						if(querycondline.isClasscondline())
						{
							plainField.setEditable(false);
						}
						else
						{
							plainField.setEditable(true);							
						}	
						return plainField;						
					}
				}
				else if(coltype.equals("date"))
				{
					// Date cells always use the date field, and its editable state is never
					// changed here.
					currentField =dateField;
					dateField.setText(s);
					return dateField;
				}
				else
				{
					// Every type other than varchar and date falls through to the number field.
					currentField =numberField;
					numberField.setText(s);
					
					if(querycondline.isClasscondline())
					{
						numberField.setEditable(false);
					}
					else
					{
						numberField.setEditable(true);							
					}					
					return numberField;
				}

			}
			/**
			 * Returns the text of whichever field was last handed out, or "" before the first
			 * edit.
			 */
			public Object getCellEditorValue() {
				if(this.currentField == null)
					return "";
				
				return this.currentField.getText();
			}

			
		}
	}
	/**
	 * 为条件表当前行的值或值1弹出选择界面(F12或双击)
	 */
	void showValueDialog()
	{
		String suffix = "";
		
		int row = this.condTable.getRow();
		if(row < 0 || row >= this.condModel.getRowCount())
			return;
		// The lead column index is a view index and must be mapped to the model, because hidden
		// columns shift view positions: with colname and coltype hidden, view column 5 maps to
		// model column 7, which is value1.
		int viewcolumnindex = condTable.getColumnModel().getSelectionModel().getLeadSelectionIndex();
		int columnindex =  condTable.convertColumnIndexToModel(viewcolumnindex);
		DBColumnDisplayInfo dci = this.condModel.getDisplaycolumninfos().elementAt(columnindex);
		// Any column other than value1, including value, leaves the suffix empty, so the popup
		// result goes into value.
		if(dci.getColname().equals("value1"))
		{
			suffix = "1";
		}
		String colname = condModel.getItemValue(row, "colname");
		String coltype = condModel.getItemValue(row, "coltype");
		boolean isclass = "1".equals(condModel.getItemValue(row, "isclass"));
		Querycondline querycondline = findCondline(colname, isclass);
		String value = null;
		DBColumnDisplayInfo dbcolumndisplayinfo = querycondline.getDbcolumndisplayinfo();
		
		//弹出分类select
		if(querycondline.isClasscondline())
		{

			Classquerycondlineinfo info = querycondline.getClassqlinfo();
			value = ClassquerycondMgr.getInstance().showClasshov(info);
			if(value != null)
			{
				// Editing is stopped before writing so that committing the open editor cannot
				// overwrite the new value afterwards.
				this.condTable.stopEdit();
				condModel.setItemValue(row, "value"+suffix, value);
				// A class selection always switches the operator to 列举in, whatever was chosen
				// before.
				condModel.setItemValue(row, "opvalue", "列举in");
				condTable.tableChanged(new TableModelEvent(condModel, row));				
			}
			return ;
		}
		else
		{
			//弹出select框
			if(dbcolumndisplayinfo.getEditcomptype().equals("combobox"))
			{
				// After the selection popup, the text of the column's edit component is written
				// into the cell, and the operator is set to 列举in.
				dbcolumndisplayinfo.selectComboboxData();
				value = ((JFormattedTextField) dbcolumndisplayinfo.getEditComponent()).getText();
				this.condTable.stopEdit();
				condModel.setItemValue(row, "value"+suffix, value);
				condModel.setItemValue(row, "opvalue", "列举in");				
				condTable.tableChanged(new TableModelEvent(condModel, row));
				return;
			}
			
			Hovdefine  hovdefine = dbcolumndisplayinfo.getHovdefine();
			
			if (hovdefine != null) {//弹出多选单据界面
				CHovBase hov = dbcolumndisplayinfo.getHov();
				String addionalwheres = "";
				hov.setMultiselect(true);
				// A null result from showDialog means the user cancelled, and the cell is left
				// unchanged.
				if (hov.showDialog(this, "",dbcolumndisplayinfo.getColname(), "", addionalwheres) == null)
					return;
				DBTableModel mresult = hov.getMultiResult();

				// 查找hov中的pk列号
				HashMap colpairmap  = hovdefine.getColpairmap();
				for (Iterator iterator = colpairmap.keySet().iterator(); iterator.hasNext();) {
					String samecolname = (String) iterator.next();	
					String mycolname = (String)colpairmap.get(samecolname);
					
					if(!mycolname.equalsIgnoreCase(colname))
						continue;
					
					StringBuffer sb = new StringBuffer();
					
					for (int i = 0; i < mresult.getRowCount(); i++) {
						String mvalue = mresult.getItemValue(i, samecolname);
						// For varchar columns each value is quoted, so picking A and B gives
						// 'A','B'; numeric picks 1 and 2 give 1,2.
						if(dbcolumndisplayinfo.getColtype().equals("varchar"))//条件是字符串,值加上单引号
						{
							mvalue= "'"+mvalue+"'";
						}
						if(sb.length()>0)
								sb.append(",") ;
						sb.append(mvalue);
					}
					this.condTable.stopEdit();
					condModel.setItemValue(row, "value"+suffix, sb.toString());
					// With a single pick the existing operator is kept; two or more picks switch
					// it to 列举in.
					if(mresult.getRowCount()>1)
					{
						condModel.setItemValue(row,"opvalue","列举in");
					}
					condTable.tableChanged(new TableModelEvent(condModel, row));
					return;
				}
			}
			else if(coltype.equals("date"))
			{
				CCalendar dlg = new CCalendar(null, "选日期");
				dlg.pack();
                dlg.setVisible(true);
                // getTimestamp is null when no date was chosen, and then the cell is left
                // unchanged.
                Timestamp retime = dlg.getTimestamp();
                if(retime!=null)
                {
        			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        			String s = df.format(retime);
                	this.condTable.stopEdit();
                	if(!dbcolumndisplayinfo.isWithtime())
                	{
                		// Without time, only the first ten characters, the yyyy-MM-dd part, are
                		// kept.
                		s = s.substring(0,10);
                	}
                	condModel.setItemValue(row, "value"+suffix, s);
    				condTable.tableChanged(new TableModelEvent(condModel, row));			    	
                }
			}
		}		
	}
	
	/**
	 * Stops editing first so a pending edit is not committed into a row that disappears; rows are
	 * only marked in the loop and clearDeleted drops them together, so indexes do not shift while
	 * the loop runs.
	 */
	protected void removefromcond()
	{
		condTable.stopEdit();
		int[] selectrows = condTable.getSelectedRows();
		if(selectrows == null || selectrows.length == 0)
			return;
		for(int i:selectrows)
		{
			condModel.getRecordThunk(i).setDbdeleted(1);
		}
		this.condModel.clearDeleted();		
		condTable.tableChanged(new TableModelEvent(condModel));
	}

	
	/**
	 * Each selected candidate row becomes a new condition row and is selected in turn; adding the
	 * same candidate twice gives two condition rows.
	 */
	protected void add2cond()
	{
		int[] selectrows = sourceTable.getSelectedRows();
		if(selectrows == null || selectrows.length == 0)
			return;
		
		for(int i:selectrows)
		{
			// addCondRow's type defaults are set before bindDbmodel links the row to the candidate
			// row.
			int row = addCondRow(sourceModel.getItemValue(i, "coltype"));
			condModel.bindDbmodel(row, sourceModel, i);			
			condTable.tableChanged(new TableModelEvent(condModel));
			condTable.changeSelection(row, 0, false, false);			
		}
	}	
	
	//增加条件行，指定缺省值
	int addCondRow(String coltype)
	{
		int row = condModel.getRowCount();
		condModel.appendRow();
		condModel.setItemValue(row, "logicop", "and");
		String s="";
		// Today's date is formatted for every row but only written for date columns.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		s = df.format(new Date());
		if( "varchar".equals(coltype))
		{
			condModel.setItemValue(row, "opvalue", "匹配");
		}
		else if ( "date".equals(coltype))
		{
			condModel.setItemValue(row, "opvalue", "范围");
			condModel.setItemValue(row, "value", s);
			condModel.setItemValue(row, "value1", s);			
		}
		else
		{
			condModel.setItemValue(row, "opvalue", "=");
		}
		return row;
	}
	
	/**
	 * Stops editing so the last typed value is checked, then reports the first bad row by 1-based
	 * number, e.g. index 2 is reported as 第3个; operators ending in 范围 also need value1.
	 */
	void validateConditions() throws Exception
	{
		condTable.stopEdit();
		for (int i = 0; i < this.condModel.getRowCount(); i++) {
			String opvalue = condModel.getItemValue(i, "opvalue");
			String value = condModel.getItemValue(i, "value");
			String value1 = condModel.getItemValue(i, "value1");
			if(opvalue.length() == 0)
			{
				throw new Exception("第"+(i+1)+"个条件必须输入比较符");
			}
			if(value.length() == 0)
			{
				throw new Exception("第"+(i+1)+"个条件必须输入条件,不能为空");
			}
			if(opvalue.endsWith("范围") && value1.length() == 0)
			{
				throw new Exception("第"+(i+1)+"个条件是范围条件,必须输入值1");
			}
		}
	}	
	/**
	 * On a validation error the message is shown and the dialog stays open; otherwise the grid is
	 * saved into currentTemplate and names and defaults are synced before the superclass closes
	 * the dialog.
	 */
	@Override
	protected void onOk() {
		
		try 
		{
			validateConditions();
		}
		catch (Exception e) {
			this.errorMessage("错误", e.getMessage());
			return;
		}
		saveTemplate(this.currentTemplate, this.condModel);
		super.onOk();
	}

	
	/**
	 * Picks the first unused name 查询模板N counting from 1, so with 查询模板1 and 查询模板3 present it picks
	 * 查询模板2; the new row's name is still empty during the search, so it never matches itself.
	 */
	void addTemplate()
	{
		int row = this.templateModel.getRowCount();
		this.templateModel.appendRow();
		String tmpname = "";
		for (int i = 1; true; i++) {
			tmpname = "查询模板" + i;
			
			int selectedIndex = this.templateModel.searchColumnvalue("tempname", tmpname);
			if(selectedIndex < 0)
			{
				break;
			}
		}

		this.templateModel.setItemValue(row, "tempname", tmpname);		
		String pkid = this.templateModel.getTmppkid(row);
		
		Querytemplate template = new Querytemplate();
        // Added to the shared vector so the caller sees the new template.
        templates.add(template);
        template.setTemplatename(tmpname);
		this.templateByPkid.put(pkid, template);
		this.templateModel.setdbStatus(row, 0);
		this.templateTable.tableChanged(new TableModelEvent(this.templateModel));
		// Selecting the new row fires the selection listener, which saves the previous template's
		// grid and shows the new template's empty grid.
		templateTable.changeSelection(row, 0, false, false);
	}
	
	/**
	 * 将选择的模板设置为默认
	 */
	void setDefaultTemplate() {
		int row = templateTable.getRow();
		if(row <0 || row >=templateModel.getRowCount())
			return;
		for (int i = 0; i < templateModel.getRowCount(); i++) {
			if(row == i)
			{
				templateModel.setItemValue(i, "default", "1");
			}
			else
			{
				templateModel.setItemValue(i, "default", "0");				
			}
			templateModel.setdbStatus(i, 0);	
		}
		for(Querytemplate t  :templates)
		{
			t.setDefaulttemp(false);
		}
		String pkid = this.templateModel.getTmppkid(row);
		Querytemplate template = templateByPkid.get(pkid);
		template.setDefaulttemp(true);
		
		templateTable.tableChanged(new TableModelEvent(templateModel));
		templateTable.changeSelection(row, 0, false, false);
		
	}
	
	/**
	 * 将选择的模板删除
	 */
	void deleteTemplate() {
		int row = templateTable.getRow();
		if(row <0 || row >=templateModel.getRowCount())
			return;
		String tmpname = templateModel.getItemValue(row, "tempname");
		if(!YesnoDialog.yesno("警告","确定要删除模板" + tmpname))
		{
			return;
		}
		String pkid = this.templateModel.getTmppkid(row);
		Querytemplate template = templateByPkid.get(pkid);
		RecordTrunk thunk = this.templateModel.getRecordThunk(row);
		thunk.setDbdeleted(1);
		this.templateByPkid.remove(pkid);
		this.templates.remove(template);
		this.templateModel.clearDeleted();

		
		templateTable.tableChanged(new TableModelEvent(templateModel));
		if(templateModel.getRowCount()>0)
		{
			if(row<templateModel.getRowCount())
			{
				templateTable.changeSelection(row, 0, false, false);
			}
			else
			{
				// Deleting the last of three rows, index 2, leaves two rows, so index 1 is
				// selected.
				templateTable.changeSelection(templateModel.getRowCount()-1, 0, false, false);
			}			
		}

	}
	
	/**
	 * Adds the add, set-default and delete template buttons beside OK and Cancel; initLayout
	 * places this pane at the bottom.
	 */
	@Override
	protected JPanel createOkcancelPane() {
		JPanel pane = new JPanel();
		pane.add(new JButton(new AbstractAction("增加模板"){
			public void actionPerformed(ActionEvent e) {
				addTemplate();				
			}
		}));
		pane.add(new JButton(new AbstractAction("设为默认"){
			public void actionPerformed(ActionEvent e) {
				setDefaultTemplate();				
			}
		}));
		pane.add(Box.createHorizontalStrut(20));
		pane.add(new JButton(new AbstractAction("删除模板"){
			public void actionPerformed(ActionEvent e) {
				deleteTemplate();			
			}
		}));
		pane.add(Box.createHorizontalStrut(120));
		pane.add(new JButton(new AbstractAction("确定"){
			public void actionPerformed(ActionEvent e) {
				onOk();
			}
		}));
		pane.add(Box.createHorizontalStrut(20));
		pane.add(new JButton(new AbstractAction("取消"){
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		}));
		return pane;
	}	
	
	/**
	 * 根据参数m,或者d生成wheres
	 * mdflag为m,取总部分
	 * mdflag为d,取细单部分
	 * @param mdflag
	 * @return 条件语句
	 */
	protected String getWheres(String mdflag)
	{
		// A null or empty flag is treated as "m".
		if(mdflag == null || mdflag.length() == 0)
			mdflag = "m";
		
		StringBuffer sb = new StringBuffer();
		for (int row = 0; row < condModel.getRowCount(); row++) {
			
			String colname = condModel.getItemValue(row, "colname");
			boolean isclass = "1".equals(condModel.getItemValue(row,"isclass"));
			
			DBColumnDisplayInfo displayinfo = findColumnInfo(colname, isclass);
			String coltype = condModel.getItemValue(row, "coltype");
			if(!mdflag.equals(condModel.getItemValue(row, "mdflag")))
				continue;
			
			String value = condModel.getItemValue(row, "value");
			String value1 = condModel.getItemValue(row, "value1");
			String opvalue = this.condModel.getItemValue(row, "opvalue");
			String parentheses1 = condModel.getItemValue(row, "parentheses1");
			String parentheses2 = condModel.getItemValue(row, "parentheses2");
			String logicop = condModel.getItemValue(row, "logicop");
			
			Querycondline querycondline = findCondline(colname, isclass);
			
			// The logic operator is written only when the buffer already holds text, so the first
			// kept row gets none; a left parenthesis follows it.
			if(sb.length() > 0)
			{
				sb.append("\r\n").append(logicop).append(" ");
			}
			
			if(parentheses1.length()>0)
			{
				sb.append(parentheses1);
			}
			
			// The use flag, value and value1 belong to the Querycondline shared with querycond, so
			// they are saved, overwritten for rendering and restored afterwards; opvalue keeps the
			// row's operator.
			boolean usecond = querycondline.getCbUse().isSelected();
			querycondline.getCbUse().setSelected(true);

			querycondline.setOpvalue(opvalue);
			String oldvalue = querycondline.getValue();
			String oldvalue1 = querycondline.getValue1();

			querycondline.setValue(value);
			querycondline.setValue1(value1);
			sb.append(querycondline.getWheres());
			querycondline.getCbUse().setSelected(usecond);

			querycondline.setValue(oldvalue);
			querycondline.setValue1(oldvalue1);
			
			
			if(parentheses2.length()>0)
			{
				sb.append(parentheses2);
			}
		}
		// Two kept rows, the first bracketed, produce "(" + first condition + ")", then CRLF, "and
		// " and the second condition.
		return sb.toString();
	}
	
	/** 模板表 */
	class TemplateTable extends CEditableTable
	{
		public TemplateTable(TableModel sumdm) {
			super(sumdm);
			ListSelectionModel lsm = this.getSelectionModel();
			lsm.addListSelectionListener(new ListSelectionListener(){

				public void valueChanged(ListSelectionEvent e) {
					// Adjusting events are ignored so the save and reload run once per selection
					// change.
					if(e.getValueIsAdjusting())
						return;
					// Edits in both tables are stopped so pending cell values reach the models
					// before saveTemplate reads them.
					CQuerytemplateDlg.this.templateTable.stopEdit();
					CQuerytemplateDlg.this.condTable.stopEdit();
					
					// Must run before currentTemplate is reassigned, otherwise the grid would be
					// saved into the newly selected template.
					saveTemplate(currentTemplate,condModel);
					
					int row = getRow();
					// An empty selection still saves the grid but leaves the grid and
					// currentTemplate as they were.
					if(row <0 || row >= templateModel.getRowCount())
					{
						return;
					}
					String pkid = templateModel.getTmppkid(row);
					Querytemplate dmtemplate = templateByPkid.get(pkid);
					currentTemplate = dmtemplate;
					
					condModel.clearAll();
					// addCondRow supplies type defaults, then fillCondRow overwrites every stored
					// field, including a date row's value and value1.
					for (Querytempcondline condline : dmtemplate.getCondlines()) {
						int row2 = addCondRow(condline.getColtype());
						fillCondRow(condline, condModel, row2);
					}
					condTable.tableChanged(new TableModelEvent(condModel));
					if(condModel.getRowCount()>0)
					{
						condTable.changeSelection(0, 0, false, false);
					}
					
				}
				
			});
			
		}
		
	}
	/**
	 * 把记录信息填充到condModel中的特定行上
	 * @param condline
	 * @param m
	 * @param row
	 */
	void fillCondRow(Querytempcondline condline,DBTableModel m,int row)
	{
		m.setItemValue(row, "colname", condline.getColname());
		m.setItemValue(row, "coltype", condline.getColtype());
		m.setItemValue(row, "title", condline.getTitle());
		m.setItemValue(row, "parentheses1", condline.getParentheses1());
		m.setItemValue(row, "parentheses2", condline.getParentheses2());
		m.setItemValue(row, "opvalue", condline.getOpvalue());
		m.setItemValue(row, "value", condline.getValue());
		m.setItemValue(row, "value1", condline.getValue1());
		m.setItemValue(row, "logicop", condline.getLogicop());		
		m.setItemValue(row, "mdflag", condline.getMdflag());
		m.setItemValue(row, "isclass", condline.isClass() ? "1" : "0");
	}
	/**
	 * 
	 * @param template 要保存的模板
	 * @param m
	 */
	void saveTemplate(Querytemplate template,DBTableModel m)
	{
		templateTable.stopEdit();
		//将模板表中修改的信息保存
		for (int i = 0; i < this.templateModel.getRowCount(); i++) {
			String tmpname = this.templateModel.getItemValue(i, "tempname");
			String isdefault = this.templateModel.getItemValue(i, "default");
			Querytemplate dmtemplate = templateByPkid
					.get(this.templateModel.getTmppkid(i));
			if (dmtemplate != null) {
				dmtemplate.setTemplatename(tmpname);
				dmtemplate.setDefaulttemp("1".equals(isdefault));
			} else {
				// A row with no mapped template is reported on stderr and skipped, so the rest are
				// still saved.
				System.err.println("dmtemplate第" + i + "行找不到对应的Querytemplate");
			}			
		}
		
		if(template == null)
			return;
		
		//将指定模板对应的信息记录
		template.getCondlines().clear();
		
		for (int i = 0; i < m.getRowCount(); i++) {
			Querytempcondline condline = new Querytempcondline();
			template.getCondlines().add(condline);
			condline.setColname(m.getItemValue(i, "colname"));
			condline.setColtype(m.getItemValue(i, "coltype"));			
			condline.setTitle(m.getItemValue(i, "title"));
			condline.setOpvalue(m.getItemValue(i, "opvalue"));
			condline.setValue(m.getItemValue(i, "value"));
			condline.setValue1(m.getItemValue(i, "value1"));			
			condline.setLogicop(m.getItemValue(i, "logicop"));				
			condline.setParentheses1(m.getItemValue(i, "parentheses1"));
			condline.setParentheses2(m.getItemValue(i, "parentheses2"));
			condline.setMdflag(m.getItemValue(i, "mdflag"));
			condline.setIsclass("1".equals(m.getItemValue(i, "isclass")));
		}
	}
	
	/**
	 * 返回指定列名的querycondline
	 * @param colname
	 * @return
	 */
	Querycondline findCondline(String colname,boolean isclass)
	{
		for (Querycondline querycondline : querycond) {
			if(!querycondline.getColname().equals(colname) ||querycondline.isClasscondline()^isclass)
				continue;
			
			return querycondline;
		}
		return null;
	}
	/**
	 * 查找colname与isclass对应的DBColumnDisplayInfo
	 * @param colname字段名
	 * @param isclass 是否分类
	 * @return
	 */
	DBColumnDisplayInfo findColumnInfo(String colname,boolean isclass)
	{
		Querycondline l =  findCondline(colname,isclass);
		return l.getDbcolumndisplayinfo();
	}
	
	/**
	 * Sets debug connection parameters on DefaultNPParam and builds sample data in local
	 * variables: a column list and one default template holding a single goodsid condition.
	 */
	public static void main(String args[]) {

		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;

		DefaultNPParam.debugdbsid = "orcl";
		DefaultNPParam.debugdbip = "203.0.113.10";
		DefaultNPParam.debugdbusrname = "dbuser";
		DefaultNPParam.debugdbpasswd = "<password>";

		DefaultNPParam.prodcontext = "npserver";
		Vector cols = new Vector();
		
		DBColumnDisplayInfo col;
		col = new DBColumnDisplayInfo("goodsid", "number", "货品ID");
		Hovdefine hov = new Hovdefine("com.callebex.pubsrv.hov.pub_goods_hov.Pub_goods_hov","goodsid");
		// The pair maps the hov's goodsid column to this form's goodsid column, the layout
		// showValueDialog reads from colpairmap.
		hov.putColpair("goodsid", "goodsid");
		
		col.setHovdefine(hov);
		cols.add(col);
		cols.add(new DBColumnDisplayInfo("goodsname", "varchar", "品名"));
		cols.add(new DBColumnDisplayInfo("credate", "date", "日期"));


		
		Querytemplate template = new Querytemplate();
		template.setTemplatename("缺省");
		template.setDefaulttemp(true);
		Vector<Querytemplate> querytemplates = new Vector<Querytemplate>();
		querytemplates.add(template);
		
		Querytempcondline condline = new Querytempcondline();
		// colname, coltype and title are set as fields directly; the other condition fields go
		// through setters.
		condline.colname = "goodsid";
		condline.coltype = "number";
		condline.title = "货品ID";
		condline.setParentheses1("(");
		condline.setParentheses2(")");
		condline.setOpvalue("=");
		condline.setLogicop("and");
		condline.setValue("1");
		condline.setValue1("200");
		template.getCondlines().add(condline);
		
	}

}
