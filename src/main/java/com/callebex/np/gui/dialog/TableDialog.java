/*
 * Shows the rows of a caller's DBTableModel in a selectable table and returns the selected rows as
 * a new model. The constructor builds a working model with a line-number column in front and binds
 * it to the caller's model. createContentPanel wraps that model in a Sumdbmodel for totals and an
 * Edittable whose hooks call overridable methods. When a subclass lists search columns,
 * createBannerPanel adds a text field and builds a local cache, and each edit of the field
 * re-filters the working model, optionally pruning rows with valuefilter. onOk and getResult both
 * stop editing first, so a pending cell edit is kept.
 */
package com.callebex.np.gui.dialog;

import com.callebex.ide.dialog.StandardOKCancelDialog;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.Localdbcache;
import com.callebex.npserver.databridge.setup.SearchablecolCallback;
import com.callebex.npserver.rptcenter.pivottable.model.PivotcolFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 *  标准表格选择dialog。
 *  表格为单选或者多选
 *  可加入查找条件控件（Jtextfield，键盘映射：向下键，--->table的下一行，向上键-->table的上一行），
 *  查询条件控件在createBannerPanel中创建，每次输入字符，表格做过滤。
 *  过滤使用dbcache来实现
 */
public class TableDialog extends StandardOKCancelDialog {
	/**
	 * Working model shown in the table: the caller's columns with a line-number column at index 0,
	 * bound to the caller's data.
	 */
	protected DBTableModel dbmodel; 
	protected Edittable table;
	
	
	public TableDialog(Dialog owner,String title,boolean modal,DBTableModel dbmodel){
		super(owner,title,modal);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		bindDisplayModel(dbmodel);
		localCenter(); 
	}

	public TableDialog(Frame owner,String title,boolean modal,DBTableModel dbmodel){
		super(owner,title,modal);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		bindDisplayModel(dbmodel);
		localCenter(); 
	}
	
	/**
	 * Afterwards index 0 is always the line-number column. That is why createContentPanel puts the
	 * line-number renderer on column 0 and doSearch reads index 1. A model with no columns throws
	 * on elementAt(0).
	 */
	void bindDisplayModel(DBTableModel xdbmodel){
		Vector cols=new Vector();
		
		Vector displaycolumninfos=xdbmodel.getDisplaycolumninfos();
        cols.addAll(displaycolumninfos);
        //首列不是行号时插入行号列
        if (!((DBColumnDisplayInfo)displaycolumninfos.elementAt(0)).getColtype().equals("行号")) {
        	cols.insertElementAt(new CLinenoDisplayinfo(), 0);
        }
        dbmodel=new DBTableModel(cols);
        dbmodel.bindMemds(xdbmodel);
	}
	
	protected CPlainTextField textSearch;
	protected SearchablecolCallback callback=null;
	/**
	 * When set, doSearch removes every row whose column-1 value this filter rejects, after the
	 * text search.
	 */
	protected PivotcolFilter valuefilter=null;
    
    HashMap<String, String> searchcolsUpper;
    HashMap<String, String> searchcolsIndex;
    /**
     * Key for Localdbcache; only createBannerPanel sets it, so it stays null when getSearchcols
     * returns null.
     */
    String cacheName;
	
	/**
	 * 无搜索列时返回null
	 */
	public JComponent createBannerPanel() {
		String searchcols[]=getSearchcols();
		if (searchcols==null)
			return null;
		
		// Subclasses with the same simple name in different packages get the same cache name.
		cacheName=simpleClassName();
		searchcolsUpper=new HashMap<String, String>();
		searchcolsIndex=new HashMap<String, String>();
		// Keys are lower-cased like the model's column names, so names differing only in case
		// collapse into one entry.
		for(String s:searchcols) {
			s=s.toLowerCase();
			searchcolsUpper.put(s,s);
			searchcolsIndex.put(s,s);
		}
		
		JPanel searchpanel=new JPanel();
		searchpanel.setLayout(new BoxLayout(searchpanel, BoxLayout.LINE_AXIS));
		searchpanel.add(new JLabel("搜索"));
		textSearch=new CPlainTextField();
		textSearch.setPreferredSize(new Dimension(200,30));
		searchpanel.add(textSearch);
		// The arrow keys then move the table's row while keyboard focus stays in the search field.
		installSearchKeys();
		textSearch.getDocument().addDocumentListener(new SearchDocumentListener());
		
		//创建cache
		try {
			// A failure here is only printed, and the search panel is still returned.
			Localdbcache.buildCache(cacheName, dbmodel, searchcolsUpper, searchcolsIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return searchpanel;
	}
	
	protected String[] getSearchcols() {
		return null;
	}
	
	public JComponent createContentPanel() {
		JPanel content=new JPanel();
		content.setLayout(new BorderLayout());

		// getSumcols must not return null, because this loop would throw. The default empty array
		// gives a Sumdbmodel with no summed columns.
		String sumcols[]=getSumcols();
		Vector sumcolvec=new Vector();
		for(String s:sumcols) {
			sumcolvec.add(s);
		}
		sumdm=new Sumdbmodel(dbmodel, sumcolvec);
        table=new Edittable(sumdm);
        // Column 0 holds the line-number column inserted by bindDisplayModel.
        table.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(sumdm));
        table.setReadonly(isTableReadonly());
		if (!isMultiselect())
			table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		else
			table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		table.addMouseListener(new MouseAdapter() {
			
			public void mouseClicked(MouseEvent e) {
				// A double click confirms the dialog like OK, including the checkvalue test.
				if (e.getClickCount()>1) {
					onOk();
				}
			}
		});
		content.add(new JScrollPane(table), BorderLayout.CENTER);
		return content;
	}
	
	protected String[] getSumcols() {
		return new String[]{};
	}
	
	protected class Edittable extends CEditableTable {

		public Edittable(TableModel dm) {
			super(dm);
		}
		
		/**
		 * The subclass hook runs first, then the totals are refreshed so they include the edited
		 * value.
		 */
		protected void onitemchanged(int row,String colname) {
			on_tableitemchanged(row, colname);
			sumdm.fireDatachanged();
		}
		
		protected String getEditablecolumns(int row){
			return getTableEditablecolumns(row);
		}
		
		protected Color getCellColor(int row,String colname) {
			return getTableCellColor(row, colname);
		}
		
	};

	protected Sumdbmodel sumdm;
	
	protected void on_tableitemchanged(int row,String colname) {
	}
	
	protected String getTableEditablecolumns(int row) {
		return "";
	}
	

	protected Color getTableCellColor(int row,String colname) {
		return null;
	}

	protected boolean isTableReadonly() {
		return false;
	}

	/**
	 * The default allows several selected intervals; return false to limit the dialog to picking
	 * one row.
	 */
	protected boolean isMultiselect(){
		return true;
	}
	
    public void onOk() {
    	// Commits any open cell editor before validation, so checkvalue sees the typed value.
    	table.stopEdit();
    	if (checkvalue()) {
    		super.onOk();
    	}
    }

    /**
     * Each selected row's record is appended in the order getSelectedRows gives. With no selection
     * the result has the copied structure and no rows.
     */
    public DBTableModel getResult(){
        table.stopEdit();
        DBTableModel result=dbmodel.copyStruct();
        int rows[]=table.getSelectedRows();
        for(int ir:rows) {
        	result.appendRecord(dbmodel.getRecordThunk(ir));
        }
        return result;
    }
    
    /**
     * Moves both the table's current row and its selection to row r, column 0.
     */
    protected void setRow(int r){
    	table.setRow(r);
    	table.changeSelection(r,0,false,false);
    }
    
    protected boolean checkvalue() {
    	return true;
    }
    
    //搜索本表的控制键盘设置，传递给textsearch
	void installSearchKeys() {
		InputMap inputMap = textSearch.getInputMap(JComponent.WHEN_FOCUSED);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,0,false),"down");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,0,false),"up");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0,false),"enter");

		ActionMap am=textSearch.getActionMap();
		am.put("down",new AbstractAction("") {
			public void actionPerformed(ActionEvent e) {
				table.nextRow();
			}
		});
		am.put("up",new AbstractAction("") {
			public void actionPerformed(ActionEvent e) {
				table.priorRow();
			}
		});
		// Enter is mapped to an action that does nothing, replacing the field's own Enter binding
		// while the field has focus.
		am.put("enter",new AbstractAction("") {
			public void actionPerformed(ActionEvent e) {
			}
		});
    }
    
    /**
     * Each document change, whether an insert, a removal or an attribute change, reruns the search
     * with the field's full current text.
     */
    class SearchDocumentListener implements DocumentListener{
    	public void insertUpdate(DocumentEvent e) {
    		doSearch(textSearch.getText());
    	}
    	public void removeUpdate(DocumentEvent e) {
    		doSearch(textSearch.getText());
    	}
    	public void changedUpdate(DocumentEvent e) {
    		doSearch(textSearch.getText());
    	}
	}
    
    protected void doSearch(String psearchtext) {
    	// Runs before the pruning below, so valuefilter only sees rows the text search kept.
    	Localdbcache.doSearch(cacheName,  dbmodel, psearchtext, searchcolsUpper, searchcolsIndex, 1000, null);
    	//下面使用PivotcolFilter进行过滤，过滤不上的标志删除，以排除在table之外
    	if (valuefilter!=null) {
    		for(int i=0;i<dbmodel.getRowCount();i++) {
        		// Index 1 is the first column after the line-number column.
        		String st=dbmodel.getItemValue(i, 1);
        		if (!valuefilter.filter(st)) {
        			dbmodel.getRecordThunk(i).setDbdeleted(1);//删除标志，原cache数据不动，方便下次全表过滤
        		}
        	}
    		dbmodel.clearDeleted();//工作表的真正删除
    	}
    	// The current row is read before the refresh so it can be restored. For example, row 5
    	// stays selected if at least 6 rows remain; otherwise the selection moves to row 0, and
    	// nothing is selected when no rows match.
    	int selectedrow=table.getRow();
    	((Sumdbmodel)table.getModel()).fireDatachanged();
    	table.tableChanged(new TableModelEvent(dbmodel));
    	if (selectedrow>=0 && dbmodel.getRowCount()-1>=selectedrow)
    		table.changeSelection(selectedrow,0,false,false);
    	else if (dbmodel.getRowCount()>0)
    		table.changeSelection(0,0,false,false);
    	
    }
    
    /**
     * Strips the package from the full class name: a.b.MyDialog gives MyDialog, and a nested class
     * keeps its $-joined outer name, such as Outer$Inner.
     */
    private String simpleClassName() {
    	String cname=getClass().getName();
    	int lastindex=cname.lastIndexOf(".");
    	if (lastindex>=0) {
    		cname=cname.substring(lastindex+1);
    	}
    	return cname;
    }
    
}
