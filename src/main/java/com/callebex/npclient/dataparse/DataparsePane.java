/*
 * Builds the data-analysis panel: a toolbar with the plan combo and actions sits over a split
 * pane. The split pane's left side holds each parser's setup tab and its right side shows the
 * latest result table. Parser events, plan selection and query-model retrieval all route to
 * calcResulttable, which frees the old result's memory, runs doParse and swaps in the new table.
 * Plans are saved, deleted and applied through perspectiveParse, the only parser created here. The
 * updatingPlans flag silences the combo listener while the code itself fills or extends the plan
 * list.
 */
package com.callebex.npclient.dataparse;

import com.callebex.np.gui.control.CDialog;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.CSteModelListenerAdaptor;
import com.callebex.np.util.Excel2007FileFilter;
import com.callebex.np.util.Excel97FileFilter;
import com.callebex.npclient.system.Clientframe;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

public class DataparsePane extends JPanel {
	Category logger = Category.getInstance(DataparsePane.class);
	/**
	 * Parsers shown as setup tabs; only perspectiveParse is added, and exportToExcel uses element
	 * 0 for its export.
	 */
	Vector<DataparseBase> parsers = new Vector<DataparseBase>();
	private JSplitPane splitPane;
	DBTableModel dbmodel;

	HashMap<String,Object> params = null;
	/**
	 * setupVisible tracks whether the left setup pane is shown; dividerLocation keeps the split
	 * position across hiding and showing.
	 */
	boolean setupVisible = true;
	int dividerLocation = 500;
	PerspectiveParse perspectiveParse = null;
	String opid;
	String opname;
	boolean canExport;//是否可以导出
	private JComboBox planCombo;
	JFileChooser fileChooser = null;
	CSteModel steModel = null;
	String subdirname;
	/**
	 * Order matters here: createToolbar builds planCombo before the plan list is filled below, and
	 * each parser is prepared before its setup pane becomes a tab.
	 */
	public DataparsePane(String opid,String subdirname,String opname,DBTableModel orgdm,HashMap<String,Object> params,CSteModel stemodel,boolean canExport) {
		this.opid = opid;
		this.subdirname = subdirname;
		this.opname = opname;
		this.dbmodel = orgdm;
		 this.params = params;
		this.steModel = stemodel;
		this.canExport = canExport;//是否导出
		if (steModel != null) {//若有查询条件则按F9查询
			// Each retrieval by the query model recomputes the result through RetrievedListener.
			steModel.addActionListener(new RetrievedListener());
			KeyStroke key=KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, false);
			getInputMap(WHEN_IN_FOCUSED_WINDOW).put(key, "查询");
			getActionMap().put("查询",new AbstractAction("查询"){
				public void actionPerformed(ActionEvent e) {
					query();
				}
			});
		}
		
	
		setLayout(new BorderLayout());
		add(createToolbar(), BorderLayout.NORTH);
		PerspectiveParse pp = new PerspectiveParse();
		parsers.add(pp);
		perspectiveParse = pp;
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		add(splitPane, BorderLayout.CENTER);
		// Maps F9 to an action name that has no action, so any F9 binding from the split pane's
		// look and feel does not take the key ahead of the window-level query binding.
		splitPane.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, false), "nothing");
		JTabbedPane setupPane = new JTabbedPane();
		setupPane.setPreferredSize(new Dimension(500, 600));
		splitPane.setLeftComponent(setupPane);
		for (DataparseBase parser : parsers) {
			// A failing prepare is logged and reported, but the parser is still wired up and given
			// a tab.
			try{
				parser.prepare(opid,subdirname, dbmodel,params);
			}catch(Exception e){
				logger.error("Error",e);
				Frame parentFrm = (Frame)SwingUtilities.getWindowAncestor(this);
				CMessageDialog.errorMessage(parentFrm,"错误", e.getMessage());
			}
			parser.addActionlistener(new BaseActionListener(parser));
			setupPane.addTab(parser.getParsename(), parser.getSetuppane());
		}
		JPanel temppane = new JPanel();
		temppane.setPreferredSize(new Dimension(500, 600));
		splitPane.setRightComponent(temppane);		
		splitPane.setDividerLocation(dividerLocation);
		try {
			// Mutes the combo listener: adding the first element to an empty DefaultComboBoxModel
			// selects it, which would otherwise fire PlanItemListener and compute before this
			// block decides what to do.
			updatingPlans = true;
			DefaultComboBoxModel smodel = (DefaultComboBoxModel) planCombo.getModel();
			smodel.removeAllElements();
			for (DataparseBase parser : parsers) {
				try {
					// A parser whose plans fail to load is logged and skipped; the others still
					// fill the list.
					Vector<String> plans = parser.loadPlans();
					for (String plan : plans) {
						smodel.addElement(plan);
					}
				} catch (Exception e) {
					logger.error("Error",e);
				}				
			}
			
			if(smodel.getSize()>0 ){
				// The selected item is the first plan added; if perspectiveParse accepts it, the
				// result is computed and the setup pane is hidden, since setupVisible starts true.
				String firstplan = (String)smodel.getSelectedItem();
				if(perspectiveParse.usePlan(firstplan)){
					calcResulttable(perspectiveParse);
					 toggleSetupPane();
				}
			}			
		} finally {
			updatingPlans = false;
		}		
	}
	/**
	 * Bridges each event a parser fires to calcResulttable for that same parser.
	 */
	class BaseActionListener implements ActionListener{
		DataparseBase base;
		public BaseActionListener(DataparseBase base){
			this.base = base;
		}
		public void actionPerformed(ActionEvent ae) {
			calcResulttable(base);
		}	
	}

	public Dimension getPreferredSize() {
		return new Dimension(1024, 800);
	}

	JPanel createToolbar() {
		JPanel topPane = new JPanel();
		BoxLayout boxlayout = new BoxLayout(topPane,BoxLayout.X_AXIS);
		topPane.setLayout(new FlowLayout(FlowLayout.LEADING));
		topPane.add(new JButton(new AbstractAction("显示隐藏设计") {
			public void actionPerformed(ActionEvent e) {
				toggleSetupPane();
			}
		}));
		
		JButton QueryButton=new JButton(new AbstractAction("查询"){
			public void actionPerformed(ActionEvent e) {
				query();
			}
		});
		if(steModel!=null)
			topPane.add(QueryButton);
		
		JButton exportExcelButton = new JButton(new AbstractAction("导出excel") {
			public void actionPerformed(ActionEvent e) {
				exportToExcel();
			}
		});
		topPane.add(exportExcelButton);
		exportExcelButton.setEnabled(canExport);
		
		topPane.add(new JLabel("分析方案名称"));
		
		planCombo = new JComboBox();
		planCombo.setPreferredSize(new Dimension(200,30));
		planCombo.setEditable(true);
		planCombo.addItemListener(new PlanItemListener());
		topPane.add(planCombo);
		
		topPane.add(new JButton(new AbstractAction("保存方案"){
			public void actionPerformed(ActionEvent e) {
				savePlanAction();
			}			
		}));
		
		JButton printBtn =  new JButton(new AbstractAction("打印") {
			public void actionPerformed(ActionEvent e) {
				
			}
		});
		
		topPane.add(Box.createHorizontalStrut(20));
		topPane.add(new JButton(new AbstractAction("删除方案"){
			public void actionPerformed(ActionEvent e) {
				deletePlanAction();				
			}
			
		}));
		
		
		return topPane;
	}
	
	/**
	 * Hiding saves the divider position and removes the left component; showing puts
	 * perspectiveParse's setup pane back and restores that position.
	 */
	void toggleSetupPane(){
		if(setupVisible){
			dividerLocation = splitPane.getDividerLocation();
			splitPane.setLeftComponent(null);
		}else {
			splitPane.setLeftComponent(perspectiveParse.getSetuppane());			
			splitPane.setDividerLocation(dividerLocation);
		}
		setupVisible = !setupVisible;
	}

	/**
	 * Saves under whatever text the editable combo holds, so a newly typed name works too; an
	 * empty name only warns and refocuses the combo.
	 */
	void savePlanAction(){
		DefaultComboBoxModel smodel = (DefaultComboBoxModel) planCombo.getModel();
		String planname =(String) planCombo.getSelectedItem();
		if(planname==null || planname.length()==0){
			Frame parentFrm = (Frame)SwingUtilities.getWindowAncestor(this);
			CMessageDialog.warnMessage(parentFrm,"提示", "先输入数据方案名称");
			planCombo.requestFocus();
			return;
		}		
		try {
			perspectiveParse.savePlan(planname);
			Frame parentFrm = (Frame)SwingUtilities.getWindowAncestor(this);
			CMessageDialog.infoMessage(parentFrm,"提示", "保存成功");
			// Adds the name only if no entry equals it, with the listener muted so that adding to
			// an empty list does not apply and recompute the plan.
			boolean planexists = false;
			for( int i=0;i<smodel.getSize();i++ ){
				String existing = (String)smodel.getElementAt(i);
				if (existing.equals(planname)){
					planexists = true;
				}
			}
			if(!planexists){
				updatingPlans = true;
				smodel.addElement(planname);		 
				updatingPlans = false;
			}
		} catch (Exception e) {
			logger.error("Error",e);
			Frame parentFrm = (Frame)SwingUtilities.getWindowAncestor(this);
			CMessageDialog.errorMessage(parentFrm,"错误", e.getMessage());
		} finally {
		}
	}
	void deletePlanAction(){
		DefaultComboBoxModel smodel = (DefaultComboBoxModel) planCombo.getModel();
		String planname =(String) planCombo.getSelectedItem();
		// Does nothing for an empty name or when the user declines the confirmation.
		if (planname == null || planname.length()==0){
			return;
		}
		if(!YesnoDialog.yesno("确定删除", "确认要删除方案:"+planname))
			return ;
		try {
			perspectiveParse.delPlan(planname);
			// Removing the selected entry lets DefaultComboBoxModel move the selection to a
			// neighbour, and the unmuted PlanItemListener then applies and computes that plan.
			smodel.removeElement(planname);
		} catch (Exception e) {			
			logger.error("Error",e);
			Frame parentFrm = (Frame)SwingUtilities.getWindowAncestor(this);
			CMessageDialog.errorMessage(parentFrm,"错误", e.getMessage());
		}finally{			
		}

	}	
	CEditableTable resultTable;
	/**
	 * doParse must return a CEditableTable, since the result is cast to it and made read-only; the
	 * cursor is reset in finally whatever the outcome.
	 */
	public void calcResulttable(DataparseBase parser){
		try {
			showWaitCursor();
			// Releases the memory of the table about to be replaced before the new parse runs.
			freeDbmodelMemory();
			resultTable = (CEditableTable)parser.doParse();
			resultTable.setReadonly(true);//分析出后的表 不再允许数据录入
			JScrollPane scrollpane = new JScrollPane(resultTable);
			// The divider position is read before the right component is swapped and reapplied
			// after, so the split does not jump.
			int pos = splitPane.getDividerLocation();
			splitPane.setRightComponent(scrollpane);
			splitPane.setDividerLocation(pos);
			scrollpane.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, false), "nothing");
		} catch (Exception e) {
			logger.error("Error",e);
			// An exception whose message contains this marker text is logged without a dialog; any
			// other exception shows its message to the user.
			if (e.getMessage() != null && e.getMessage().indexOf("至少定义一个行区列") >=0){
				return;
			}
			Frame parentFrm = (Frame)SwingUtilities.getWindowAncestor(this);
			CMessageDialog.errorMessage(parentFrm,"错误", e.getMessage());
			return;
		} finally{
			showDefaultCursor();
		}
		
	}
	/**
	 * Frees the model behind the current result table, unwrapping a Sumdbmodel first so that its
	 * underlying model is the one freed; nothing happens before the first result exists.
	 */
	public void freeDbmodelMemory(){
		if(resultTable != null ){
			DBTableModel dbmodel = ((DBTableModel)resultTable.getModel());
			if(dbmodel instanceof Sumdbmodel){
				dbmodel  = ((Sumdbmodel)dbmodel).getDbmodel();
			}
			dbmodel.freeMemory();
		}		
	}
	
	/**
	 * True while code changes the plan list itself, so PlanItemListener ignores the selection
	 * events that result.
	 */
	boolean updatingPlans = false;
	class PlanItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (updatingPlans)
				return;
			// Only SELECTED events act, so each selection change applies and computes once rather
			// than also on DESELECTED; the usePlan result is ignored here, unlike in the
			// constructor.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// jcombobox选中发生变化时的处理函数。
				String selectedPlan = (String) planCombo.getSelectedItem();
				perspectiveParse.usePlan(selectedPlan);				
				calcResulttable(perspectiveParse);
			}
		}
	}
	void showWaitCursor(){
		if(Clientframe.getClientframe()!=null)
			Clientframe.getClientframe().setWaitcursor();
	}
	void showDefaultCursor(){
		if(Clientframe.getClientframe()!=null)
			Clientframe.getClientframe().setDefaultcursor();
	}
	
	void exportToExcel(){
		// The chooser is created once and reused, so its directory and chosen filter persist
		// between exports; the second setFileFilter call leaves the Excel 2007 filter selected at
		// first.
		if(fileChooser == null){
			fileChooser = new JFileChooser();
			fileChooser.setFileFilter(new Excel97FileFilter());
			fileChooser.setFileFilter(new Excel2007FileFilter());
			fileChooser.setCurrentDirectory(new File(".").getAbsoluteFile());
		}
		File defaultdir = fileChooser.getCurrentDirectory();
		String planname = (String) planCombo.getSelectedItem();
		// The suggested file name is the plan name, or the operation name plus a fixed suffix when
		// no plan is named.
		if (planname==null || planname.length()==0)
			planname =this.opname+"数据分析";
		
		File outfile  = new File(defaultdir,planname);//对应到默认的excel文件
		fileChooser.setSelectedFile(outfile);
		Frame parentFrm = (Frame)SwingUtilities.getWindowAncestor(this);
		int result = fileChooser.showSaveDialog(parentFrm);
		if (result != JFileChooser.APPROVE_OPTION){
			return;
		}
		outfile  = fileChooser.getSelectedFile();
		String filename = outfile.getName();
		// The extension is rebuilt from the chosen filter: "report.v2.xls" under the Excel 2007
		// filter strips to "report.v2" and becomes "report.v2.xlsx"; any filter other than Excel
		// 97 also yields .xlsx.
		int idx = filename.lastIndexOf(".");
		if (idx>=0) {
			filename = filename.substring(0,idx);
		}
		File finalfile = null;
		if (fileChooser.getFileFilter() instanceof Excel97FileFilter){//如果选择xls类型
			finalfile =  new File(outfile.getParentFile(),filename+".xls");
		}else{
			finalfile =  new File(outfile.getParentFile(),filename+".xlsx");
		}	
		if(!( finalfile.getName().toLowerCase().endsWith(".xlsx") 
				|| finalfile.getName().toLowerCase().endsWith(".xls")))
		{
			filename = finalfile.getName();
			filename = filename+".xlsx";
			finalfile =  new File(finalfile.getParentFile(),filename);
		}
		DefaultComboBoxModel smodel = (DefaultComboBoxModel) planCombo.getModel();	
		Frame parentframe = (Frame)SwingUtilities.getWindowAncestor(this);
		
		//先取第一个数据分析中的导出Excel函数
		DataparseBase dataparser  = parsers.elementAt(0);
		try {
			// Exports the shown result table under the plan name; success opens a modal dialog
			// offering to open the file or its folder, and any failure is logged and reported.
			dataparser.exportExcel(finalfile, resultTable, planname);
			SaveSuccessDialog saveSuccDialog = new SaveSuccessDialog(parentframe,finalfile);
			saveSuccDialog.pack();
			saveSuccDialog.setVisible(true);
			// 提示导出excel后，选择是否打开excel。
		} catch (Exception e) {
			logger.error("Error",e);
			Frame parentFrm2 = (Frame)SwingUtilities.getWindowAncestor(this);
			CMessageDialog.errorMessage(parentFrm2,"错误", e.getMessage());
		}
		
	}
	
	class SaveSuccessDialog extends CDialog {
		File file = null;
		SaveSuccessDialog(Frame frame,File file) {
			super(frame, "保存成功", true);
			this.file = file;
			this.initButtons();
			this.localCenter();
		}

		void initButtons() {
			Container pane = this.getContentPane();
			pane.setLayout(new BorderLayout());

			// 添加按钮容器
			JPanel buttonpane = new JPanel();
			pane.add(buttonpane, BorderLayout.CENTER);
			JButton button = new JButton(new AbstractAction("打开文件") {
					public void actionPerformed(ActionEvent e) {
					openFile(file.getPath());
					dispose();
				}
			});
			buttonpane.add(button);
			button = new JButton(new AbstractAction("打开目录") {
				public void actionPerformed(ActionEvent e) {
					openFolder(file.getPath());
					dispose();
				}
			});
			buttonpane.add(button);
			button = new JButton(new AbstractAction("关闭") {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			buttonpane.add(button);

		}

	}
	
	/**
	 * Runs Windows Explorer with /select on the quoted path so that the folder opens with the file
	 * highlighted; a launch failure is only printed.
	 */
	void openFolder(String file){
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("explorer /e,/select,");
		String path = file;
		strBuffer.append("\"");
		strBuffer.append(path);
		strBuffer.append("\"");
		try {
			String cmdString = strBuffer.toString();
			Runtime.getRuntime().exec(cmdString);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	void openFile(String file){
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("cmd /c start ");
		String path = file;
		File shfile =  new File(file).getParentFile();
		// start takes the first quoted argument as the window title, so this placeholder makes it
		// open the quoted path after it with its associated program instead of reading the path as
		// a title.
		strBuffer.append("\"title\" ");
		strBuffer.append("\"");
		strBuffer.append(path);
		strBuffer.append("\"");
		try {
			String cmdString = strBuffer.toString();
			Runtime.getRuntime().exec(cmdString);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Recomputes with perspectiveParse each time the query model reports data retrieved.
	 */
	class RetrievedListener extends CSteModelListenerAdaptor{
		public void on_retrieved(){
			calcResulttable(perspectiveParse);
		}
	}
	/**
	 * Only reached when steModel is non-null, because the F9 binding and the query button are
	 * added only in that case.
	 */
	void query(){
		steModel.doQuery();		
	}
}
