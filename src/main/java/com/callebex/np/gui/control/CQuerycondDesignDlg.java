/*
 * Lets the user choose which query conditions are shown, which are required and in what order,
 * starting from the current conditions merged with the product defaults. The merged list lives in
 * workingQuerycond, and rebuildRows turns it into one row panel per line in rows, in the same
 * order, so index i of rows and of workingQuerycond describe the same condition. Dragging one row
 * onto another reorders the list and rebuilds the rows. The search field outlines matching rows in
 * red and scrolls to the first one. On OK the checkbox states are written back, shown lines are
 * placed before hidden ones, and getQuerycond returns that result.
 */
package com.callebex.np.gui.control;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.pinyin.PinyinHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

public class CQuerycondDesignDlg extends CDialogOkcancel{
	/**
	 * Row panels in the same order as workingQuerycond. applyRowChanges and moveColumn pair them
	 * by index, so only rebuildRows should refill this list.
	 */
	Vector<QuerycondRowPanel> rows = new Vector<QuerycondRowPanel>();
	
	/** 当前的查询条件 */
	Querycond currentQuerycond;
	/** 产品缺省的查询条件 */
	Querycond prodQuerycond; 
	/** 最后用于显示和编辑的查询条件 */
	Querycond workingQuerycond;

	/**
	 * rebuildRows asks this model whether a column is a must-query column when its line's flag is
	 * "m"; for any other flag it asks detailSteModel.
	 */
	CSteModel steModel=null;						//主表的模型信息
	CSteModel detailSteModel=null;			//明细表的模型信息

	JScrollPane scrollPane;
	private CPlainTextField searchField;
	/**
	 * Search result per column name: true for rows outlined in red. rebuildRows reads it so
	 * highlights survive the panel rebuild after a drag.
	 */
	HashMap<String, Boolean> matchMap = new HashMap<String,Boolean>();


	/** 用于拖动和排列的panel */
	protected JPanel draglabelpane;
	/**
	 * initUi must run before initKeyBindings, because draglabelpane and searchField are created
	 * during initUi.
	 */
	public CQuerycondDesignDlg(JDialog owner, String title, CSteModel steModel,CSteModel detailSteModel,
			Querycond currentQuerycond,Querycond prodQuerycond)
			throws HeadlessException {
		super(owner, title, true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.steModel=steModel;
		this.detailSteModel=detailSteModel;
		
		this.currentQuerycond = currentQuerycond;
		this.prodQuerycond = prodQuerycond;
		
		initUi();
		initKeyBindings();
		localCenter();
	}

	void initUi(){
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		contentPane.add(createOkcancelPane(),BorderLayout.SOUTH);
		
		scrollPane = new JScrollPane();
		scrollPane.setPreferredSize(new Dimension(640,480));
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);

		// The merge must come first: rebuildRows builds its panels from workingQuerycond, which
		// mergeQuerycond creates.
		mergeQuerycond(this.currentQuerycond);
		rebuildRows();
		
		add(scrollPane,BorderLayout.CENTER);
		//searchfield 
		JPanel pane2 = new JPanel();
		pane2.setLayout(new BorderLayout());
		pane2.add(new JLabel("输入条件列名（或拼音)定位。点查询条件名，按住鼠标左键按住上下拖动改顺序"),BorderLayout.NORTH);
		JPanel searchpane = new JPanel();
		pane2.add(searchpane,BorderLayout.CENTER);
		searchpane.setLayout(new BoxLayout(searchpane,BoxLayout.X_AXIS));
		searchField = new CPlainTextField();
		searchField.setPreferredSize(new Dimension(200,27));
		searchpane.add(searchField);
		searchpane.add(new JButton(new AbstractAction("定位 F8"){

			public void actionPerformed(ActionEvent e) {
				// The button trims the typed text before searching; the F8 binding below passes it
				// as typed.
				String pinyin = searchField.getText().trim();
				doLocal(pinyin);
			}}));
		
		
		
		
		
		contentPane.add(pane2,BorderLayout.NORTH);
		
		searchField.requestFocus();
	}
	/**
	 * F8 is bound twice: on the search field while it has focus, and on the row container for the
	 * whole focused window, so it works wherever focus is.
	 */
	void initKeyBindings(){
		InputMap condMap = searchField.getInputMap(JComponent.WHEN_FOCUSED);
		ActionMap actionMap = searchField.getActionMap();
		bindSearchAction(condMap, actionMap);
		
		InputMap buttonMap = draglabelpane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap buttonActionMap = draglabelpane.getActionMap();
		bindSearchAction(buttonMap, buttonActionMap);
	}
	
	void bindSearchAction(InputMap condMap,ActionMap actionMap){
		condMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0,false), "search");
		actionMap.put("search", new AbstractAction("search"){

			public void actionPerformed(ActionEvent e) {
				doLocal(searchField.getText());
			}});
	}
	
	
	/**
	 * 拼音定位。只搜索行的显示文本，即用户看到的列名称。
	 * @param psearchtext 拼音或某一中文字符
	 */
	protected void doLocal(String psearchtext) {
		// With empty text every row gets the plain border. Otherwise each row is tested and
		// outlined, and the view scrolls to the first match in row order.
		boolean lfirst = true; 		//是否第一次找到了匹配项目
		if (psearchtext.length()==0){//无条件，所有条件显示普通边框
			for(int i=0;i<rows.size();i++){
				rows.get(i).setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			}
		}else{  //进行匹配并显示
			for(int i=0;i<rows.size();i++){
				QuerycondRowPanel row = rows.get(i);
				String colname = row.colName;
				String displaytitle = row.displayTitle;
				String pinyin = PinyinHelper.tranFirstpinyin(displaytitle);	//转换成拼音首字母
				// Case-insensitive substring test on the visible title or its pinyin initials; for
				// example "ab" matches a title containing "AB". The column name itself is not
				// searched.
				if(displaytitle.toLowerCase().indexOf(psearchtext.toLowerCase())>=0		//只匹配显示文本和拼音首字母
						||pinyin.toLowerCase().indexOf(psearchtext.toLowerCase())>=0){
					row.setBorder(BorderFactory.createLineBorder(Color.red));				//改成红框
					this.matchMap.put(colname, true);			//记下吻合的项
					if (lfirst){
						// draglabelpane is the scroll pane's view, so the row's y in its
						// coordinates is the scroll bar value that brings the row to the top.
						Point p = SwingUtilities.convertPoint(row,new Point(0,0),draglabelpane); //坐标转换，到draglabelpane容器
						scrollPane.getVerticalScrollBar().setValue(p.y);
						lfirst = false;
					}
				}else{																			//无匹配
					this.matchMap.put(colname, false);			//记下不吻合的项
					row.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
				}
			}
		}		
	}

	/**
	 * 显示查询条的行，同时支持拖拽。
	 *
	 */
	class QuerycondRowPanel extends JPanel implements Transferable,DragGestureListener,DragSourceListener,DropTargetListener,MouseListener{
		/**
		 * Created for every row, even when a fixed label is added in its place, so code that reads
		 * showBox works for all rows.
		 */
		JCheckBox showBox = null;	//是否显示
		JCheckBox mustBox = null;	//是否必填条件
		CNumberTextField subCallField = new CNumberTextField(0);	//子查寻OpId编号
		/**
		 * Each row is both a drop target and a drag source, so any row can be dragged onto any
		 * other.
		 */
		DropTarget dropTarget = new DropTarget(this, this);
		DragSource dragSource = DragSource.getDefaultDragSource();
		DataFlavor textFlavor = DataFlavor.getTextPlainUnicodeFlavor();
		String colName;
		String displayTitle;
		Querycondline condLine;
		
		/**
		 * Builds one row: show checkbox or fixed label, title, required checkbox and, for editable
		 * lines, the two bulk show/hide buttons.
		 */
		public QuerycondRowPanel(Querycondline condLine,String colName,String displayTitle) {
			this.condLine = condLine;
			this.colName = colName;
			this.displayTitle = displayTitle;
			
			setLayout(new FlowLayout());
			this.showBox = new JCheckBox("显示");
			// Product class conditions show a plain label, so the user has no checkbox to change.
			if("prod".equals(condLine.getComefrom())&&condLine.isClasscondline()){
				add(new JLabel("  显示  "));	//产品端的分类条件只显示标签，不可改动
			}else{
				add(this.showBox);
			}
			
		
			JLabel textLabel = new JLabel(displayTitle);
			add(textLabel);
			textLabel.setPreferredSize(new Dimension(100,27));
			this.mustBox = new JCheckBox("必填条件");
			add(this.mustBox);
			
			if(!"prod".equals(condLine.getComefrom())&&!condLine.isClasscondline()){		//非产品端且非分类条件才需要以下控件。		
				
				// rebuildRows adds the panel to rows only after this constructor returns, so
				// rows.size() here is this row's own index; the buttons act on this row and every
				// row below it.
				final HideRowsAction hideRows = new HideRowsAction(rows.size());
				add(new JButton(new AbstractAction("以下不显示"){
					public void actionPerformed(ActionEvent e) {
						hideRows.uncheckFollowing();
					}}));												//取消以下的显示勾
				
				
				final ShowRowsAction showRows = new ShowRowsAction(rows.size());
				add(new JButton(new AbstractAction("以下显示"){


					public void actionPerformed(ActionEvent e) {
						showRows.checkFollowing();
					}}));												//以下显示勾
			}
			// The gesture recognizer is tied to move actions; the drop handler calls moveColumn
			// and does not remove anything itself.
			dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
			addMouseListener(this);
		}
		/**
		 * A fixed size gives every row the same width and height in the form layout.
		 */
		public Dimension getPreferredSize() {
			return new Dimension(850,30);
		}

		//Drop		
		@Override
		public void dragEnter(DropTargetDragEvent dtde) {
		}

		@Override
		public void dragOver(DropTargetDragEvent dtde) {
		}

		@Override
		public void dropActionChanged(DropTargetDragEvent dtde) {
			
		}

		
		@Override
		public void dragExit(DropTargetEvent dte) {
		}

		/**
		 * The transferred text is the dragged row's column name, supplied by getTransferData.
		 */
		@Override
		public void drop(DropTargetDropEvent dtde) {
			Transferable transferable = dtde.getTransferable();
			try {
				String transferData = (String) transferable.getTransferData(textFlavor);
				
				// For example, with rows A,B,C,D, dropping D onto B gives A,D,B,C.
				moveColumn(transferData,colName);			//把被拖动的列移到当前列的位置
				
			} catch (UnsupportedFlavorException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
		
		//Drag
		@Override
		public void dragEnter(DragSourceDragEvent dsde) {
			
		}

		@Override
		public void dragOver(DragSourceDragEvent dsde) {
			
		}

		@Override
		public void dropActionChanged(DragSourceDragEvent dsde) {
			
		}

		@Override
		public void dragExit(DragSourceEvent dse) {
			
		}

		@Override
		public void dragDropEnd(DragSourceDropEvent dsde) {
			
		}

		@Override
		public void dragGestureRecognized(DragGestureEvent dge) {
			// The drag shows the copy-drop cursor, and this row is the Transferable carrying its
			// column name.
			dge.startDrag(DragSource.DefaultCopyDrop, this,this);		// 第一个参数为拖动的光标，第二个参数为携带数据，第三个参数为拖动监听器
		}
		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[]{textFlavor};
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			if(flavor.equals(DataFlavor.getTextPlainUnicodeFlavor()))
				return true;
			return false;
		}

		@Override
		public Object getTransferData(DataFlavor flavor)
				throws UnsupportedFlavorException, IOException {
			// Returns the column name for any flavor passed.
			return colName;
		}
		@Override
		public void mouseClicked(MouseEvent e) {
		}
		@Override
		public void mousePressed(MouseEvent e) {
		}
		@Override
		public void mouseReleased(MouseEvent e) {
		}
		@Override
		public void mouseEntered(MouseEvent e) {
			// The cursor is set on the whole dialog, not just the row, and mouseExited resets it.
			CQuerycondDesignDlg.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		@Override
		public void mouseExited(MouseEvent e) {
			CQuerycondDesignDlg.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
	/**
	 * 移动列名(字段)，只改变编辑中的查询条件的顺序，
	 * 按下确定按钮后才生效
	 * @param colName1 被移动的列名
	 * @param colName2 目的列名
	 */
	void moveColumn(String colName1,String colName2){
		// rebuildRows recreates every panel from the lines, so unsaved checkbox and sub-query
		// field values are copied into the lines first, or they would be lost.
		for(QuerycondRowPanel row:this.rows){
			Querycondline querycondline = workingQuerycond.elementAt(rows.indexOf(row));
			querycondline.setShow(row.showBox.isSelected());
			querycondline.setQuerymust(row.mustBox.isSelected());
			querycondline.setSubquerycallopid(row.subCallField.getText());
		}
		int index1 = indexOfColumn(colName1);
		Querycondline querycondline = workingQuerycond.remove(index1);
		
		// The target index is looked up after the removal, so the moved line lands just before the
		// target. Moving A onto C in A,B,C,D gives B,A,C,D.
		int index2 = indexOfColumn(colName2);
		workingQuerycond.insertElementAt(querycondline, index2);
		
		// The visible rectangle is saved before the view is replaced and scrolled back to
		// afterwards, so the user keeps their place.
		Rectangle visiblerect = ((JComponent)this.scrollPane.getViewport().getView()).getVisibleRect();
		rebuildRows();
		((JComponent)this.scrollPane.getViewport().getView()).scrollRectToVisible(visiblerect);
	}
	/**
	 * Case-insensitive search of workingQuerycond by column name. On a match it returns that
	 * index. With no match it returns the last index, or -1 if the list is empty.
	 */
	int indexOfColumn(String colName){
		int index = -1;
		for(Querycondline q:workingQuerycond){
			index++;
			if(q.getColname().equalsIgnoreCase(colName))
				return index;
		}
		return index;
	}
	/**
	 * 把当前的条件和产品缺省的合并，显示布局；合并显示方法：
	 * 1）取当前的数据
	 * 2）取产品缺省的数据，如果现有的条件没有，加入现有的
	 * @param curCond 当前的条件
	 */
	void mergeQuerycond(Querycond curCond){
		// Current lines are cloned in their own order, so edits here do not touch
		// currentQuerycond's lines. Product lines missing from it are appended, cloned and hidden.
		workingQuerycond = new Querycond();
		for(Querycondline q:curCond){
			workingQuerycond.add(q.clone());
		}
		
		// Names are lowercased and kept apart by flag: "d" marks detail lines, and any other flag
		// counts as master. A name is then only treated as present when it matches under the same
		// flag.
		HashMap<String, Querycondline> mcur = new HashMap<String,Querycondline>();
		HashMap<String, Querycondline> dcur = new HashMap<String,Querycondline>();
		for(Querycondline q:curCond){
			if(q.getMdflag().equals("d")){
				dcur.put(q.getColname().toLowerCase(), q);
			}else{
				mcur.put(q.getColname().toLowerCase(), q);
			}
		}
		// Example: current holds master "name"; product holds master "name", master "code" and
		// detail "name". Master "code" and detail "name" are appended as hidden lines.
		for(Querycondline q:prodQuerycond){
			// Product lines that are not database columns are skipped and never appended.
			if(!q.getDbcolumndisplayinfo().isDbcolumn())	//非字段不支持自定义
				continue;
			if(q.getMdflag().equals("d")){
				if(!dcur.containsKey(q.getColname().toLowerCase())){
					q = q.clone();
					q.setShow(false);
					workingQuerycond.add(q);
				}
			}else{
				if(!mcur.containsKey(q.getColname().toLowerCase())){
					q = q.clone();
					q.setShow(false);
					workingQuerycond.add(q);
				}
			}
		}
	}
	
	/**
	 * 重新设置查询行。排序放在this.rows中
	 */
	void rebuildRows(){
		// A new layout and container replace the old view on each call, so the panels built for
		// the previous order are discarded.
		CFormlayout layout = new CFormlayout(12,4);
		draglabelpane = new JPanel();
		draglabelpane.setLayout(layout);
		this.scrollPane.setViewportView(draglabelpane);
		
		rows.clear();
		for(Querycondline line:workingQuerycond){
			DBColumnDisplayInfo dbcolumndisplayinfo = line.getDbcolumndisplayinfo();
			QuerycondRowPanel pane = new QuerycondRowPanel(line,dbcolumndisplayinfo.getColname(),dbcolumndisplayinfo.getTitle());
			rows.add(pane);
			//根据匹配情况设置新的框
			Boolean islocal = this.matchMap.get(dbcolumndisplayinfo.getColname());
			// A missing entry means the column was never searched, so it gets the plain border.
			if (islocal==null||!islocal)
				pane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));		//普通边框
			else
				pane.setBorder(BorderFactory.createLineBorder(Color.red));					//匹配项目为红框

			// The line-break constraint puts each row on its own line of the form layout.
			layout.addLayoutComponent(pane, new CFormlineBreak());
			pane.setLayout(layout);
			draglabelpane.add(pane);
			
			//初始化勾
			pane.mustBox.setSelected(line.isQuerymust());
			boolean isquerymustCol=false;		//当前Line是否必查询字段
			// Flag "m" is checked against the master model; any other flag against the detail
			// model.
			if(line.getMdflag().equals("m")){
				isquerymustCol=this.steModel.isQuerymustcol(dbcolumndisplayinfo.getColname());
			}else{
				isquerymustCol=this.detailSteModel.isQuerymustcol(dbcolumndisplayinfo.getColname());
			}
			// The disabled show checkbox is what marks a row as fixed: the bulk show/hide actions
			// skip disabled boxes.
			if(isquerymustCol ||
					"prod".equals(line.getComefrom())||line.isClasscondline()){	//必查询项目、来自产品缺省配置或者为分类条件的必定显示，且固定，不可改动
				pane.showBox.setSelected(true);
				pane.showBox.setEnabled(false);
				pane.mustBox.setEnabled(false);
			}else{
				pane.showBox.setSelected(line.isShow());
			}
			pane.subCallField.setText(line.getSubquerycallopid());
		}
	}
	@Override
	protected void onOk() {
		// Row states are applied before the base class handles OK, so getQuerycond returns the
		// final list.
		applyRowChanges();
		super.onOk();
	}
	/**
	 * 让最后的改变生效：显示的条件排在前面，不显示的排在后面
	 */
	void applyRowChanges(){
		// Two passes keep relative order within each group. For example, A shown, B hidden, C
		// shown becomes A,C,B. This depends on rows and workingQuerycond having the same order,
		// which rebuildRows sets up.
		Vector<Querycondline> newlines = new Vector<Querycondline>();
		for(int i=0;i<workingQuerycond.size();i++){
			Querycondline querycondline = workingQuerycond.get(i);
			QuerycondRowPanel pane = this.rows.get(i);
			if(pane.showBox.isSelected()){			//先处理显示的
				querycondline.setQuerymust(pane.mustBox.isSelected());
				querycondline.setSubquerycallopid(pane.subCallField.getText());
				querycondline.setShow(pane.showBox.isSelected());
				newlines.add(querycondline);
				
			}
		}
		for(int i=0;i<workingQuerycond.size();i++){//处理不显示的
			Querycondline querycondline = workingQuerycond.get(i);
			QuerycondRowPanel pane = this.rows.get(i);
			if(!pane.showBox.isSelected()){			
				querycondline.setQuerymust(pane.mustBox.isSelected());
				querycondline.setShow(pane.showBox.isSelected());
				querycondline.setSubquerycallopid(pane.subCallField.getText());
				newlines.add(querycondline);
			}
		}
		
		workingQuerycond = new Querycond();
		workingQuerycond.addAll(newlines);
		// Sub-queries are not edited in this dialog; they are carried over from the current
		// conditions.
		workingQuerycond.getSubquerys().addAll(this.currentQuerycond.getSubquerys());
	}
	/**
	 * After OK this is the reordered result. Before OK it is the merged list being edited.
	 */
	public Querycond getQuerycond(){
		return workingQuerycond;
	}
	protected JPanel createOkcancelPane(){
		JPanel pane = new JPanel();
		
		//确定按钮注册为回车确认按钮
		JButton datacardok = new JButton("确定");
		// The OK button's action command "ok" and the cancel button's "cancel" are handled by this
		// dialog as the listener.
		addEnterkeyConfirm(datacardok);
		datacardok.addActionListener(this);
		datacardok.setActionCommand("ok");
		datacardok.setName("btnOk");
		pane.add(datacardok);
		
		JButton datacardcancel = new JButton("取消");
		addEnterkeyTraver(datacardcancel);
		datacardcancel.addActionListener(this);
		datacardcancel.setActionCommand("cancel");
		datacardcancel.setName("btnCancel");
		pane.add(datacardcancel);
		
		//产品缺省
		pane.add(Box.createHorizontalStrut(30));
		
		JButton defaultButton = new JButton(new AbstractAction("缺省"){

			@Override
			public void actionPerformed(ActionEvent e) {
				// Restoring takes effect only after the user confirms the warning. It changes the
				// edited list and still needs OK to be returned.
				if(YesnoDialog.yesno("警告", "是否将查询条件的显示和顺序恢复成产品缺省的样子？")){
					restoreProductDefaults();
				}
			}});
		pane.add(defaultButton);
		// The UI design button is added only when the debug or develop flag equals 1.
		if(DefaultNPParam.debug==1||DefaultNPParam.develop==1){
			pane.add(this.createUIDesignbutton());
		}
		return pane;
	}
	/**
	 * Product lines are cloned and merged as if they were the current conditions, so the order
	 * becomes the product order. Edits not yet applied are discarded and the rows are rebuilt.
	 */
	void restoreProductDefaults(){
		Querycond cond = new Querycond();
		for(Querycondline l:prodQuerycond){
			cond.add(l.clone());
		}
		mergeQuerycond(cond);
		rebuildRows();
	}
	/**
	 * Clears the show box from startIndex to the last row, leaving fixed rows alone.
	 */
	class HideRowsAction {
		int startIndex;
		HideRowsAction(int startIndex){
			this.startIndex = startIndex;
		}
		public void uncheckFollowing() {
			for(int i=startIndex;i<rows.size();i++){
				QuerycondRowPanel pane = rows.get(i);
				// Disabled boxes belong to fixed conditions; rebuildRows keeps them checked.
				if(pane.showBox.isEnabled() ){ //必查条件不能取消
					pane.showBox.setSelected(false);
				}
			}
		}
	}

	/**
	 * Counterpart of HideRowsAction: checks every enabled show box from startIndex to the end.
	 */
	class ShowRowsAction {
		int startIndex;
		ShowRowsAction(int startIndex){
			this.startIndex = startIndex;
		}
		public void checkFollowing() {
			for(int i=startIndex;i<rows.size();i++){
				QuerycondRowPanel pane = rows.get(i);
				if(pane.showBox.isEnabled() ){			//固定的条件不改动
					pane.showBox.setSelected(true);
				}
			}
		}
	}
}
