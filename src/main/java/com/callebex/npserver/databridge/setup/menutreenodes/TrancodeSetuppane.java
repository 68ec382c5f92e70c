/*
 * Swing panel that edits one trancode: its name, whether it runs on the source or the target data
 * source, two flags, a select SQL that refers to logic-table columns as ${table.column}, and the
 * list of columns it returns. The constructor builds the widgets and then calls loadData, which
 * copies the TrancodeWrap into them, and setupDragDrop. Clicking or dragging a column from the
 * right-hand list puts its placeholder into the SQL text. generateReturnCols checks each
 * placeholder, runs the rewritten query on the chosen data source and keeps the result columns
 * that match logic-table columns. revBind writes the widgets back into the TrancodeWrap.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.ClientDatasourceExector;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;
import com.callebex.npserver.databridge.wrapper.TrancodeWrap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;

import org.apache.log4j.Category;

public class TrancodeSetuppane extends JPanel
{
	/**
	 * Used only to log the rewritten SQL in generateReturnCols.
	 */
	Category log = Category.getInstance(TrancodeSetuppane.class);
	/**
	 * Supplies srcds and the ltrans list used to choose the data source when generating return
	 * columns.
	 */
	Databridgewrap databridge;
	/**
	 * May be null; generateReturnCols then sets it to the first entry of databridge.ltrans, if
	 * there is one.
	 */
	Ltranwrap ltran;
	/**
	 * Gets the event from fireDelete when the delete button is pressed.
	 */
	ActionListener deleteListener;
	private CPlainTextField nameField;
	/**
	 * Holds exactly two items: "源数据源" selects databridge.srcds, any other choice selects the
	 * ltran's targetds.
	 */
	private JComboBox sourceTargetBox;//源目标
	private JCheckBox noReturnErrorBox;//没有返回报错
	private JCheckBox useCacheBox;//使用缓存
	private JTextArea sqlArea;
	/**
	 * Read-only list with one row per column of every db table in logicTable, named
	 * "table.column".
	 */
	private CEditableTable columnTable;
	TrancodeWrap trancode;
	Logictablewrap logicTable;
	/**
	 * Rows of returncolname and cnname, filled by loadData or generateReturnCols and read by
	 * revBind.
	 */
	private DBTableModel returnColModel;
	private CEditableTable returnColTable;
	/**
	 * Kept apart from the table shown in the searchable pane and used for the name lookups in
	 * generateReturnCols and loadData.
	 */
	private DBTableModel sourceColumnModel;//逻辑表的全部列名

	/**
	 * Order matters: loadData needs sqlArea, nameField and sourceColumnModel, which only exist
	 * after the build calls, and setupDragDrop needs columnTable and sqlArea.
	 */
	public TrancodeSetuppane(Databridgewrap db,Ltranwrap l,Logictablewrap lt,TrancodeWrap t,ActionListener deletelis) 
	{
		this.databridge = db;
		this.ltran = l;
		this.logicTable = lt;
		this.trancode = t;
		this.deleteListener = deletelis;
		this.setLayout(new CFormlayout(2,2));
		String memo = "编写select sql，where 条件必要时需要\"用户名.表名\"形式。可单击右边列或拖拽到文本框。按生成返回列钮。";
		this.add(this.buildHeaderPanel(), new CFormlineBreak());
		this.add(new JLabel(memo), new CFormlineBreak());
		this.add(this.buildSplitPane(), new CFormlineBreak());
		this.loadData();
		this.setupDragDrop();
	}

	/**
	 * SQL editor with return columns on the left, column list on the right; the divider starts 400
	 * pixels from the left.
	 */
	JSplitPane buildSplitPane()
	{
		JSplitPane spane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		spane.setLeftComponent(this.buildSqlPanel());
		spane.setRightComponent(this.buildColumnPanel());
		spane.setDividerLocation(400);
		return spane;
	}

	JPanel buildSqlPanel()
	{
		JPanel pan = new JPanel();

		pan.setLayout(new BorderLayout());
		pan.add(new JLabel("对码select语句"), BorderLayout.NORTH);
		sqlArea = new JTextArea();
		sqlArea.setWrapStyleWord(true);
		sqlArea.setAutoscrolls(true);
		JScrollPane scrollpane = new JScrollPane(sqlArea);
		scrollpane.setPreferredSize(new Dimension(100, 300));
		pan.add(scrollpane, BorderLayout.CENTER);
		pan.add(this.buildReturnColPanel(), BorderLayout.SOUTH);
		return pan;
	}

	/**
	 * Fills the column list from logicTable. For example, a db table EMP with column NAME gives
	 * the row "EMP.NAME". The list is wrapped in a SearchablecolumnPane, which receives both
	 * column maps, with cnname as the only entry of the like map.
	 */
	JPanel buildColumnPanel()
	{
		Vector cols = new Vector();
		DBColumnDisplayInfo cdiColumnname = new DBColumnDisplayInfo("colname","varchar","列名");
		cdiColumnname.setTablecolumnwidth(250);
		cdiColumnname.setUppercase(true);
		cols.add(cdiColumnname);
		DBColumnDisplayInfo cdiCnname = new DBColumnDisplayInfo("cnname","varchar","中文名");
		cdiCnname.setTablecolumnwidth(150);
		cols.add(cdiCnname);

		DBTableModel tableModel = new DBTableModel(cols);
		this.columnTable = new CEditableTable(new Sumdbmodel(tableModel));
		this.columnTable.setReadonly(true);

		for(Iterator itr = logicTable.dbtables.iterator();itr.hasNext();)
		{
			Dbtablewrap dbtable = (Dbtablewrap)itr.next();
			String tablename = dbtable.tablename;
			for(Iterator sitr = dbtable.cols.iterator();sitr.hasNext();)
			{
				DBColumnInfo col = (DBColumnInfo)sitr.next();
				int rn = tableModel.getRowCount();
				tableModel.appendRow();
				tableModel.setItemValue(rn, "colname",tablename+"."+col.getColumnname());
				tableModel.setItemValue(rn, "cnname",col.getCnname());
			}
		}

		HashMap str2columnname = new HashMap();
		str2columnname.put("colname","colname");
		str2columnname.put("cnname","cnname");

		HashMap likeColumnMap = new HashMap();
		likeColumnMap.put("cnname","cnname");

		this.columnTable.addMouseListener(new TableClickListener(this.columnTable));
		SearchablecolumnPane javapane = new SearchablecolumnPane("trancodecol",this.columnTable,tableModel,str2columnname,likeColumnMap,null);
		// Copies the structure and binds it to the filled model, so that lookups do not depend on
		// the displayed table.
		this.sourceColumnModel = tableModel.copyStruct();
		this.sourceColumnModel.bindMemds(tableModel);
		return javapane;
	}
	
	/**
	 * Clicking a row inserts "${" + colname + "}" into sqlArea, replacing any selected text or
	 * inserting at the caret. For example, clicking EMP.NAME inserts ${EMP.NAME}.
	 */
	class TableClickListener extends MouseAdapter
	{
		CEditableTable table;
		TableClickListener(CEditableTable t)
		{
			this.table = t;
		}

		public void mouseClicked(MouseEvent e)
		{
			int row = this.table.getRow();
			// A negative row means no row is selected, so nothing is inserted.
			if(row<0)
				return;
			DBTableModel model  = (DBTableModel)this.table.getModel();
			String colname  = model.getItemValue(row, "colname");
			String value = "${"+colname+"}";
			sqlArea.replaceSelection(value);
		}
	}

	JPanel buildHeaderPanel()
	{
		JPanel pan = new JPanel();
		pan.setLayout(new FlowLayout(FlowLayout.LEADING));
		pan.add(new JLabel("对码名称"));
		this.nameField = new CPlainTextField();
		this.nameField.setPreferredSize(new Dimension(200,30));
		pan.add(this.nameField);
		String[] stb = {"源数据源","目标数据源"};
		this.sourceTargetBox = new JComboBox(stb);
		// Preselects the stored choice; this only takes effect if the stored value equals one of
		// the two items.
		this.sourceTargetBox.setSelectedItem(this.trancode.sourcetarget);
		pan.add(this.sourceTargetBox);
		this.noReturnErrorBox = new JCheckBox("没有返回报错");
		pan.add(this.noReturnErrorBox);

		pan.add(Box.createHorizontalStrut(20));

		this.useCacheBox = new JCheckBox("使用缓存");
		pan.add(this.useCacheBox);

		pan.add(new JButton(new AbstractAction("删除"){
			public void actionPerformed(ActionEvent e)
			{
				fireDelete();
			}
		}));
		return pan;
	}

	/**
	 * Both columns are read-only; rows only come from loadData or the generate button.
	 */
	JPanel buildReturnColPanel()
	{
		Vector cols = new Vector();
		DBColumnDisplayInfo cdi = new DBColumnDisplayInfo("returncolname","varchar","返回列名");
		cdi.setTablecolumnwidth(150);
		cdi.setReadonly(true);
		cols.add(cdi);
		DBColumnDisplayInfo cdiCnname = new DBColumnDisplayInfo("cnname","varchar","中文名");
		cdiCnname.setTablecolumnwidth(150);
		cdiCnname.setReadonly(true);
		cols.add(cdiCnname);

		this.returnColModel = new DBTableModel(cols);
		this.returnColTable = new CEditableTable(new Sumdbmodel(this.returnColModel));

		JPanel pan = new JPanel();
		pan.setLayout(new BorderLayout());
		JButton generateBut = new JButton(new AbstractAction("生成返回列"){
			public void actionPerformed(ActionEvent e)
			{
				generateReturnCols();
			}
		});
		JPanel pan2 = new JPanel();
		pan2.add(generateBut);
		
		pan.add(pan2, BorderLayout.WEST);
		pan.add(new JScrollPane(this.returnColTable), BorderLayout.CENTER);
		return pan;
	}

	/**
	 * Validates the SQL, replaces each placeholder with to_char(null) and runs the query only to
	 * read back its column names. For example, "select ${EMP.NAME} from emp" becomes "select
	 * to_char(null)  from emp".
	 */
	void generateReturnCols()
	{
		//要分析用户的输入
		//把所有的${table.column}替换成to_char(null)，执行后取得返回的列名
		String sql = this.sqlArea.getText().trim();
		if(sql.length() == 0)
		{
			CMessageDialog.errorMessage((java.awt.Frame)null, "错误", "必须输入select sql");	
			return;
		}
		if(!sql.toLowerCase().startsWith("select"))
		{
			CMessageDialog.errorMessage((java.awt.Frame)null, "错误", "sql语句必须以select开头");	
			return;
		}
		int spos = 0;
		do
		{
			// Searching from 0 each pass works because each placeholder found is cut out before
			// the next pass; the loop ends when none are left.
			spos = sql.indexOf("${",0);
			if(spos<0)
				break;
			int epos = sql.indexOf("}",spos+2);
			if(epos<0)
			{
				CMessageDialog.errorMessage((java.awt.Frame)null, "错误", "sql错误,${没有对应的}");	
				return;
			}
			// The name is taken exactly as written, so "${ EMP.NAME}" has a leading space, matches
			// no row and is rejected.
			String columnname = sql.substring(spos+2,epos);
			boolean found = false;
			for(int rc = 0;rc<sourceColumnModel.getRowCount();rc++)
			{
				String colname = sourceColumnModel.getItemValue(rc,"colname");
				if(colname.equalsIgnoreCase(columnname))
				{
					found = true;
					break;
				}
			}
			if(!found)
			{
				CMessageDialog.errorMessage((java.awt.Frame)null, "错误", "sql错误,没有列:${"+columnname+"}，检查列名，去掉空格");	
				return;
			}
			// The replacement text never contains "${", so it cannot be found again in the next
			// pass.
			sql = sql.substring(0,spos)+" to_char(null) "+sql.substring(epos+1);
		}while(true);
		log.debug(sql);

		if(this.ltran == null)
		{
			if(this.databridge.ltrans.size()>0)
				this.ltran = this.databridge.ltrans.get(0);
		}

		RemotesqlHelper helper = new RemotesqlHelper();
		try
		{
			// The source choice uses srcds. The target choice uses ltran.targetds, and falls back
			// to srcds when no ltran could be found.
			Datasourcewrap targetds;
			if(((String)this.sourceTargetBox.getSelectedItem()).equals("源数据源"))
				targetds = this.databridge.srcds;
			else
			{
				if(this.ltran != null)
					targetds = this.ltran.targetds;
				else
					targetds = this.databridge.srcds;
			}
			ClientDatasourceExector exector = ClientDatasourceExector.createInstance(targetds);
			// Only the column names of this result are read; its rows are never used.
			DBTableModel model = exector.doSelect(sql, 0, 1);
			exector.disconnect();
			// Cleared first, so regenerating replaces the earlier list instead of adding to it.
			this.returnColModel.clearAll();
			for(int c = 0;c<model.getColumnCount();c++)
			{
				String colname = model.getColumnDBName(c);
				for(int rc = 0;rc<this.sourceColumnModel.getRowCount();rc++)
				{
					String colname2 = this.sourceColumnModel.getItemValue(rc,"colname");
					// Matches a result name to "table.name" by its suffix, or to the whole name.
					// For example, result column ID adds both EMP.ID and DEPT.ID if both exist.
					if(colname2.toLowerCase().endsWith("."+colname.toLowerCase()) || colname2.equalsIgnoreCase(colname))
					{
						//找到一个对应的列名
						String returncolname = this.sourceColumnModel.getItemValue(rc,"colname");
						String cnname = this.sourceColumnModel.getItemValue(rc,"cnname");

						int rn = returnColModel.getRowCount();
						this.returnColModel.appendRow();
						this.returnColModel.setItemValue(rn,"returncolname",returncolname);
						this.returnColModel.setItemValue(rn,"cnname",cnname);
					}
				}
			}
			this.returnColTable.tableChanged(new TableModelEvent(model));
		}
		catch(Exception e)
		{
			// Any failure while connecting or selecting is only shown in a dialog.
			CMessageDialog.errorMessage((java.awt.Frame)null, "错误", e.getMessage());	
		}
	}

	/**
	 * Fills the widgets from the trancode. A stored return column is shown only if
	 * searchColumnvalue finds it in sourceColumnModel; names it does not find (negative index) are
	 * dropped from the display.
	 */
	void loadData()
	{
		this.nameField.setText(this.trancode.trancodename);
		this.sqlArea.setText(this.trancode.sql);
		this.noReturnErrorBox.setSelected(this.trancode.noreturnthrowerror);
		this.useCacheBox.setSelected(this.trancode.usecache);
		for(Iterator itr = this.trancode.returncols.iterator();itr.hasNext();)
		{
			String columnname = (String)itr.next();
			int rn = this.sourceColumnModel.searchColumnvalue("colname",columnname);
			if(rn>=0)
			{
				String cnname = this.sourceColumnModel.getItemValue(rn,"cnname");

				rn = returnColModel.getRowCount();
				this.returnColModel.appendRow();
				this.returnColModel.setItemValue(rn,"returncolname",columnname);
				this.returnColModel.setItemValue(rn,"cnname",cnname);
			}
		}
		this.returnColTable.tableChanged(new TableModelEvent(this.returnColTable.getModel()));
	}
	
	/**
	 * Returns -1 and leaves the trancode untouched when there are no return columns. Otherwise it
	 * copies every widget into the trancode, replaces returncols with a fresh Vector of the shown
	 * names and returns 0.
	 */
	public int  revBind()
	{
		if(this.returnColModel.getRowCount() == 0)
		{
			CMessageDialog.errorMessage((java.awt.Frame)null, "错误", "必须生成返回列");	
			return -1;
		}
		this.trancode.noreturnthrowerror = this.noReturnErrorBox.isSelected();
		this.trancode.usecache = this.useCacheBox.isSelected();
		this.trancode.trancodename = this.nameField.getText();
		this.trancode.sql = this.sqlArea.getText();
		this.trancode.returncols = new Vector();
		for(int row = 0;row<this.returnColModel.getRowCount();row++)
		{
			String colname = this.returnColModel.getItemValue(row,"returncolname");
			this.trancode.returncols.add(colname);
		}
		this.trancode.sourcetarget = (String)this.sourceTargetBox.getSelectedItem();
		return 0;
	}
	void fireDelete()
	{
		// This panel is the event source, so the listener can tell which panel asked to be
		// deleted.
		ActionEvent e = new ActionEvent(this, 0, "删除");
		this.deleteListener.actionPerformed(e);
	}
	
	void setupDragDrop()
	{
		// One handler is shared by the column list (drag source) and the SQL area (drop target).
		TableTransferHandler handler = new TableTransferHandler();
		
		this.columnTable.setDragEnabled(true);
		this.columnTable.setTransferHandler(handler);
		this.sqlArea.setDropMode(DropMode.INSERT);
		this.sqlArea.setTransferHandler(handler);
		
	}

	class TableTransferHandler extends TransferHandler
	{

		/**
		 * Always writes the dropped string into sqlArea at its selection, whichever component
		 * received the drop.
		 */
		public boolean importData(TransferHandler.TransferSupport support)
		{
			try
			{
				String value = (String)support.getTransferable().getTransferData(DataFlavor.stringFlavor);
				sqlArea.replaceSelection(value);
				return true;
			}
			catch(Exception e)
			{
				// If the data cannot be read as a string, the stack trace is printed and false is
				// returned.
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Accepts every drop without checking the flavor; importData then fails if no string is
		 * available.
		 */
		public boolean canImport(TransferSupport support)
		{
			return true;
		}

		public boolean canImport(JComponent com, DataFlavor[] flavors)
		{
			return true;
		}

		/**
		 * Copy only, so dragging never removes anything from the source component.
		 */
		public int getSourceActions( JComponent component)
		{
			return COPY;
		}

		/**
		 * A drag from the column list carries the same ${colname} text that a click inserts; a
		 * drag from the SQL area carries its selected text.
		 */
		protected Transferable createTransferable( JComponent component)
		{
			if(component == columnTable)
			{
				int row = columnTable.getRow();
				if(row<0)
					return null;
				DBTableModel tableModel = (DBTableModel)columnTable.getModel();
				String colname = tableModel.getItemValue(row,"colname");
				return new StringSelection("${"+colname+"}");
			}
			else if(component == sqlArea)
			{
				return new StringSelection(sqlArea.getSelectedText());
			}
			else
				return super.createTransferable(component);
		}

		protected void exportDone(JComponent source, Transferable data, int action)
		{
			super.exportDone(source, data, action);
		}


	}

}
