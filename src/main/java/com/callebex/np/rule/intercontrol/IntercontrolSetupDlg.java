/*
 * Builds a modal, tabbed editor for one IntercontrolDef. The tabs hold the query (a name, a select
 * SQL with ${column} placeholders, a result check and a fill-back mapping), the check expressions
 * with unique and exclusive column lists, the editable-column rules and the calculated columns. A
 * command-rule tab is added when the mode flag is "m". The constructor builds every tab, then
 * loadAll copies the definition into each tab's table model. On OK, validateAll writes every tab
 * back into the same definition object in a fixed order, so the caller reads its results from the
 * def it passed in. The query result columns in fillModel are shared: getAvailableColumns offers
 * them, with a prefix, to every expression editor.
 */
package com.callebex.np.rule.intercontrol;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;

import org.apache.log4j.Category;

/**
 * 综合控制设置对话框
 */
public class IntercontrolSetupDlg extends CDialogOkcancel {
    /**
     * Used only by executeSql, to log the SQL after its placeholders have been rewritten.
     */
    Category log=Category.getInstance(this.getClass());
	IntercontrolDef def=null;//记录数据
	Vector<Columnassignwrap> opcols=null;//记录所有可以回填的值源
	private IntercontrolSetupDlg.QueryTab queryTab;
    private DBTableModel fillModel; //查询结果列
    private IntercontrolSetupDlg.CheckTab checkTab;
    private IntercontrolSetupDlg.ColumnControlTab columnTab;
    private IntercontrolSetupDlg.CalcTab calcTab;
    private IntercontrolSetupDlg.CommandTab commandTab;
    /**
     * Only the exact value "m" shows the command tab. The CommandTab object is still created,
     * loaded and saved in every mode.
     */
    private String mode="m";//不为m时没有命令控制
    
	/**
	 * The order matters. buildTabs must run before loadAll, because the tab constructors create
	 * the fields and models that load fills, including the shared fillModel inside QueryTab.
	 * opcols is kept by reference and is iterated each time it is needed.
	 */
	public IntercontrolSetupDlg(Frame owner,IntercontrolDef icdef,Vector<Columnassignwrap> opcols,String mdflag) {
		super(owner, "综合控制设置窗口", true);
		this.def=icdef;
		this.opcols=opcols;
		this.mode=mdflag;
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        buildTabs();
        localCenter();
        this.loadAll();
	}
	
	/**
	 * commandTab is constructed even when it is not added to the tab pane, so loadAll and
	 * validateAll can call it without checking the mode.
	 */
	void buildTabs() {
		Container contentPane=this.getContentPane();
		contentPane.setLayout(new BorderLayout());
		JTabbedPane tabPane=new JTabbedPane();
		contentPane.add(tabPane,BorderLayout.CENTER);
		//查询
		this.queryTab=new QueryTab();
		tabPane.add("查询", this.queryTab);
		//检查
		this.checkTab=new CheckTab();
		tabPane.add("检查",this.checkTab);
		//命令控制
		this.commandTab=new CommandTab();
		if(mode.equals("m")) {
		  tabPane.add("命令控制",this.commandTab);
		}
		//可编辑列
		this.columnTab=new ColumnControlTab();
		tabPane.add("可编辑列",this.columnTab);
		//计算
		this.calcTab=new CalcTab();
		tabPane.add("计算列",this.calcTab);
		//确定，取消
		JComponent southPane=this.createOkcancelPane();
	    contentPane.add(southPane,BorderLayout.SOUTH);
	}
	
	/**
	 * Has the SQL form in the centre and a searchable list of function columns on the east side.
	 * One transfer handler carries "${name}" tokens from that list into the SQL text or onto a
	 * result row.
	 */
	class QueryTab extends JPanel{
		private JTextArea sqlArea;
		private CPlainTextField errorMsgField;
		private DBTableModel srcModel;
	    private CEditableTable srcTable;
	    private CEditableTable resultTable;
	    private JComboBox resultCheckBox;
        private CPlainTextField nameField;
		QueryTab() {
			this.setLayout(new BorderLayout());
			//select语句
			JComponent sqlPane=this.createSqlPanel();
			this.add(sqlPane,BorderLayout.CENTER);
			//右侧功能列
			JComponent resultPane=this.createResultPane();
			this.add(resultPane,BorderLayout.EAST);
			//拖动处理
			this.bindDragHandlers();
		}
		
		/**
		 * Builds a read-only, one-column model holding the opcols names followed by the five
		 * system names. It wraps that table in a SearchablecolumnPane that maps srccolname to
		 * itself, and returns the search pane as the east component.
		 */
		JComponent createResultPane() {
			//功能列
			Vector columns=new Vector();
			DBColumnDisplayInfo column=new DBColumnDisplayInfo("srccolname","varchar","功能列");
			column.setTablecolumnwidth(250);
			columns.add(column);
			this.srcModel=new DBTableModel(columns);
			this.srcTable=new CEditableTable(new Sumdbmodel(this.srcModel));
			this.srcTable.setReadonly(true);
			this.srcModel.clearAll();
			// load later clears this model and repeats the same fill, so the final rows come from
			// load.
			for(Columnassignwrap c:IntercontrolSetupDlg.this.opcols) {
				int row2=this.srcModel.getRowCount();
				this.srcModel.appendRow();
				this.srcModel.setItemValue(row2, "srccolname",c.srccolname);
			}
			//增加系统列
			this.addSystemColumns(srcModel);
			// A whole-model TableModelEvent follows each bulk change, here and throughout the
			// class, so the table picks up all appended rows.
			this.srcTable.tableChanged(new TableModelEvent(this.srcModel));
			//业务列查找面板
			HashMap owncolmap=new HashMap();
			owncolmap.put("srccolname", "srccolname");
			SearchablecolumnPane searchPane=new SearchablecolumnPane(
					"opcolumns", this.srcTable, this.srcModel,
					owncolmap, owncolmap, null);
			searchPane.setPreferredSize(new Dimension(300,400));
			//鼠标双击
			this.srcTable.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					//双击选中某一行，在sql中自动生成列
					if(e.getClickCount()>1) {
						// The bounds check skips the case of no selected row, where the row is
						// negative.
						int row=srcTable.getRow();
						if(row>=0&&row<srcModel.getRowCount()) {
							String colname=srcModel.getItemValue(row, "srccolname");
							// A column named qty becomes "${qty}", the placeholder form that
							// executeSql later parses and checks.
							String insert="${"+colname+"}";
							sqlArea.replaceSelection(insert);
							sqlArea.requestFocus();//转移焦点
						}
					}
				}
			});
			return searchPane;
		}
		
		/**
		 * The five names are appended after the opcols rows. executeSql accepts them only by exact
		 * match and replaces each one with the literal 0.
		 */
		private void addSystemColumns(DBTableModel srcModel2){
			String[] sysColNames=new String[]{"人员ID","部门ID","角色ID","核算单元ID","门店ID"};
			for(String colname:sysColNames) {
				int row2=srcModel2.getRowCount();
				srcModel2.appendRow();
				srcModel2.setItemValue(row2, "srccolname", colname);
			}
			
		}

		/**
		 * Fills the name field, rebuilds the source list and copies each fill column's three
		 * fields into fillModel in order. Then it restores the SQL, the check type and the error
		 * text. A non-editable JComboBox ignores setSelectedItem for a value that is not in its
		 * list, so an unknown stored check type leaves the current selection unchanged.
		 */
		void load() {
			this.nameField.setText(IntercontrolSetupDlg.this.def.name);
			//原始列
			this.srcModel.clearAll();
			for(Columnassignwrap c:IntercontrolSetupDlg.this.opcols) {
				int row2=this.srcModel.getRowCount();
				this.srcModel.appendRow();
				this.srcModel.setItemValue(row2, "srccolname",c.srccolname);
			}
			//增加系统列
			this.addSystemColumns(srcModel);
			this.srcTable.tableChanged(new TableModelEvent(this.srcModel));
			
			//查询生成的列定义
			IntercontrolSetupDlg.this.fillModel.clearAll();
			for(Columnassignwrap c:IntercontrolSetupDlg.this.def.fillcolumns) {
				
				int row2=IntercontrolSetupDlg.this.fillModel.getRowCount();
				IntercontrolSetupDlg.this.fillModel.appendRow();
				IntercontrolSetupDlg.this.fillModel.setItemValue(row2, "srccolname",c.srccolname);
				IntercontrolSetupDlg.this.fillModel.setItemValue(row2, "defaultvalue", c.defaultvalue);
				IntercontrolSetupDlg.this.fillModel.setItemValue(row2, "targetcolname",c.targetcolname);
			}
			//select
			this.sqlArea.setText(IntercontrolSetupDlg.this.def.selectsql);
			this.resultCheckBox.setSelectedItem(IntercontrolSetupDlg.this.def.selectresulttreate);
			this.errorMsgField.setText(IntercontrolSetupDlg.this.def.selectresulterrormessage);
		}
		
		/**
		 * Also creates the dialog-level fillModel. QueryTab must therefore be constructed before
		 * loadAll or getAvailableColumns read it. cline ends the current form line after the
		 * component it is passed with.
		 */
		JPanel createSqlPanel() {
			JPanel sqlPanel=new JPanel();
			sqlPanel.setLayout(new CFormlayout(2,2));
			CFormlineBreak cline=new CFormlineBreak();
			//控制名称
			sqlPanel.add(new JLabel("控制名称"));
			this.nameField=new CPlainTextField();
			this.nameField.setPreferredSize(new Dimension(400,27));
			sqlPanel.add(this.nameField,cline);
			sqlPanel.add(new JLabel("select语句"));
			//查询
			this.sqlArea=new JTextArea();
			JScrollPane sqlPane=new JScrollPane(this.sqlArea);
			sqlPanel.add(sqlPane,cline);
			sqlPane.setPreferredSize(new Dimension(800,150));
			//结果检查
			sqlPanel.add(new JLabel("结果检查"));
			// The chosen text is stored verbatim in def.selectresulttreate, and load selects it
			// again by the same text.
			String[] checkTypes=new String[]{"不检查结果","查询无返回报错","查询有返回报错"};
			this.resultCheckBox=new JComboBox(checkTypes);
			sqlPanel.add(this.resultCheckBox);
			sqlPanel.add(new JLabel("错误提示语"));
			this.errorMsgField=new CPlainTextField();
			this.errorMsgField.setPreferredSize(new Dimension(550,27));
			sqlPanel.add(this.errorMsgField,cline);
			//结果列按钮
			sqlPanel.add(new JButton(new AbstractAction("生成结果列") {
		          /** 执行SQL生成结果列 */
				  public void actionPerformed(ActionEvent e) {
		              executeSql();
		          }
		      }),cline);
		      Vector columns=new Vector();
		      DBColumnDisplayInfo column=new DBColumnDisplayInfo("srccolname","varchar","结果列");
		      column.setTablecolumnwidth(300);
		      // Result column names come only from executeSql, so they stay read-only. The default
		      // value and fill-back target can be edited, and the target can also be set by
		      // dragging.
		      column.setReadonly(true);
		      columns.add(column);
		      column=new DBColumnDisplayInfo("defaultvalue","varchar","无果缺省值");
		      column.setReadonly(false);
		      columns.add(column);
		      column=new DBColumnDisplayInfo("targetcolname","varchar","回填功能列");
		      column.setTablecolumnwidth(300);
		      columns.add(column);
		      IntercontrolSetupDlg.this.fillModel=new DBTableModel(columns);
		      this.resultTable=new CEditableTable(new Sumdbmodel(IntercontrolSetupDlg.this.fillModel));
		      JScrollPane rPane=new JScrollPane(this.resultTable);
		      rPane.setPreferredSize(new Dimension(700,300));
		      sqlPanel.add(rPane,cline);
		      JLabel infoLabel=new JLabel("双击右边列设置sql，拖拽右边列到左下设置回填");
			  sqlPanel.add(infoLabel,cline);
			  return sqlPanel;
		}
		
		/**
		 * Checks and rewrites every ${name} placeholder, runs the query and uses only its column
		 * metadata to rebuild fillModel. For example, with opcols holding qty, "select a from t
		 * where d=${部门ID} and q=${qty}" becomes "select a from t where d= 0  and q= to_char(null)
		 * " before it is sent.
		 */
		void executeSql() {
		    String sql=this.sqlArea.getText();
		    //检查是否有非法列名
		    int start=sql.indexOf("${",0);
		    while(start>=0) {
		        // The search for the closing brace starts after "${". An unclosed placeholder
		        // stops everything before any query runs.
		        int end=sql.indexOf("}",start+2);
		        if(end<0) {
		            CMessageDialog.errorMessage((Frame)null, "错误", "sql错误,${缺少}");
		            return;
		        }
		        String colname=sql.substring(start+2,end);
		        boolean find=false;
		        for(Columnassignwrap c:IntercontrolSetupDlg.this.opcols) {
		            // Function columns match case-insensitively. The system names below must match
		            // exactly.
		            if(c.srccolname.equalsIgnoreCase(colname)) {
		                find=true;
		                break;
		            }
		        }
		        if(!find) {//检查是不是系统列
		        	if(colname.equals("人员ID")||colname.equals("部门ID")||colname.equals("角色ID")||colname.equals("核算单元ID")||colname.equals("门店ID")) {
		        		find=true;
		        		// Scanning resumes at the same offset. The inserted text contains no "${",
		        		// so the next placeholder is found even though the string got shorter or
		        		// longer.
		        		sql=sql.substring(0,start)+" 0 "+sql.substring(end+1);
		        		start=sql.indexOf("${",start);
		        	}
		        	else {
		                CMessageDialog.errorMessage((Frame)null, "错误", "sql错误,没有列:${"+colname+"}，检查列名，去掉空格");    			        	            
		                return;
		        	}
		        }
		        else {
		          // A function-column placeholder becomes a typed null, so the statement can be
		          // parsed without real row values.
		          sql=sql.substring(0,start)+" to_char(null) "+sql.substring(end+1);
		          start=sql.indexOf("${",start);
		        }
		    }
		    IntercontrolSetupDlg.this.log.debug(sql);
		    RemotesqlHelper helper=new RemotesqlHelper();
		    DBTableModel model=null;
		    try {
			   // Called with the arguments 0 and 1, and only the returned column list is read. On
			   // any exception the message is shown and fillModel keeps its earlier rows.
			   model=helper.doSelect(sql,0, 1);
		    }
		    catch(Exception e) {
			  IntercontrolSetupDlg.this.errorMessage("错误",e.getMessage());
			  return;
		    }
		    //填入结果列
		    IntercontrolSetupDlg.this.fillModel.clearAll();
		    java.util.Vector displaycolumninfos=model.getDisplaycolumninfos();
		    for(DBColumnDisplayInfo d:(java.util.Collection<com.callebex.np.gui.control.DBColumnDisplayInfo>)displaycolumninfos) {
		    	int row2=IntercontrolSetupDlg.this.fillModel.getRowCount();
				IntercontrolSetupDlg.this.fillModel.appendRow();
				IntercontrolSetupDlg.this.fillModel.setItemValue(row2, "srccolname",d.getColname());	
		    
		    }
		    this.fillTargetColumns();
		    this.resultTable.tableChanged(new TableModelEvent(IntercontrolSetupDlg.this.fillModel));
		}
		
		/**
		 * For each result row, copies targetcolname from every def.fillcolumns entry whose
		 * srccolname is exactly equal, so when several match the last one wins. defaultvalue is
		 * not carried over, so it is empty after each regeneration.
		 */
		void fillTargetColumns() {
			for(int i=0;i<IntercontrolSetupDlg.this.fillModel.getRowCount();i++) {
				String resultcolname=IntercontrolSetupDlg.this.fillModel.getItemValue(i, "srccolname");
				for(Columnassignwrap f:IntercontrolSetupDlg.this.def.fillcolumns) {
					if(f.srccolname.equals(resultcolname)) {
						IntercontrolSetupDlg.this.fillModel.setItemValue(i, "targetcolname", f.targetcolname);
					}
				}
			}
		}
		
		
		/**
		 * A single handler serves all three components, and its methods tell them apart by
		 * component identity.
		 */
		void bindDragHandlers() {
			//源列表可拖到sql或结果列
			QueryTransferHandler h=new QueryTransferHandler();
			this.srcTable.setDragEnabled(true);
			this.srcTable.setTransferHandler(h);
			this.sqlArea.setDropMode(DropMode.INSERT);//设置插入光标
			this.sqlArea.setTransferHandler(h);
			this.resultTable.setDropMode(DropMode.INSERT);
			this.resultTable.setTransferHandler(h);
		}
		
		/**
		 * def.name is assigned before the emptiness check, so it holds the trimmed text even when
		 * false is returned. That false is the only failure any tab reports. fillcolumns is
		 * rebuilt in row order from fillModel. The SQL is trimmed; the error message is stored as
		 * typed.
		 */
		boolean saveToDef() {
			IntercontrolSetupDlg.this.def.name=nameField.getText().trim();
			if(def.name.length()==0) {
				IntercontrolSetupDlg.this.errorMessage("错误", "必须输入唯一的综合控制名称");
				return false;
			}
			IntercontrolSetupDlg.this.def.selectsql=sqlArea.getText().trim();
			IntercontrolSetupDlg.this.def.fillcolumns.clear();
			this.resultTable.stopEdit();
			for(int i=0;i<IntercontrolSetupDlg.this.fillModel.getRowCount();i++) {
				Columnassignwrap c=new Columnassignwrap();
				c.srccolname=IntercontrolSetupDlg.this.fillModel.getItemValue(i, "srccolname");
				c.defaultvalue=IntercontrolSetupDlg.this.fillModel.getItemValue(i, "defaultvalue");
				c.targetcolname=IntercontrolSetupDlg.this.fillModel.getItemValue(i, "targetcolname");
				IntercontrolSetupDlg.this.def.fillcolumns.add(c);
			}
			IntercontrolSetupDlg.this.def.selectresulttreate=(String) this.resultCheckBox.getSelectedItem();
			IntercontrolSetupDlg.this.def.selectresulterrormessage=this.errorMsgField.getText();
			return true;
		}
		
		/**
		 * Moves text between the three QueryTab components. Drags always copy, and acceptance is
		 * decided inside importData rather than in canImport.
		 */
		class QueryTransferHandler extends TransferHandler{
			public boolean importData(TransferSupport support) {
				try{
					Transferable t=support.getTransferable();
					String insertText=(String) t.getTransferData(DataFlavor.stringFlavor);
					if(support.getComponent()==QueryTab.this.sqlArea) {
						sqlArea.replaceSelection(insertText);
						return true;
					}
					else if(support.getComponent()==QueryTab.this.resultTable) {
						// Columns with the "总单." prefix are refused as fill-back targets, whether
						// they arrive bare or inside a placeholder.
						if(insertText.startsWith("总单.")||insertText.startsWith("${总单.")) {
							IntercontrolSetupDlg.this.errorMessage("错误","细单为条件查询结果只能回填细单，不能回填总单");
							return false;
						}
						else {
						//找到要回填的行
						QueryTab.this.resultTable.stopEdit();
						// The target row is the one under the drop point, not the selected row. A
						// drop below the last row changes nothing but still reports success.
						int selrow=QueryTab.this.resultTable.rowAtPoint(support.getDropLocation().getDropPoint());
						if(selrow>=0&&selrow<IntercontrolSetupDlg.this.fillModel.getRowCount()) {
							// Strips the first two characters and the last one, so "${qty}"
							// becomes "qty".
							if(insertText.startsWith("${"))
						  		insertText=insertText.substring(2,insertText.length()-1);
							IntercontrolSetupDlg.this.fillModel.setItemValue(selrow, "targetcolname", insertText);
						}
						QueryTab.this.resultTable.tableChanged(new TableModelEvent(IntercontrolSetupDlg.this.fillModel));
						return true;
						}
					}
					else {
						//超出范围
						return true;
					}
					
				}
				catch(Exception e){
					e.printStackTrace();
					return false;
				}
			}
			
			/**
			 * Accepting every import here leaves all filtering to importData.
			 */
			public boolean canImport(TransferSupport support) {
				return true;
			}
			
			public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
				return true;		
			}
			
			/**
			 * Only COPY is offered, so no source component is changed after a drag.
			 */
			public int getSourceActions(JComponent c) {
				return TransferHandler.COPY;
			}
			
			/**
			 * Dragging from the SQL area also puts its selected text on the system clipboard.
			 * Dragging from the source list yields a "${name}" token. Other components use the
			 * default transferable.
			 */
			protected Transferable createTransferable(JComponent c) {
				if(c==QueryTab.this.sqlArea) {
					//系统剪切板
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(QueryTab.this.sqlArea.getSelectedText()), null);
					return super.createTransferable(c);
				}
				else {
					QueryTab.this.resultTable.stopEdit();
					if(c==QueryTab.this.srcTable) {
						int row=QueryTab.this.srcTable.getRow();
						// Returning null when no row is selected means no drag starts.
						if (row<0) return null;
						String colname=QueryTab.this.srcModel.getItemValue(row,"srccolname");
						String insert="${"+colname+"}";
						return new StringSelection(insert);
					}
					return super.createTransferable(c);
				}
			}
	
			
			protected void exportDone(JComponent source, Transferable data, int action) {
			    super.exportDone(source, data, action);
			}
		}
	}
	
	/**
	 * Edits the check rules. Each table row pairs a boolean expression with a message and an
	 * action. Two text fields hold comma-separated unique and exclusive column lists, each with
	 * its own message.
	 */
	class CheckTab extends JPanel{
		private DBTableModel model;
	    private CEditableTable table;
	    private CPlainTextField uniqueColsField;//唯一列
	    private CPlainTextField uniqueErrField;
	    private CPlainTextField excludeColsField;//互斥列
	    private CPlainTextField excludeErrField;
		CheckTab() {
			this.setLayout(new CFormlayout(2,2));
			CFormlineBreak cline=new CFormlineBreak();
			//按钮
			JComponent comp=this.createButtonBar();
			this.add(comp,cline);
			//列名字
			Vector columns=new Vector();
			DBColumnDisplayInfo column=new DBColumnDisplayInfo("boolexpr","varchar","应成立的表达式");	
			column.setTablecolumnwidth(450);
			// A double-click in the cell editor opens the expression dialog for the selected row
			// instead of editing the text in place.
			column.getEditComponent().addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e) {
					if(e.getClickCount()>1) {
						CheckTab.this.editSelected();
					}
				}
			});
			columns.add(column);
			//值
			column=new DBColumnDisplayInfo("value","varchar","提示语");
			column.setTablecolumnwidth(450);
			columns.add(column);
			column=new DBColumnDisplayInfo("action","varchar","动作");
			// The action is picked from two fixed values, and rows added with the button start
			// with "拦截".
			column.setEditcomptype("combobox");
			column.addComboxBoxItem("警告", "警告");
			column.addComboxBoxItem("拦截","拦截");
			columns.add(column);
			this.model=new DBTableModel(columns);
			this.table=new CEditableTable(new Sumdbmodel(model));
			this.table.setReadonly(false);
			JScrollPane sPane=new JScrollPane(this.table);
			sPane.setPreferredSize(new Dimension(1024,200));
			this.add(sPane,cline);
			//唯一列值
			JButton uniqueColBtn=new JButton(new AbstractAction("唯一列") {
				public void actionPerformed(ActionEvent e) {
					// The dialog offers function columns and query result columns. The field
					// changes only when the dialog closes with OK.
					Vector cols=IntercontrolSetupDlg.this.getAvailableColumns();
					String boolexpr=CheckTab.this.uniqueColsField.getText().trim();
					ExpreditDlg dlg=new ExpreditDlg(IntercontrolSetupDlg.this,
							"唯一列，多个用逗号隔开",boolexpr,cols);
					dlg.pack();
					dlg.setVisible(true);
					if(!dlg.isOk()) return;
					CheckTab.this.uniqueColsField.setText(dlg.getBoolexpr());
					return;
				}
			});
			this.add(uniqueColBtn);
			this.uniqueColsField=new CPlainTextField();
			this.add(this.uniqueColsField);
			this.uniqueColsField.setPreferredSize(new Dimension(200,27));
			this.add(new JLabel("提示语"));
			this.uniqueErrField=new CPlainTextField();
			this.add(this.uniqueErrField,cline);
			this.uniqueErrField.setPreferredSize(new Dimension(400,27));
			//互斥列
			JButton excludeColBtn=new JButton(new AbstractAction("互斥列") {
				public void actionPerformed(ActionEvent e) {
					Vector cols=IntercontrolSetupDlg.this.getAvailableColumns();
					String boolexpr=CheckTab.this.excludeColsField.getText().trim();
					ExpreditDlg dlg=new ExpreditDlg(IntercontrolSetupDlg.this,
							"互斥列，多个用逗号隔开",boolexpr,cols);
					dlg.pack();
					dlg.setVisible(true);
					if(!dlg.isOk()) return;
					CheckTab.this.excludeColsField.setText(dlg.getBoolexpr());
					return;
				}
			});
			this.add(excludeColBtn);
			this.excludeColsField=new CPlainTextField();
			this.add(this.excludeColsField);
			this.excludeColsField.setPreferredSize(new Dimension(200,27));;
			this.add(new JLabel("提示语"));
			this.excludeErrField=new CPlainTextField();
			this.add(this.excludeErrField,cline);
			this.excludeErrField.setPreferredSize(new Dimension(400,27));
		}
		
		/**
		 * "Add" appends a row, selects it and opens the expression editor straight away.
		 * Cancelling that editor keeps the new row with an empty expression. Deleting removes the
		 * selected row only after a yes/no confirmation.
		 */
		JComponent createButtonBar() {
			JPanel bPanel=new JPanel();
			bPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
			JButton addButton=new JButton(new AbstractAction("增加表达式") {
				public void actionPerformed(ActionEvent e) {
					int row=CheckTab.this.model.getRowCount();
					CheckTab.this.model.appendRow();
					CheckTab.this.model.setItemValue(row, "action", "拦截");
					CheckTab.this.table.tableChanged(new TableModelEvent(CheckTab.this.model));
					CheckTab.this.table.setRow(row);
					CheckTab.this.editSelected();
				}
			});
			bPanel.add(addButton);
			JButton modiButton=new JButton(new AbstractAction("修改表达式") {
				public void actionPerformed(ActionEvent e) {
					CheckTab.this.editSelected();
				}
			});
			bPanel.add(modiButton);
			JButton delButton=new JButton(new AbstractAction("删除表达式") {
				public void actionPerformed(ActionEvent e) {
					CheckTab.this.table.stopEdit();
					int row=CheckTab.this.table.getRow();
					if(row<0) return;
					if(!YesnoDialog.yesno("删除", "删?")) return;
					CheckTab.this.model.removeRow(row);
					CheckTab.this.table.tableChanged(new TableModelEvent(CheckTab.this.model));
				}
			});
			bPanel.add(delButton);
			return bPanel;
		}
		
		/**
		 * Seeds the dialog with the row's current expression and writes it back only on OK.
		 * Without a valid selected row it does nothing.
		 */
		void editSelected() {
			Vector itemNames=IntercontrolSetupDlg.this.getAvailableColumns();
			this.table.stopEdit();
			int row=CheckTab.this.table.getRow();
			if(row>=0&&row<CheckTab.this.model.getRowCount()) {
				String boolexpr=CheckTab.this.model.getItemValue(row, "boolexpr");
				ExpreditDlg dlg=new ExpreditDlg(IntercontrolSetupDlg.this,
						"编辑检查布尔表达式",boolexpr,itemNames);
				dlg.pack();
				dlg.setVisible(true);
				if(!dlg.isOk()) return;
				CheckTab.this.model.setItemValue(row, "boolexpr",dlg.getBoolexpr());
				CheckTab.this.table.tableChanged(new TableModelEvent(CheckTab.this.model));
			}
		}
		

		
		/**
		 * Rebuilds the rows from def.checkexprs in list order, then fills the four text fields.
		 */
		void load() {
			this.model.clearAll();
			for(ExprValueInfo e:IntercontrolSetupDlg.this.def.checkexprs) {
				int row=CheckTab.this.model.getRowCount();
				CheckTab.this.model.appendRow();
				CheckTab.this.model.setItemValue(row, "boolexpr",e.boolexpr);
				CheckTab.this.model.setItemValue(row, "value", e.value);
				CheckTab.this.model.setItemValue(row, "action",e.action);
			}
			this.table.tableChanged(new TableModelEvent(CheckTab.this.model));
			this.uniqueColsField.setText(IntercontrolSetupDlg.this.def.uniquecols);
			this.uniqueErrField.setText(IntercontrolSetupDlg.this.def.uniqueerrormessage);
			this.excludeColsField.setText(IntercontrolSetupDlg.this.def.excludecols);
			this.excludeErrField.setText(IntercontrolSetupDlg.this.def.excludeerrormessage);
		}
		
		/**
		 * Always returns true. def.checkexprs is cleared and rebuilt from the table rows in order,
		 * and the four fields are saved untrimmed.
		 */
		boolean save() {
			this.table.stopEdit();
			//表达式列表
			IntercontrolSetupDlg.this.def.checkexprs.clear();
			for(int row=0;row<this.model.getRowCount();row++) {
				ExprValueInfo e=new ExprValueInfo();
				e.boolexpr=this.model.getItemValue(row, "boolexpr");
				e.value=this.model.getItemValue(row, "value");
				e.action=this.model.getItemValue(row, "action");
				IntercontrolSetupDlg.this.def.checkexprs.add(e);
			}
			//唯一列
			IntercontrolSetupDlg.this.def.uniquecols=this.uniqueColsField.getText();
			IntercontrolSetupDlg.this.def.uniqueerrormessage=this.uniqueErrField.getText();
			//互斥列
			IntercontrolSetupDlg.this.def.excludecols=this.excludeColsField.getText();
			IntercontrolSetupDlg.this.def.excludeerrormessage=this.excludeErrField.getText();
			return true;
		}
	}
	
	/**
	 * Each row pairs a condition expression with a comma-separated list of columns. Both cells are
	 * edited through ExpreditDlg, opened by a double-click or a button.
	 */
	class ColumnControlTab extends JPanel{
		private DBTableModel model;
	    private CEditableTable table;
		ColumnControlTab() {
			this.setLayout(new CFormlayout(2,2));
			CFormlineBreak cline=new CFormlineBreak();
			//按钮
			JComponent comp=this.createButtonBar();
			this.add(comp,cline);
			//列名字
			Vector columns=new Vector();
			DBColumnDisplayInfo column=new DBColumnDisplayInfo("boolexpr","varchar","条件成立布尔表达式");	
			column.setTablecolumnwidth(450);
			column.getEditComponent().addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e) {
					if(e.getClickCount()>1) {
						ColumnControlTab.this.editBoolExpr();
					}
				}
			});
			columns.add(column);
			//值
			column=new DBColumnDisplayInfo("value","varchar","可编辑列多列逗号隔");
			column.setTablecolumnwidth(450);
			column.getEditComponent().addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e) {
					if(e.getClickCount()>1) {
						ColumnControlTab.this.editValueExpr();
					}
				}
			});
			columns.add(column);
			this.model=new DBTableModel(columns);
			this.table=new CEditableTable(new Sumdbmodel(model));
			this.table.setReadonly(false);
			JScrollPane sPane=new JScrollPane(this.table);
			sPane.setPreferredSize(new Dimension(1024,400));
			this.add(sPane,cline);
		}
		
		JComponent createButtonBar() {
			JPanel bPanel=new JPanel();
			bPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
			// New rows start empty, and the condition editor opens at once for them.
			JButton addButton=new JButton(new AbstractAction("增加列控制") {
				public void actionPerformed(ActionEvent e) {
					int row=ColumnControlTab.this.model.getRowCount();
					ColumnControlTab.this.model.appendRow();
					ColumnControlTab.this.table.tableChanged(new TableModelEvent(ColumnControlTab.this.model));
					ColumnControlTab.this.table.setRow(row);
					ColumnControlTab.this.editBoolExpr();
				}
			});
			bPanel.add(addButton);
			JButton modiButton=new JButton(new AbstractAction("修改表达式") {
				public void actionPerformed(ActionEvent e) {
					ColumnControlTab.this.editBoolExpr();
				}
			});
			bPanel.add(modiButton);
			JButton editColumnButton=new JButton(new AbstractAction("可编辑列清单") {
				public void actionPerformed(ActionEvent e) {
					ColumnControlTab.this.editValueExpr();
				}
			});
			bPanel.add(editColumnButton);
			JButton delButton=new JButton(new AbstractAction("删除列控制") {
				public void actionPerformed(ActionEvent e) {
					ColumnControlTab.this.table.stopEdit();
					int row=ColumnControlTab.this.table.getRow();
					if(row<0) return;
					if(!YesnoDialog.yesno("删除", "删?")) return;
					ColumnControlTab.this.model.removeRow(row);
					ColumnControlTab.this.table.tableChanged(new TableModelEvent(ColumnControlTab.this.model));
				}
			});	
			bPanel.add(delButton);
			return bPanel;
		}

		void editBoolExpr() {
			Vector itemNames=IntercontrolSetupDlg.this.getAvailableColumns();
			this.table.stopEdit();
			int row=ColumnControlTab.this.table.getRow();
			if(row>=0&&row<ColumnControlTab.this.model.getRowCount()) {
				String boolexpr=ColumnControlTab.this.model.getItemValue(row, "boolexpr");
				ExpreditDlg dlg=new ExpreditDlg(IntercontrolSetupDlg.this,
						"编辑可编辑列布尔表达式",boolexpr,itemNames);
				dlg.pack();
				dlg.setVisible(true);
				if(!dlg.isOk()) return;
				ColumnControlTab.this.model.setItemValue(row, "boolexpr",dlg.getBoolexpr());
				ColumnControlTab.this.table.tableChanged(new TableModelEvent(ColumnControlTab.this.model));
			}
		}
		
		/**
		 * Reuses the expression dialog for the column list and stores its result in the value cell
		 * instead of boolexpr.
		 */
		void editValueExpr() {
			Vector itemNames=IntercontrolSetupDlg.this.getAvailableColumns();
			this.table.stopEdit();
			int row=ColumnControlTab.this.table.getRow();
			if(row>=0&&row<ColumnControlTab.this.model.getRowCount()) {
				String boolexpr=ColumnControlTab.this.model.getItemValue(row, "value");
				ExpreditDlg dlg=new ExpreditDlg(IntercontrolSetupDlg.this,
						"功能可编辑列多个用逗号隔开",boolexpr,itemNames);
				dlg.pack();
				dlg.setVisible(true);
				if(!dlg.isOk()) return;
				ColumnControlTab.this.model.setItemValue(row, "value",dlg.getBoolexpr());
				ColumnControlTab.this.table.tableChanged(new TableModelEvent(ColumnControlTab.this.model));
			}
		}
		
		/**
		 * Copies def.editablecols into the table, keeping their order.
		 */
		void load() {
			this.model.clearAll();
			for(ExprValueInfo e:IntercontrolSetupDlg.this.def.editablecols) {
				int row=ColumnControlTab.this.model.getRowCount();
				ColumnControlTab.this.model.appendRow();
				ColumnControlTab.this.model.setItemValue(row, "boolexpr",e.boolexpr);
				ColumnControlTab.this.model.setItemValue(row, "value", e.value);
			}
			this.table.tableChanged(new TableModelEvent(ColumnControlTab.this.model));
		}
		
		/**
		 * Always returns true, and rebuilds def.editablecols from the rows in order.
		 */
		boolean save() {
			this.table.stopEdit();
			IntercontrolSetupDlg.this.def.editablecols.clear();
			for(int row=0;row<this.model.getRowCount();row++) {
				ExprValueInfo e=new ExprValueInfo();
				e.boolexpr=this.model.getItemValue(row, "boolexpr");
				e.value=this.model.getItemValue(row, "value");
				IntercontrolSetupDlg.this.def.editablecols.add(e);
			}
			return true;
		}
	}
	
	
	/**
	 * Holds one rule per command: its command text, a condition that must hold for the command,
	 * and a message. Only the condition has a dialog; the command and message are typed in the
	 * table.
	 */
	class CommandTab extends JPanel{
		private DBTableModel model;
	    private CEditableTable table;
		CommandTab() {
			this.setLayout(new CFormlayout(2,2));
			CFormlineBreak cline=new CFormlineBreak();
			//按钮
			JComponent comp=this.createButtonBar();
			this.add(comp,cline);
			//列名字
			Vector columns=new Vector();
			DBColumnDisplayInfo column=new DBColumnDisplayInfo("actioncommand","varchar","命令");	
			columns.add(column);
			column=new DBColumnDisplayInfo("boolexpr","varchar","可以点击命令布尔表达式");	
			column.setTablecolumnwidth(450);
			column.getEditComponent().addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e) {
					if(e.getClickCount()>1) {
						CommandTab.this.editCommandExpr();
					}
				}
			});
			columns.add(column);
			//值
			column=new DBColumnDisplayInfo("value","varchar","不能点击错误提示语");
			column.setTablecolumnwidth(450);
			columns.add(column);
			this.model=new DBTableModel(columns);
			this.table=new CEditableTable(new Sumdbmodel(model));
			this.table.setReadonly(false);
			JScrollPane sPane=new JScrollPane(this.table);
			sPane.setPreferredSize(new Dimension(1024,400));
			this.add(sPane,cline);
		}
		
		JComponent createButtonBar() {
			JPanel bPanel=new JPanel();
			bPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
			JButton addButton=new JButton(new AbstractAction("增加按钮控制") {
				public void actionPerformed(ActionEvent e) {
					int row=CommandTab.this.model.getRowCount();
					CommandTab.this.model.appendRow();
					CommandTab.this.table.tableChanged(new TableModelEvent(CommandTab.this.model));
					CommandTab.this.table.setRow(row);
					CommandTab.this.editCommandExpr();
				}
			});
			bPanel.add(addButton);
			JButton modiButton=new JButton(new AbstractAction("修改表达式") {
				public void actionPerformed(ActionEvent e) {
					CommandTab.this.editCommandExpr();
				}
			});
			bPanel.add(modiButton);
			
			JButton delButton=new JButton(new AbstractAction("删除") {
				public void actionPerformed(ActionEvent e) {
					CommandTab.this.table.stopEdit();
					int row=CommandTab.this.table.getRow();
					if(row<0) return;
					if(!YesnoDialog.yesno("删除", "删?")) return;
					CommandTab.this.model.removeRow(row);
					CommandTab.this.table.tableChanged(new TableModelEvent(CommandTab.this.model));
				}
			});	
			bPanel.add(delButton);
			return bPanel;
		}
		
		/**
		 * Edits only the condition of the selected row and leaves the command and message cells as
		 * they are.
		 */
		void editCommandExpr() {
			Vector itemNames=IntercontrolSetupDlg.this.getAvailableColumns();
			this.table.stopEdit();
			int row=CommandTab.this.table.getRow();
			if(row>=0&&row<CommandTab.this.model.getRowCount()) {
				String boolexpr=CommandTab.this.model.getItemValue(row, "boolexpr");
				ExpreditDlg dlg=new ExpreditDlg(IntercontrolSetupDlg.this,
						"编辑命令控制布尔表达式",boolexpr,itemNames);
				dlg.pack();
				dlg.setVisible(true);
				if(!dlg.isOk()) return;
				CommandTab.this.model.setItemValue(row, "boolexpr",dlg.getBoolexpr());
				CommandTab.this.table.tableChanged(new TableModelEvent(CommandTab.this.model));
			}
		}
		
		/**
		 * Loads def.actioncommands even when the tab is not shown in the dialog.
		 */
		void load() {
			this.model.clearAll();
			for(ExprValueInfo e:IntercontrolSetupDlg.this.def.actioncommands) {
				int row=CommandTab.this.model.getRowCount();
				CommandTab.this.model.appendRow();
				CommandTab.this.model.setItemValue(row, "actioncommand",e.actioncommand);
				CommandTab.this.model.setItemValue(row, "boolexpr",e.boolexpr);
				CommandTab.this.model.setItemValue(row, "value", e.value);
			}
			this.table.tableChanged(new TableModelEvent(CommandTab.this.model));
		}
		
		/**
		 * Runs in every mode, so in a mode without this tab def.actioncommands is written back
		 * with exactly what load put into it. Always returns true.
		 */
		boolean save() {
			this.table.stopEdit();
			IntercontrolSetupDlg.this.def.actioncommands.clear();
			for(int row=0;row<this.model.getRowCount();row++) {
				ExprValueInfo e=new ExprValueInfo();
				e.boolexpr=this.model.getItemValue(row, "boolexpr");
				e.value=this.model.getItemValue(row, "value");
				e.actioncommand=this.model.getItemValue(row, "actioncommand");
				IntercontrolSetupDlg.this.def.actioncommands.add(e);
			}
			return true;
		}
	}	
	
	/**
	 * Each row names a trigger column, a target column and a calculation expression. The table is
	 * read-only, so every change goes through CalccoleditDlg, opened by a double-click on the
	 * table or a cell editor, or by the buttons.
	 */
	class CalcTab extends JPanel{
		private DBTableModel model;
	    private CEditableTable table;
		CalcTab() {
			this.setLayout(new CFormlayout(2,2));
			CFormlineBreak cline=new CFormlineBreak();
			//按钮
			JComponent comp=this.createButtonBar();
			this.add(comp,cline);
			//列名字
			Vector columns=new Vector();
			DBColumnDisplayInfo column=new DBColumnDisplayInfo("triggercolname","varchar","触发列");	
			column.setTablecolumnwidth(200);
			column.getEditComponent().addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e) {
					if(e.getClickCount()>1) {
						CalcTab.this.editCalc();
					}
				}
			});
			columns.add(column);
			column=new DBColumnDisplayInfo("colname","varchar","赋值列");	
			column.setTablecolumnwidth(200);
			column.getEditComponent().addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e) {
					if(e.getClickCount()>1) {
						CalcTab.this.editCalc();
					}
				}
			});
			columns.add(column);
			//值
			column=new DBColumnDisplayInfo("calcexpr","varchar","计算表达式");
			column.setTablecolumnwidth(450);
			column.getEditComponent().addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e) {
					if(e.getClickCount()>1) {
						CalcTab.this.editCalc();
					}
				}
			});
			columns.add(column);
			this.model=new DBTableModel(columns);
			this.table=new CEditableTable(new Sumdbmodel(model));
			this.table.setReadonly(true);
			this.table.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e) {
					if(e.getClickCount()>1) {
						CalcTab.this.editCalc();
					}
				}
			});
			JScrollPane sPane=new JScrollPane(this.table);
			sPane.setPreferredSize(new Dimension(1024,400));
			this.add(sPane,cline);
		}
		
		JComponent createButtonBar() {
			JPanel bPanel=new JPanel();
			bPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
			JButton addButton=new JButton(new AbstractAction("增加计算表达式") {
				public void actionPerformed(ActionEvent e) {
					int row=CalcTab.this.model.getRowCount();
					CalcTab.this.model.appendRow();
					CalcTab.this.table.tableChanged(new TableModelEvent(CalcTab.this.model));
					CalcTab.this.table.setRow(row);
					CalcTab.this.editCalc();
				}
			});
			bPanel.add(addButton);
			JButton modiButton=new JButton(new AbstractAction("修改计算表达式") {
				public void actionPerformed(ActionEvent e) {
					CalcTab.this.editCalc();
				}
			});
			bPanel.add(modiButton);
			JButton delButton=new JButton(new AbstractAction("删除计算表达式") {
				public void actionPerformed(ActionEvent e) {
					CalcTab.this.table.stopEdit();
					int row=CalcTab.this.table.getRow();
					if(row<0) return;
					if(!YesnoDialog.yesno("删除", "删?")) return;
					CalcTab.this.model.removeRow(row);
					CalcTab.this.table.tableChanged(new TableModelEvent(CalcTab.this.model));
				}
			});	
			bPanel.add(delButton);
			return bPanel;
		}
		
		/**
		 * Passes all three cells to the dialog and, on OK, writes all three back together.
		 */
		void editCalc() {
			Vector itemNames=IntercontrolSetupDlg.this.getAvailableColumns();
			this.table.stopEdit();
			int row=CalcTab.this.table.getRow();
			if(row>=0&&row<CalcTab.this.model.getRowCount()) {
				String triggercolname=CalcTab.this.model.getItemValue(row, "triggercolname");
				String colname=CalcTab.this.model.getItemValue(row, "colname");
				String calcexpr=CalcTab.this.model.getItemValue(row, "calcexpr");
				CalccoleditDlg dlg=new CalccoleditDlg(IntercontrolSetupDlg.this,
						"计算列表达式",triggercolname,colname,calcexpr,itemNames);
				dlg.pack();
				dlg.setVisible(true);
				if(!dlg.isOk()) return;
				CalcTab.this.model.setItemValue(row, "triggercolname",dlg.getTriggercolname());
				CalcTab.this.model.setItemValue(row, "colname",dlg.getColname());
				CalcTab.this.model.setItemValue(row, "calcexpr",dlg.getcalcExpr());
				CalcTab.this.table.tableChanged(new TableModelEvent(CalcTab.this.model));
			}
		}
		

		
		/**
		 * Copies def.calccols into the table, keeping their order.
		 */
		void load() {
			this.model.clearAll();
			for(CalccolInfo e:IntercontrolSetupDlg.this.def.calccols) {
				int row=CalcTab.this.model.getRowCount();
				CalcTab.this.model.appendRow();
				CalcTab.this.model.setItemValue(row, "triggercolname",e.triggercolname);
				CalcTab.this.model.setItemValue(row, "colname",e.colname);
				CalcTab.this.model.setItemValue(row, "calcexpr",e.calcexpr);
			}
			this.table.tableChanged(new TableModelEvent(CalcTab.this.model));
		}
		
		/**
		 * Always returns true, and rebuilds def.calccols from the rows in order.
		 */
		boolean save() {
			this.table.stopEdit();
			//表达式列表
			IntercontrolSetupDlg.this. def.calccols.clear();
			for(int row=0;row<this.model.getRowCount();row++) {
				CalccolInfo e=new CalccolInfo();
				e.triggercolname=this.model.getItemValue(row, "triggercolname");
				e.colname=this.model.getItemValue(row, "colname");
				e.calcexpr=this.model.getItemValue(row, "calcexpr");
				IntercontrolSetupDlg.this.def.calccols.add(e);
			}
			return true;
		}
	}	
	
	
	
	/**
	 * Every tab is loaded, including a command tab that is not shown. The query tab comes first,
	 * so fillModel holds the saved result columns before any editor asks for available columns.
	 */
	void loadAll() {
		this.queryTab.load();
		this.checkTab.load();
		this.columnTab.load();
		this.calcTab.load();
		this.commandTab.load();
	}
	
	/**
	 * Opens the dialog on its own with an empty definition, no function columns, no owner frame
	 * and mode "m". The two DefaultNPParam flags are set before construction.
	 */
	public static void main(String[] args) {
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;
		IntercontrolDef def=new IntercontrolDef();
		Vector opcols=new Vector();
		IntercontrolSetupDlg dlg=new IntercontrolSetupDlg(null,def,opcols,"m");
		dlg.pack();
		dlg.setVisible(true);
	}
	


	/**
	 * When validation fails, the dialog stays open and the base class's onOk is not called.
	 */
	@Override
	protected void onOk() {
		if(!this.validateAll()) return;
		super.onOk();
	}
	
	/**
	 * Saves the tabs in a fixed order and stops at the first false. Only the query tab can return
	 * false, on an empty name, and it runs first, so a failure leaves the other parts of def
	 * untouched.
	 */
	private boolean validateAll() {
		if(!this.queryTab.saveToDef()) return false;
		if(!this.checkTab.save()) return false;
		if(!this.columnTab.save()) return false;
		if(!this.calcTab.save()) return false;
		if(!this.commandTab.save()) return false;		
		return true;
		
	}
	
	/**
	 * Builds the column list offered to the expression dialogs. It keeps the opcols entries that
	 * lack the "总单." prefix as the same objects, then adds a new entry per query result column.
	 * For example, a result column price is offered as "查询.price".
	 */
	private Vector<Columnassignwrap> getAvailableColumns(){
		Vector cols=new Vector();
		//功能列，总单列除外
		for(Columnassignwrap c:this.opcols) {
		    // The empty statement skips columns with the "总单." prefix; all other columns take the
		    // else branch.
		    if(c.srccolname.startsWith("总单."))
			  ;
			else 
			  cols.add(c);
		}
		//查询结果列
		for(int i=0;i<this.fillModel.getRowCount();i++) {
			String colname=this.fillModel.getItemValue(i, "srccolname");
			Columnassignwrap w=new Columnassignwrap();
			w.srccolname="查询."+colname;
			cols.add(w);
		}
		return cols;
	}
}
