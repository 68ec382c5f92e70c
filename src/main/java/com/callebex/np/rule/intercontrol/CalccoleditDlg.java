/*
 * Modal dialog for editing one calculated-column rule: a trigger column, a target column and an
 * expression, with a read-only, searchable list of column names from opColumns beside them. Names
 * reach the expression area by double-click or by drag and drop, and operator and function
 * templates come from the builtin-function popup. The two column fields take a dropped name as
 * their whole text. The constructor must run initLayout before initTransferHandlers, because the
 * latter uses the table and text components the former creates, and callers read the trimmed
 * results through the three getters once OK passes validation.
 */
package com.callebex.np.rule.intercontrol;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;

public class CalccoleditDlg extends CDialogOkcancel{

	/**
	 * Source of the names listed in the table; it must be non-null, because loadData iterates it
	 * during construction.
	 */
	Vector<Columnassignwrap> opColumns=null; 
	private CPlainTextField triggerField,colField;
	private JTextArea exprArea;
	private DBTableModel tableModel;
	private CEditableTable opTable; 
	/**
	 * Initial values that loadData copies into the text fields; edits are read back through the
	 * getters, not from these fields.
	 */
	String triggerColname;
	String colname;
	String calcexpr;
	private JButton builtinButton;
	public CalccoleditDlg(Dialog owner,String title,String triggercolname,String colname,
			String calcexpr,Vector<Columnassignwrap> opcols){
		
		super(owner,title,true);
		this.triggerColname=triggercolname;
		this.colname=colname;
		this.calcexpr=calcexpr;
		opColumns=opcols;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		initLayout();
		localCenter();
		// Runs last because it attaches handlers to opTable, exprArea and both fields, all of
		// which initLayout creates.
		initTransferHandlers();
		
	}
	//界面布局
	void initLayout(){
		Container c=getContentPane();
		c.setLayout(new BorderLayout());
		c.add(createMainPane(),BorderLayout.CENTER);
		c.add(this.createOkcancelPane(),BorderLayout.SOUTH);
	}
	JComponent createMainPane(){
		JPanel r=new JPanel();
		r.setLayout(new BorderLayout());
		JSplitPane splite=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		r.add(splite,BorderLayout.CENTER);
		// The edit pane must be built first: createOpPane calls loadData, which sets text on
		// triggerField, colField and exprArea, so building the right pane first would hit null
		// fields.
		splite.setLeftComponent(createEditPane());
		splite.setRightComponent(createOpPane());
		
		return r;
	}
	
	JComponent createEditPane(){
		JPanel r=new JPanel();
		r.setLayout(new CFormlayout(2,2));
		CFormlineBreak fbr=new CFormlineBreak();
		
		triggerField=new  CPlainTextField();
		triggerField.setPreferredSize(new Dimension(400,30));
		
		r.add(new JLabel("触发列"));
		r.add(triggerField,fbr);
		
		colField=new  CPlainTextField();
		colField.setPreferredSize(new Dimension(400,30));
		
		r.add(new JLabel("赋值列"));
		r.add(colField,fbr);
		
		r.add(new JLabel("表达式"));
		
		exprArea=new JTextArea();
		JScrollPane sp=new JScrollPane(exprArea);
		sp.setPreferredSize(new Dimension(400,200));
		
		r.add(sp,fbr);
		
		return r;
	}
	
	JComponent createOpPane(){
	
		Vector vc=new Vector();
		DBColumnDisplayInfo di;
		
		di=new DBColumnDisplayInfo("srccolname","varchar","功能列");
		di.setTablecolumnwidth(250);
		vc.add(di);
		
		tableModel=new DBTableModel(vc);
		opTable=new CEditableTable(new Sumdbmodel(tableModel));
		opTable.setReadonly(true);
		String cacheName="opcolumns";
		HashMap map=new HashMap();
		map.put("srccolname","srccolname");
		HashMap columnnamemap=new HashMap();
		map.put("srccolname","srccolname");
		// Fills the model before the searchable pane wraps the table, and also loads the three
		// text fields.
		loadData();
		
		SearchablecolumnPane r=new SearchablecolumnPane(cacheName,opTable,tableModel,map,columnnamemap,null);
		r.setPreferredSize(new Dimension(300,400));
		
	
		//双击表格
		opTable.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				if(e.getClickCount()>1){//双击
					int idx;
					String colname;
					
					idx=opTable.getRow();
					// Ignores double-clicks without a valid current row, e.g. an idx of -1.
					if(idx<0||idx>=tableModel.getRowCount())return;
					colname=tableModel.getItemValue(idx,"srccolname");
					// replaceSelection overwrites any selected text, or inserts at the caret when
					// nothing is selected, so the name lands where the user is typing.
					exprArea.replaceSelection(colname);
					exprArea.requestFocus();
					return;
				}
			}
		});
		
		return r;
	}
	
	
	void loadData(){
		
		Columnassignwrap v;
		
		// Clears existing rows so that repeated calls do not duplicate names.
		tableModel.clearAll();
		for(int i=0,r;i<opColumns.size();i++){
			v=opColumns.get(i);
			// r is the row count before appendRow, which is the new row's index: with 3 rows, r=3
			// and the appended fourth row is the one filled.
			r=tableModel.getRowCount();
			tableModel.appendRow();
			tableModel.setItemValue(r,"srccolname",v.srccolname);
		}
		// Tells the table view that the whole model changed, so it shows the new rows.
		opTable.tableChanged(new TableModelEvent(tableModel));
		
		triggerField.setText(this.triggerColname);
		colField.setText(this.colname);
		exprArea.setText(this.calcexpr);
				
	}
	
	protected void onOk(){
		
		// The checks run in order and stop at the first empty value, leaving the dialog open;
		// whitespace-only input such as "  " trims to empty and is rejected.
		if(getTriggercolname().length()==0){
			errorMessage("","必须输入触发列");
			return;
		}
		
		if(getColname().length()==0){
			errorMessage("","必须输入赋值列");
			return;
		}
		
		if(getcalcExpr().length()==0){
			errorMessage("","必须输入表达式");
			return;
		}
		
		// Reached only when all three values are non-empty.
		super.onOk();
	}
	//触发列
	public String getTriggercolname(){
		// Trimmed, so onOk's emptiness check and callers see the same value.
		return triggerField.getText().trim();
	}
	public String getColname(){
		return colField.getText().trim();
	}
	public String getcalcExpr(){
		return exprArea.getText().trim();
	}
	void initTransferHandlers(){
		ExprTransferHandler th;
		
		// One handler instance serves the table as a drag source and exprArea as both source and
		// drop target; it tells them apart by comparing the component.
		th=new ExprTransferHandler();
		this.opTable.setDragEnabled(true);
		this.opTable.setTransferHandler(th);
		
		this.exprArea.setDropMode(DropMode.INSERT);
		this.exprArea.setTransferHandler(th);
		
		this.triggerField.setDropMode(DropMode.INSERT);
		// Each field gets its own handler bound to it, because that handler acts on its stored
		// target rather than on the event's component.
		this.triggerField.setTransferHandler(new FieldTransferHandler(triggerField));
		this.colField.setDropMode(DropMode.INSERT);
		this.colField.setTransferHandler(new FieldTransferHandler(colField));
		
		
	}
	
	class ExprTransferHandler extends TransferHandler{
		
		public boolean importData(TransferSupport support){
			
			String data;
			try{
			
				// Any failure, including a transfer that is not a string, lands in the catch and
				// rejects the drop.
				data=(String)support.getTransferable().getTransferData(DataFlavor.stringFlavor);
				// A drop on any component other than exprArea is accepted and reported as done
				// without changing anything.
				if(support.getComponent()==exprArea)exprArea.replaceSelection(data);
				return true;
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			return false;
		}
		
		public boolean canImport(TransferSupport support){
			// Accepts every drop; unsuitable data is rejected only later, when importData fails.
			return true;
		}
		
		public boolean canImport(JComponent comp,DataFlavor[] transferFlavors){
			return true;//重载父类同名函数
		}
		
		public int getSourceActions(JComponent c){
			// exprArea text can be copied or moved, while table rows can only be copied.
			if(c==exprArea)return COPY_OR_MOVE;
			return COPY;
		}
		
		protected void exportDone(JComponent c,Transferable data,int action){
			// Completes a move by deleting exprArea's current selection; a copy leaves the source
			// text alone.
			if(c==exprArea&&action==MOVE)exprArea.replaceSelection("");
		}
		
		protected Transferable createTransferable(JComponent c){
			
			// Returning null when nothing is selected cancels the drag.
			if(c==exprArea)return exprArea.getSelectedText()==null?null:new StringSelection(exprArea.getSelectedText());
			
			int idx;
			
			// Table drags carry the srccolname of the row that opTable.getRow() reports; a
			// negative index yields no transfer.
			idx=opTable.getRow();
			if(idx<0)return null;
			String result=tableModel.getItemValue(idx,"srccolname");
			return new StringSelection(result);
		}
	}
	public static void main(String[] args){
		
		ExpreditDlg dlg;
		// Setting debug and develop to 1 makes createOkcancelPane add the UI design button.
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		IntercontrolDef def=new IntercontrolDef();
		Vector vc=new Vector();
		dlg=new ExpreditDlg(null,"","",vc);
		dlg.pack();
		dlg.setVisible(true);
	}
	
	
	/**
	 *@override  add user define button 
	 **/
	protected JPanel createOkcancelPane() {
		JPanel pane=new JPanel();
		JButton btnOk=new JButton("确定");
		this.addEnterkeyConfirm(btnOk);
		// Ok and Cancel route their action commands to this dialog as listener, while the builtin
		// button uses its own action.
		btnOk.addActionListener(this);
		btnOk.setActionCommand("ok");
		btnOk.setName("btnOk");
		pane.add(btnOk);
		
		builtinButton=new JButton(new AbstractAction("内置函数"){
			public void actionPerformed(ActionEvent e){
				showBuiltinMenu();
			}
		});
		pane.add(builtinButton);
		JButton btnCancel=new JButton("取消");
		this.addEnterkeyTraver(btnCancel);
		btnCancel.addActionListener(this);
		btnCancel.setActionCommand("cancel");
		btnCancel.setName("btnCancel");
		pane.add(btnCancel);
		// The design button appears only when debug or develop is 1.
		if(DefaultNPParam.debug==1||DefaultNPParam.develop==1)pane.add(this.createUIDesignbutton());
		return pane;
	}

	void showBuiltinMenu(){
		Point p;
		
		// Converts the button's top-left corner into dialog coordinates, so the popup can be
		// placed relative to the button.
		p=SwingUtilities.convertPoint(builtinButton,new Point(0,0),CalccoleditDlg.this);
		JPopupMenu m=new JPopupMenu("内置函数");
		// Each item inserts a space-padded template at the caret through insertText; the padding
		// keeps the token apart from neighbouring text, and the placeholder words inside
		// parentheses are left for the user to replace.
		m.add(new JMenuItem(new AbstractAction("逻辑与"){
			public void actionPerformed(ActionEvent e){
				insertText(" and ");
			}
		}));
		m.add(new JMenuItem(new AbstractAction("逻辑或"){
			public void actionPerformed(ActionEvent e){
				insertText(" or ");
			}
		}));
		m.add(new JMenuItem(new AbstractAction("相等"){
			public void actionPerformed(ActionEvent e){
				insertText(" == ");
			}
		}));
		m.add(new JMenuItem(new AbstractAction("不等"){
			public void actionPerformed(ActionEvent e){
				insertText(" != ");
			}
		}));
		m.add(new JMenuItem(new AbstractAction("检查非空"){
			public void actionPerformed(ActionEvent e){
				insertText(" isnotnull(列名) ");
			}
		}));
		m.add(new JMenuItem(new AbstractAction("检查为空"){
			public void actionPerformed(ActionEvent e){
				insertText(" isnull(列名) ");
			}
		}));
		m.add(new JMenuItem(new AbstractAction("字符串长"){
			public void actionPerformed(ActionEvent e){
				insertText(" length(列名) ");
			}
		}));		
		m.add(new JMenuItem(new AbstractAction("正则表达式"){
			public void actionPerformed(ActionEvent e){
				insertText(" regexpr(\"正则表达式\",列名,0) ");
			}
		}));
		m.add(new JMenuItem(new AbstractAction("求和"){
			public void actionPerformed(ActionEvent e){
				insertText(" sum(列名) ");
			}
		}));
		m.add(new JMenuItem(new AbstractAction("if函数"){
			public void actionPerformed(ActionEvent e){
				insertText(" if(布尔表达式,值1,值2) ");
			}
		}));
		m.add(new JMenuItem(new AbstractAction("计数"){
			public void actionPerformed(ActionEvent e){
				insertText(" count(列名) ");
			}
		}));
		m.add(new JMenuItem(new AbstractAction("保留小数"){
			public void actionPerformed(ActionEvent e){
				insertText(" round(列名,小数位) ");
			}
		}));
		// Shows the popup 90 pixels above the button's top edge, in dialog coordinates.
		m.show(CalccoleditDlg.this,p.x,p.y-90);
	}
	
	void insertText(String text){
		exprArea.replaceSelection(text);
		// Returns focus to the expression area after a menu insert, so typing continues there.
		exprArea.requestFocus();
	}
	
	class FieldTransferHandler extends TransferHandler{
		/**
		 * The field that this handler reads from and writes to, fixed at construction.
		 */
		CPlainTextField target;
		
		
		public FieldTransferHandler(CPlainTextField target){
			this.target=target;
		}
		public boolean importData(TransferSupport support){
			
			try{
				String text=(String)support.getTransferable().getTransferData(DataFlavor.stringFlavor);
				// A drop replaces the field's entire text rather than inserting at the caret.
				target.setText(text);
				return true;
			}catch(UnsupportedFlavorException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
			
			return false;
		}
		
		public boolean canImport(TransferSupport support){return true;}
	
		public boolean canImport(JComponent comp,DataFlavor[] flavors){return true;}
		
		/**
		 * Text dragged out of a field may be copied or moved.
		 */
		public int getSourceActions(JComponent c){return COPY_OR_MOVE;}
		
		protected Transferable createTransferable(JComponent c){
			// Without a selection there is nothing to drag.
			return target.getSelectedText()==null?null:new StringSelection(target.getSelectedText());
		}
		
		protected void exportDone(JComponent c,Transferable data,int action){
			// After a move, deletes the target's current selection.
			if(action==MOVE)target.replaceSelection("");
		}
	}
	
	
}
