/*
 * Modal picker for a place point, with a filter box above a read-only table. Every edit to the
 * filter box rebuilds a separate filtered copy of the source model, and the table displays only
 * that copy. Enter, Up and Down are bound window-wide, so the user can type a filter, move the
 * selection and confirm without leaving the text field. A double-click also confirms. The selected
 * row index refers to the filtered model, not the source, so callers must read values through
 * getDbmodel.
 */
package com.callebex.np.auth;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.CUpperTextField;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;

public class SelectplacepointidDlg extends CDialogOkcancel {
	private CTable table;
	public SelectplacepointidDlg( JFrame owner, String title,DBTableModel orggdbmodel) {
		super(owner, title,true);
		this.sourceModel=orggdbmodel;
		// The filtered model must exist before buildUi, because the table is built over it.
		// table.setRow below runs only after buildUi has created the table.
		filteredModel=this.sourceModel.copyStruct();
		filteredModel.bindMemds(this.sourceModel);
		buildUi();
		localCenter();
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		if(filteredModel.getRowCount()>0){
			table.setRow(0);
		}
		// Moves focus back to the table each time the dialog is activated.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				table.requestFocusInWindow();
				
				
			}
		});
	}

	void buildUi() {
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		JPanel panel=new JPanel();
		panel.setPreferredSize(new Dimension(600,30));
		panel.add(new JLabel("过滤"));
		
		filterField=new CUpperTextField();
		// applyFilter uses the table field, which is only assigned further down in this method.
		filterField.getDocument().addDocumentListener(new FilterListener());
		Dimension d=new Dimension(150,25);
		filterField.setPreferredSize(d);
		panel.add(filterField);
		contentPane.add(panel, "North");
		
		table=new CTable(filteredModel);
		table.setReadonly(true);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),"enter");
		table.getActionMap().put("enter",new AbstractAction("enter") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onOk();				
			}
		});
		
		// Window-wide bindings fire even while the filter field has focus, so Enter confirms and
		// the arrows move the selection from the text box.
		InputMap inputmap=table.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),"enter");
		
		inputmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),"up");
		table.getActionMap().put("up", new AbstractAction("up") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onkeyup();				
			}
		});
		
		inputmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),"down");
		table.getActionMap().put("down", new AbstractAction("down") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onkeydown();				
			}
		});
		
		table.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),"enter");
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),"enter");

		contentPane.add(new JScrollPane(table), "Center");
		contentPane.add(createOkcancelPane(), "South");

		table.autoSize();
		if(filteredModel.getRowCount()>0){
			table.getSelectionModel().setSelectionInterval(0, 0);
		}


		table.addMouseListener(new RowClickListener());
	}
	
	public int getSelectrow(){
		return table.getSelectedRow();
	}
	CUpperTextField filterField = null;
	
	/**
	 * 过滤模式监听器，只要内容有变化，就重新构建过滤数据集。
	 */
	class FilterListener implements DocumentListener {
		@Override
		public void changedUpdate(DocumentEvent e) {
			applyFilter();
		}
		@Override
		public void insertUpdate(DocumentEvent e) {
			applyFilter();
		}
		@Override
		public void removeUpdate(DocumentEvent e) {
			applyFilter();
		}
	}
	DBTableModel sourceModel;
	DBTableModel filteredModel;
	/**
	 * Rebuilds filteredModel from sourceModel. A row is kept when its placepointid, placepointname
	 * or placepointopcode contains the upper-cased filter text. For example, typing "ab" searches
	 * for "AB" and keeps a row whose opcode is "XAB1". An empty filter keeps every row, because
	 * indexOf("") is 0.
	 */
	void applyFilter() {
		String filter = filterField.getText();
		filter = filter.toUpperCase();
		
		filteredModel.clearAll();
		for (int i = 0; i < sourceModel.getRowCount(); i++) {
			String itemValue = sourceModel.getItemValue(i, "placepointid");
			String placepointname = sourceModel.getItemValue(i, "placepointname");
			String placepointopcode = sourceModel.getItemValue(i, "placepointopcode");
			if (itemValue.indexOf(filter) >= 0 || placepointname.indexOf(filter) >= 0|| placepointopcode.indexOf(filter) >= 0) {// 将这些数据依次拷贝到过滤数据集中
				// The new row's index equals the count taken before appendRow. Values are then
				// copied column by column, so both models must share the same column order, which
				// copyStruct provides.
				int r = filteredModel.getRowCount();
				filteredModel.appendRow();
				for (int j = 0; j < filteredModel.getColumnCount(); j++) {
					filteredModel.setItemValue(r, j, sourceModel.getItemValue(i, j));
				}
			}
		}
		// 刷新表格
	    
		table.tableChanged(new TableModelEvent(filteredModel));
		table.autoSize();
		if(filteredModel.getRowCount()>0){
			//从头开始选择
			table.addRowSelectionInterval(0, 0);
			
		}
	}
	@Override
	protected void onOk() {
		int r= table.getRow();
		if(r<0||r>filteredModel.getRowCount()-1){
			return;
		}
		ok = true;
		setVisible(false);
		
	}
	
	class RowClickListener implements MouseListener{

		@Override
		public void mouseClicked(MouseEvent e) {
			// Only double-clicks with a row under selection confirm. onOk then re-checks that the
			// row is in range.
			if(e.getClickCount()>1){
				int row = table.getRow();
				if(row>=0){
					onOk();
				}
				
			}
			
		}

		@Override
		public void mousePressed(MouseEvent e) {
			
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			
		}

		@Override
		public void mouseExited(MouseEvent e) {
			
		}
		
	}
	
	/**
	 * Returns the filtered model, the one that getSelectrow's index applies to.
	 */
	public DBTableModel getDbmodel(){
		return filteredModel;
	}
	
	protected void onkeydown() {

		int row = table.getRow();
		// Stops at the last row. For example, with 3 rows, row 2 stays put and row 1 moves to 2.
		// The view then scrolls so that the row's column 1 is visible.
		if(row<0||row>=filteredModel.getRowCount()-1){
			return;
		}
		row++;
		table.addRowSelectionInterval(row,row);
		table.scrollToCell(row, 1);
	}
	protected void onkeyup() {
		int row = table.getRow();
		// Stops at the first row, or when nothing is selected.
		if(row<=0){
			return;
		}
		
		row--;
		table.addRowSelectionInterval(row,row);
		table.scrollToCell(row,1);
		
	}
	public static void main(String[] args){
		DefaultNPParam.debug            =1;
		DefaultNPParam.develop          =1;
		
		
		DefaultNPParam.debugdbsid       = "orcl";	
		DefaultNPParam.debugdbip        = "203.0.113.10";
		DefaultNPParam.debugdbusrname   = "npuser";
		DefaultNPParam.debugdbpasswd    = "<password>";
		DefaultNPParam.prodcontext      = "npserver";
		Userruninfo userruninfo=new Userruninfo();
		userruninfo.setUserid("1");
		userruninfo.getPlacepointid();
	}	
}
