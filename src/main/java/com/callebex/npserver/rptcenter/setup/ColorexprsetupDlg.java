/*
 * Dialog for editing a pivot table's color expressions: each row binds a data column name, an
 * expression text and a color int stored as a decimal string. loadData copies
 * pivotModel.colorexprs into the top table and fills the colname combobox from
 * pivotModel.datacols. The lower pane holds a text area that edits the selected row's expression,
 * plus a column list whose clicks insert ${name} references into it. Selection changes push the
 * row's expression into the text area and text edits push it back into the row, with updatingText
 * guarding against echo. onOk replaces pivotModel.colorexprs with the table rows and notifies the
 * pivot model.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.npserver.rptcenter.pivottable.PivotcolumnWrap;
import com.callebex.npserver.rptcenter.pivottable.model.ColorExpr;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;

public class ColorexprsetupDlg extends CDialogOkcancel
{
	/**
	 * Pivot model whose colorexprs list is read on open and rewritten on OK, and whose datacols
	 * feed both column lists.
	 */
	Pivottablemodel pivotModel;
	private DBTableModel exprTableModel;
	private CEditableTable exprTable;
	private JTextArea exprTextArea;
	
	public ColorexprsetupDlg(Pivottablemodel pivotModel)
	{
		super((Frame)null,"设置颜色表达式",true);
		this.pivotModel=pivotModel;
		
		// buildLayout must run first: it creates exprTableModel, exprTable and exprTextArea, which
		// loadData dereferences.
		buildLayout();
		loadData();
		
		localCenter();
	}
	
	/**
	 * Rebuilds the table from scratch after clearAll, so reloading does not duplicate rows; each
	 * color int is stored as its decimal string.
	 */
	void loadData()
	{
		// 装载现有定义过的颜色表达式
		exprTableModel.clearAll();
		for(ColorExpr expr:pivotModel.colorexprs)
		{
			int row=exprTableModel.getRowCount();
			exprTableModel.appendRow();
			exprTableModel.setItemValueDbvalue(row,"colname",expr.colname);
			exprTableModel.setItemValueDbvalue(row,"expr",expr.expr);
			exprTableModel.setItemValueDbvalue(row,"color",expr.color+"");
			exprTableModel.setdbStatus(row,0);
		}
		// Refreshes the view after the bulk appends, then selects the first row so the text area
		// shows its expression.
		exprTable.tableChanged(new TableModelEvent(exprTableModel));
		if(exprTableModel.getRowCount()>0)
			exprTable.changeSelection(0, 0, false, false);

		// 装载列名下拉框
		DBTableModel cbdbmodel=exprTableModel.getColumninfo("colname").getCbdbmodel();
		// One combobox row per pivot data column, with the column name in field 0 and its title in
		// field 1.
		cbdbmodel.clearAll();
		for(PivotcolumnWrap colWarp:pivotModel.datacols)
		{
			int row=cbdbmodel.getRowCount();
			cbdbmodel.appendRow();
			cbdbmodel.setItemValue(row,0,colWarp.columnname);
			cbdbmodel.setItemValue(row,1,colWarp.title);
		}
		
	}

	void buildLayout()
	{
		Container pane = getContentPane();
		pane.setLayout(new BorderLayout());
		
		pane.add(createToolBar(),BorderLayout.NORTH);
		pane.add(createMainPane(),BorderLayout.CENTER);
		
		JComponent okcancelPane=createOkcancelPane();
		pane.add(okcancelPane,BorderLayout.SOUTH);
	}
	
	
	JComponent createMainPane()
	{
		// Table on top, expression editor below; for a vertical split, left/right components mean
		// top/bottom.
		JSplitPane panel=new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		
		panel.setLeftComponent(createTablePane());
		panel.setRightComponent(createEditorPane());
		
		return panel;
	}

	
	JComponent createToolBar()
	{
		JPanel panel=new JPanel();
		FlowLayout layout=new FlowLayout(FlowLayout.LEADING);
		panel.setLayout(layout);
		
		panel.add(new JButton(new AbstractAction("增加颜色定义")
						{
							public void actionPerformed(ActionEvent arg0)
							{
								addRow();
							}
						}
					)
				 );

		panel.add(new JButton(new AbstractAction("选颜色")
						{
							public void actionPerformed(ActionEvent arg0)
							{
								chooseColor();
							}
						}
					)
				 );

		// Gap that separates the delete button from the add and color buttons.
		panel.add(Box.createHorizontalStrut(30));
		
		panel.add(new JButton(new AbstractAction("删除")
						{
							public void actionPerformed(ActionEvent arg0)
							{
								deleteRow();
							}
						}
					)
				 );

		return panel;
	}
	
	
	JComponent createTablePane()
	{
		exprTableModel=createTableModel();
		// Sumdbmodel wraps the data model for display only; reads and writes elsewhere in the
		// dialog go to exprTableModel directly.
		Sumdbmodel sumdbmodel=new Sumdbmodel(exprTableModel);
		exprTable=new CEditableTable(sumdbmodel);
		// View column 0 is the line-number column that createTableModel adds first.
		exprTable.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(sumdbmodel));
		
		exprTable.addMouseListener(new ColorColumnClickListener());
		
		// 改变颜色表达式
		exprTable.getSelectionModel().addListSelectionListener(new ExprSelectionListener());
		
		JScrollPane scrollPane=new JScrollPane(exprTable);
		scrollPane.setPreferredSize(new Dimension(640, 280));
		
		// Column 3 is color, following line number, colname and expr.
		exprTable.getColumnModel().getColumn(3).setCellRenderer(new ColorCellRenderer());
		return scrollPane;
	}

	
	class ExprSelectionListener implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e1)
		{
			int row=exprTable.getRow();
			String expr=exprTableModel.getItemValue(row,"Expr");
			// Raised while loading so ExprDocumentListener does not write the loaded text back
			// into the table.
			updatingText = true;
			exprTextArea.setText(expr);
			updatingText = false;
		}
	}	
		
	

	/**
	 * The column order here fixes the view indexes used in createTablePane. expr and color are
	 * read-only in the grid: expr is edited through the text area and color through the chooser.
	 */
	static DBTableModel createTableModel()
	{
		Vector v=new Vector();
		v.add(new CLinenoDisplayinfo());
		DBColumnDisplayInfo dispinfo;
		
		dispinfo=new DBColumnDisplayInfo("colname","varchar","数据列名");
		dispinfo.setTablecolumnwidth(150);
		dispinfo.setEditcomptype("combobox");
		v.add(dispinfo);

		dispinfo=new DBColumnDisplayInfo("expr","varchar","颜色表达式");
		dispinfo.setTablecolumnwidth(300);
		dispinfo.setReadonly(true);
		v.add(dispinfo);
		
		dispinfo=new DBColumnDisplayInfo("color","number","颜色");
		dispinfo.setReadonly(true);
		v.add(dispinfo);
				
		DBTableModel model=new DBTableModel(v);
		return model;
	}

	
	void addRow()
	{
		// The old row count is the index of the appended row; selecting it makes the editor pane
		// target the new row.
		int row=exprTableModel.getRowCount();
		exprTableModel.appendRow();
		exprTable.tableChanged(new TableModelEvent(exprTableModel));
		exprTable.changeSelection(row, 0, false, false);
	}
	
	
	void deleteRow()
	{
		int row=exprTable.getRow();
		if(row<0) return;	// 当前没有选中的行
		if(!YesnoDialog.yesno("警告","确认删除选中的行?"))
			return;
		
		// 将数据表中对应行删除
		exprTableModel.removeRow(row);
		// 通知表格控件重新加载显示
		exprTable.tableChanged(new TableModelEvent(exprTableModel));
	
		if(exprTableModel.getRowCount()>0)
		{
			// 重新设置选中行
			int newRow = row <= exprTableModel.getRowCount()-1 ? row: exprTableModel.getRowCount()-1;
			exprTable.changeSelection(newRow, 0, false, false);
		}
	}

	
	
	
	protected void onOk()
	{
		// Commits any in-progress cell edit, such as a combobox choice, before the rows are read.
		exprTable.stopEdit();

		// Definitions are fully replaced, so rows deleted in the dialog disappear from the model.
		pivotModel.colorexprs.clear();
		
		// 将表格中数据放到颜色表达式定义中
		for(int i=0;i<exprTableModel.getRowCount();i++)
		{
			String colname=exprTableModel.getItemValue(i,"colname");
			String expr=exprTableModel.getItemValue(i,"expr");
			String colorStr=exprTableModel.getItemValue(i, "color");
			// A missing or non-numeric color becomes 0, which is black.
			int color=0;
			try
			{
				color=Integer.parseInt(colorStr);
			}
			catch(Exception e)
			{
			}
				
					
			ColorExpr colorexpr=new ColorExpr();
			colorexpr.colname=colname;
			colorexpr.expr=expr;
			colorexpr.color=color;
			pivotModel.colorexprs.add(colorexpr);
		}
	
		// The pivot model is notified only after the list has been fully rebuilt.
		pivotModel.onColorexprchanged();
		
		super.onOk();
	}
	
	
	class ColorColumnClickListener extends MouseAdapter
	{
		public void mouseClicked(MouseEvent event)
		{
			// Any click count of one or more passes; only clicks on the color column open the
			// chooser.
			if(event.getClickCount()<1) return;
			int row=exprTable.rowAtPoint(event.getPoint());
			if(row<0)return;
			int column=exprTable.columnAtPoint(event.getPoint());
			if(column<0)return;
			
			// Converts the view index to the model index so the name check still works if the user
			// drags columns into another order.
			int trueColumn=exprTable.convertColumnIndexToModel(column);
			DBColumnDisplayInfo colinfo=exprTableModel.getDisplaycolumninfos().get(trueColumn);
			if(!colinfo.getColname().equals("color")) return;
			
			chooseColor();
		}
	}

	void chooseColor()
	{
		// Stops editing first so a pending cell edit is not lost when the row is rewritten.
		exprTable.stopEdit();
		int row=exprTable.getRow();
		if(row<0)return;

		// 将原有颜色显示在颜色选择控件中
		String oldcolor=exprTableModel.getItemValue(row,"color");	// 原来的颜色
		int c=0;
		try
		{
			c=Integer.parseInt(oldcolor);
		}
		catch(Exception e)
		{
		}
		
		// new Color(int) takes the low 24 bits as RGB at full opacity, so a stored getRGB value
		// round-trips: red is saved as -65536 (0xFFFF0000) and reloads as red.
		Color color=new Color(c);
		JColorChooser colorChooser=new JColorChooser(color);

		color=JColorChooser.showDialog(this, "选颜色", color);
		// null means the chooser was cancelled; the row keeps its old color.
		if(color==null) return;
		
		// 修改当前颜色
		c=color.getRGB();
		exprTableModel.setItemValue(row,"color",c+"");
		// Repaints only this row so its color cell shows the new color.
		exprTable.tableChanged(new TableModelEvent(exprTableModel,row));
	}	
	
	
	JComponent createEditorPane()
	{
		JPanel panel=new JPanel();
		panel.setLayout(new BorderLayout());

		exprTextArea=new JTextArea();
		exprTextArea.getDocument().addDocumentListener(new ExprDocumentListener());
		JScrollPane scrollPane=new JScrollPane(exprTextArea);
		scrollPane.setPreferredSize(new Dimension(400, 40));
		panel.add(scrollPane,BorderLayout.CENTER);
		
		// The column list sits to the right of the text area as a source of references.
		panel.add(createColumnPane(),BorderLayout.EAST);

		return panel;
	}
	
	/**
	 * Read-only list of pivot data columns, filled once when the pane is built; clicking a row
	 * inserts that column's reference into the expression.
	 */
	private Component createColumnPane()
	{
		Vector v=new Vector();
		DBColumnDisplayInfo dispinfo;
		
		dispinfo=new DBColumnDisplayInfo("colname","varchar","列名");
		dispinfo.setTablecolumnwidth(150);
		v.add(dispinfo);
		
		dispinfo=new DBColumnDisplayInfo("title","varchar","中文名");
		dispinfo.setTablecolumnwidth(150);
		v.add(dispinfo);
		
		DBTableModel model=new DBTableModel(v);
		CEditableTable table=new CEditableTable(new Sumdbmodel(model));
		table.setReadonly(true);
		table.addMouseListener(new ColumnNameClickListener(model,table));
		
		for(int i=0;i<pivotModel.datacols.size();i++)
		{
			PivotcolumnWrap oc=pivotModel.datacols.get(i);
			model.appendRow();
			model.setItemValue(i, "colname", oc.columnname);
			model.setItemValue(i, "title", oc.title);
		}
		
		JScrollPane pane=new JScrollPane(table);
		pane.setPreferredSize(new Dimension(300,300));
		return pane;
	}
	
	
	class ColumnNameClickListener extends MouseAdapter
	{
		DBTableModel model;
		CEditableTable table;
		ColumnNameClickListener(DBTableModel model,CEditableTable tabble)
		{
			this.model=model;
			this.table=tabble;
		}
		
		public void mouseClicked(MouseEvent e)
		{
			if(e.getClickCount()>0)
			{
				int row=table.getRow();
				String colname=model.getItemValue(row, "colname");

				// Inserts, for example, ${amount} at the caret, replacing any selected text; the
				// resulting document change is copied into the selected expression row.
				String s="${"+colname+"}";
				exprTextArea.replaceSelection(s);
				// Returns focus to the text area so the user can keep typing the expression.
				exprTextArea.requestFocus();
			}
		}
	}


	/**
	 * True only while ExprSelectionListener loads a row's expression, so that load is not echoed
	 * back into the table as an edit.
	 */
	boolean updatingText = false;
	
	
	// 用来捕捉编辑框中内容变化的监听器
	class ExprDocumentListener implements DocumentListener
	{
		public void insertUpdate(DocumentEvent e)
		{
			syncExprToTable();
		}

		public void removeUpdate(DocumentEvent e)
		{
			syncExprToTable();
		}

		public void changedUpdate(DocumentEvent e)
		{
			syncExprToTable();
		}
		
		/**
		 * Copies the whole text into the selected row's expr cell on every insert, remove or
		 * attribute change.
		 */
		void syncExprToTable()
		{
			if(updatingText) return;
			
			String expr = exprTextArea.getText();
			
			int row = exprTable.getRow();
			exprTableModel.setItemValue(row,"expr",expr);
			exprTable.tableChanged(new TableModelEvent(exprTableModel,row));
		}
		
	}	
	
	
	class ColorCellRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row1, int column)
		{
			// Rows the table asks for beyond exprTableModel's row count get blank black text
			// instead of a lookup.
			if(row1<0 || row1>exprTableModel.getRowCount()-1)
			{
				setForeground(Color.black);
				setText("");
			}
			else
			{
				String colorStr=exprTableModel.getItemValue(row1, "color");
				int color=0;
				try
				{
					color=Integer.parseInt(colorStr);
				}
				catch(Exception e)
				{}
				// Shows the word 颜色 drawn in the stored color as a preview; unparsable values draw
				// in black.
				setForeground(new Color(color));
				setText("颜色");
			}

			return this;
		}
	}
}
