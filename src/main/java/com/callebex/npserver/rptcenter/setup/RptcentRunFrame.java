/*
 * Runs a saved report for the user and shows it. Tab 0 holds the thumbnail list of all styles, and
 * each later tab holds a draggable pivot table for one style of the report. doRunRpt opens a
 * report, and doRunRptstyle also fills parameters from a calling report and queries on a worker
 * thread. Both rebuild thumbList and the style tabs in the same order. The tab change listener and
 * the thumbnail "edit" action set selectedStyleName, which export and print need; the column
 * dialogs use the selected tab, whose index minus one picks the style and its pane.
 */
package com.callebex.npserver.rptcenter.setup;

import com.google.gson.Gson;
import com.jidesoft.swing.JideSplitButton;
import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npclient.system.OpRunHepler;
import com.callebex.npserver.databridge.executor.DatabridgeRunContext;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.rptdatamodel.Databridgerptexector;
import com.callebex.npserver.databridge.rptdatamodel.setup.RptProgress;
import com.callebex.npserver.databridge.rptdatamodel.setup.RptsystemParam;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptparamWrap;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.rptcenter.RptcentMgr;
import com.callebex.npserver.rptcenter.pivottable.PivotcolumnWrap;
import com.callebex.npserver.rptcenter.pivottable.PivotetablePrinter;
import com.callebex.npserver.rptcenter.pivottable.Pivottable;
import com.callebex.npserver.rptcenter.pivottable.PivottableSetDatacolDialog;
import com.callebex.npserver.rptcenter.pivottable.classset.ClassDatabridgerptexector;
import com.callebex.npserver.rptcenter.pivottable.classset.PivottableSetClasscolDialog;
import com.callebex.npserver.rptcenter.pivottable.model.CallrptWrap;
import com.callebex.npserver.rptcenter.pivottable.model.PivottableEvent;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;
import com.callebex.npserver.rptcenter.pivottable.model.ProfitrateWrap;
import com.callebex.npserver.rptcenter.wrap.RptcentWrap;
import com.callebex.npserver.rptcenter.wrap.RptcentdirWrap;
import com.callebex.npserver.rptcenter.wrap.RptstyleWrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class RptcentRunFrame extends RptcentDesignFrame {
	/**
	 * Null until a style tab or thumbnail is chosen, and export and print stop with a message
	 * while it is null.
	 */
	private String selectedStyleName;// 选中的样式名
	JTabbedPane styleTabs;
	/**
	 * Kept parallel to rptcentWrap.rptstyles: element i belongs to style i and sits in tab i+1, so
	 * it must be rebuilt whenever the tabs are.
	 */
	Vector<Pivotetabledragpane> stylePivotPanes =new Vector<Pivotetabledragpane>();
	@Override
	protected void init() {
		Container cont = getContentPane();
		cont.setLayout(new BorderLayout());
		// The pane is switched out of design mode, and only the toolbar and the tab pane are
		// placed in the content pane.
		designPane=new DragableDesignPane();
		designPane.setDesignmodel(false);
		cont.add(this.createToolbar(), BorderLayout.NORTH);
		paramSplitPane=new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		this.disableF8(paramSplitPane);
		styleTabs=new JTabbedPane();
		cont.add(styleTabs,BorderLayout.CENTER);
		styleTabs.setFont(new Font("宋体", Font.PLAIN, 16));
		styleTabs.addChangeListener(new TabChangeListener());
		scrollPane = new JScrollPane(thumbList);
		// Tab 0 is always this thumbnail list, which is why every style index elsewhere is the tab
		// index minus one.
		styleTabs.addTab("所有样式", scrollPane);
	}
	/**
	 * 打开报表，并为每个样式建立tab
	 * @param dirWrap
	 * @param rptcentWrap
	 * @param file
	 */
	public void doRunRpt(RptcentdirWrap dirWrap,RptcentWrap rptcentWrap,File file){
		// The previous report's per-style operations are closed under the key
		// "stylename:reportid". This must run before rptcentWrap is replaced, or the ids of the
		// new report would be used.
		if (this.thumbList!=null){
			OpRunHepler runhelper = new OpRunHepler();
			for (RptstylethumbPane stylePane : thumbList.getThumbpanes()) {
				runhelper.closeOp(stylePane.getRptstyle().stylename+":"+this.rptcentWrap.id);
			}
			// Removing the listener stops the old list from sending "edit" actions to this frame
			// after it is freed.
			thumbList.removeActionlistener(this);
			thumbList.freeMemory();//释放资源
			thumbList=null;
		}
		this.dirWrap=dirWrap;
		this.rptcentWrap=rptcentWrap;
		this.datamodel=rptcentWrap.rptdatamodel;
		this.file=file;
		thumbList=new RptstylethumblistPane(false);
		this.thumbList.addActionlistener(this);
		this.thumbList.updateRptstyle(datamodel,rptcentWrap.rptstyles);
		this.scrollPane.setViewportView(thumbList);
		showStyledesignpane();
		this.resultModel=null;//清空结果集
		// Must follow the thumbList rebuild, because each tab looks up its style's thumbnail pane
		// in the new list.
		addStyleTabs(rptcentWrap);
	}

	/**
	 * 为每个样式都增加一个tab
	 * @param rptcentWrap
	 */
	private void addStyleTabs(RptcentWrap rptcentWrap) {
		// Removes every tab except tab 0, so repeated opens do not pile up style tabs.
		while(this.styleTabs.getTabCount()>1) {
			this.styleTabs.remove(1);
		}
		this.stylePivotPanes.clear();
		for (int i=0;i<rptcentWrap.rptstyles.size();i++) {
			RptstyleWrap style=rptcentWrap.rptstyles.get(i);
			//基于样式创建的创建交叉表
			RptstylethumbPane thumb=this.thumbList.getStylethumbpane(style.stylename);
			//创建一个支持拖拽的表格
			Pivotetabledragpane pivotdrag=new Pivotetabledragpane(thumb.getPivotcreator());
			JPanel panel=new JPanel();
			panel.setLayout(new BorderLayout());
			panel.add(pivotdrag,BorderLayout.CENTER);
			// Each tab gets its own action panel, but the buttons act on the currently selected
			// tab through styleTabs.getSelectedIndex().
			panel.add(this.createActionPanel(),BorderLayout.SOUTH);
			this.styleTabs.addTab(style.stylename,panel);
			this.stylePivotPanes.add(pivotdrag);
		}
	}
	private JPanel createActionPanel(){
		JPanel panel=new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEADING));
		panel.add(new JButton(new AbstractAction("设置列显示") {
			@Override
			public void actionPerformed(ActionEvent e) {
				showColumnSettings();
			}
		}));
		panel.add(new JButton(new AbstractAction("设置分类列显示") {
			@Override
			public void actionPerformed(ActionEvent e) {
				showClassColumnSettings();
			}
		}));

		// A click on the button exports with merged cells, and the drop-down item exports without
		// merging.
		JideSplitButton btnExport=new JideSplitButton(new AbstractAction("导出excel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				exportExcel(true);
			}
		});
		panel.add(btnExport);
		btnExport.add(new AbstractAction("导出不合并excel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				exportExcel(false);
			}
		});


		return panel;
	}
	/**
	 * Opens the report like doRunRpt, fills parameters from the caller, queries on a worker thread
	 * and then switches to the tab of styleName. dirWrap is the folder of callrpt.dirpath in the
	 * report tree (null when the tree lacks it), and file is the local copy under conf/ there.
	 */
	public void doRunRptstyle(RptcentWrap rptcentWrap,CallrptWrap callrpt,HashMap<String,String> callparamvalues,
	String styleName){
		// Same teardown as in doRunRpt, done while rptcentWrap still refers to the old report.
		if (this.thumbList!=null){
			OpRunHepler runhelper = new OpRunHepler();
			for (RptstylethumbPane stylePane : thumbList.getThumbpanes()) {
				runhelper.closeOp(stylePane.getRptstyle().stylename+":"+this.rptcentWrap.id);
			}
			thumbList.removeActionlistener(this);
			thumbList.freeMemory();//释放资源
			thumbList=null;
		}
		this.rptcentWrap=rptcentWrap;
		this.datamodel=rptcentWrap.rptdatamodel;
		// The path starts with the root's name, so the walk takes the subfolders after it.
		try {
			String[] dirnames=callrpt.dirpath.split("/");
			this.dirWrap=RptcentMgr.getInstance().getRootdir();
			// Example: dirpath "root/sales/monthly" gives ["root","sales","monthly"], and the walk
			// descends into "sales" then "monthly". If any step returns null, the loop stops and
			// dirWrap stays null, which later blocks export and save.
			for (int i=1;dirWrap!=null&&i<dirnames.length;i++) dirWrap=dirWrap.getSubdir(dirnames[i]);
		} catch (Exception ex) {
			logger.error("Error", ex);
		}
		// Example: dirpath "root/sales" and rptname "R1" give conf/root/sales/R1.rptcent.
		this.file=new File("conf/"+callrpt.dirpath,rptcentWrap.rptname+".rptcent");
		thumbList=new RptstylethumblistPane(false);  //不显示添加样式的元素--小缩略图
		this.thumbList.addActionlistener(this);
		this.thumbList.updateRptstyle(datamodel,rptcentWrap.rptstyles);
		this.scrollPane.setViewportView(thumbList);

		showStyledesignpane();   //设置显示大缩略图
		this.resultModel=null;//清空结果集
		addStyleTabs(rptcentWrap);

		final Userruninfo uinfo = ClientUserManager.getCurrentUser();
		RptsystemParam rptParam = new RptsystemParam(uinfo);
		// Both executors share this run context and this progress dialog, each through its own
		// ProgressCallback. Only the main executor gets the system parameters.
		final DatabridgeRunContext context=new DatabridgeRunContext();
		context.setUserinfo(uinfo);
		final RptProgress prgrs = new RptProgress(this);
		final Databridgerptexector exector = new Databridgerptexector();
		exector.setRuncontext(context);
		exector.setSystemparams(rptParam);
		exector.setRptdatamodel(datamodel);
		exector.setCallback(new ProgressCallback(prgrs));

		final ClassDatabridgerptexector classExector=new ClassDatabridgerptexector();
		classExector.setRuncontext(context);
		classExector.setRptdatamodel(datamodel);
		classExector.setCallback(new ProgressCallback(prgrs));

		// 设置参数值

		final HashMap<String,String> paramValues=new HashMap<String,String>();
		//根据自定义参数设置值
		for (RptparamWrap param:rptcentWrap.rptdatamodel.params) {
			// For each report parameter, the first query mapping whose target column equals the
			// name, ignoring case, supplies the value. Parameters without a mapping are left out
			// of the map.
			String paramname=param.paramname;
			//根据paramname找到传入的参数值
			for (Columnassignwrap assign:callrpt.queryinfos) {
				if (assign.targetcolname.equalsIgnoreCase(paramname)) {
					String srccolname=assign.srccolname;
					int pos=srccolname.indexOf("${");
					if (pos<0) {
						// A source with no "${" is used literally, so "A01" becomes the value.
						paramValues.put(paramname,srccolname);
					} else {
						// Example: "${custid}" takes the text between "${" and the last "}", and
						// the value becomes callparamvalues.get("custid").
						String callparamname=srccolname.substring(pos+2,srccolname.lastIndexOf("}"));
						paramValues.put(paramname,callparamvalues.get(callparamname));
					}
					break;
				}
			}
		}

		// Values are put into the parameter view before the query starts.
		designPane.bindParamvalue2view(paramValues);  //为参数信息设置值

		// The query runs off the UI thread and the views are updated on it. The previous result and
		// class models are freed first, so a rerun does not keep old data alive.
		Runnable task = new Runnable() {
			@Override
			public void run() {

				try {
					if (resultModel!=null){
						resultModel.freeMemory();//释放内存
						resultModel=null;
					}
					// Each class model's main and detail tables are freed and dropped before the
					// map is cleared, so the class executor starts with an empty map.
					if (datamodel.classmodels!=null){
						Iterator<String> iterator=datamodel.classmodels.keySet().iterator();
						while (iterator.hasNext()){

							String key=iterator.next();
							if (datamodel.classmodels.get(key)!=null) {
								datamodel.classmodels.get(key).classdm.freeMemory();
								datamodel.classmodels.get(key).classdm = null;
								datamodel.classmodels.get(key).classdtldm.freeMemory();
								datamodel.classmodels.get(key).classdtldm = null;
							}
						}
						datamodel.classmodels.clear();
					}
					// The main result is calculated before the class models.
					resultModel = exector.doCalcReport(paramValues);

					classExector.doCalcReport();

					// invokeAndWait keeps the worker waiting until the views are updated, so the
					// finally block closes the progress only after the data is shown.
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							thumbList.setProgif(prgrs);

							thumbList.setOrgdm(paramValues,resultModel);  //设置显示内容
							onDataretrieved();  //刷新列表数据
							// 切到report
							int idx = thumbList.getStylethumbpaneindex(styleName);  //查询样式的下标
							if (idx >= 0) {
								// Example: a style at thumbnail index 2 is shown in tab 3. A name
								// not found gives -1 and leaves the selected tab unchanged.
								styleTabs.setSelectedIndex(idx+1); //第一个tab是所有样式，样式tab从1开始
							}
						}
					});
				} catch (Exception ex) {
					logger.error("Error", ex);
					prgrs.close();
					// invokeAndWait wraps an exception thrown on the UI thread in
					// InvocationTargetException, so the message is taken from its cause.
					final String msg = (ex instanceof InvocationTargetException ? ex.getCause() : ex).getMessage();
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							CMessageDialog.errorMessage((Frame) null,"错误", msg);
						}
					});
				} finally {
					// Runs on success and on failure, and detaches the progress from the list
					// either way.
					prgrs.close();
					thumbList.setProgif(null);
				}
			}
		};
		// The worker is started before the progress is shown, and stopQuery is called on the
		// executor once show() returns.
		new Thread(task).start();
		prgrs.show();
		exector.stopQuery();
	}
	@Override
	protected JPanel createToolbar() {
		JPanel bar = new JPanel();
		bar.setLayout(new FlowLayout(FlowLayout.LEADING));
		bar.add(new JButton(new AbstractAction("查询 F8") {
			@Override
			public void actionPerformed(ActionEvent e) {
				doQuery();
			}
		}));
		bar.add(new JButton(new AbstractAction("打印") {
			@Override
			public void actionPerformed(ActionEvent e) {
				printPivot();
			}
		}));
		bar.add(new JButton(new AbstractAction("新建样式") {
			@Override
			public void actionPerformed(ActionEvent e) {
				String s = JOptionPane.showInputDialog("请输入新的样式名");
				// Cancel gives null and blank input gives an empty trim, and both leave without
				// changes.
				if (s==null||s.trim().length()==0) return;
				String t = s.trim();
				// An existing name is replaced only if the user confirms the overwrite.
				if (thumbList.isStyleexists(t) && !YesnoDialog.yesno("警告", "样式存在，是否覆盖？" +t)) {
					return;
				}
				//打开一个新的样式
				thumbList.newStyle(datamodel, t);
				// 打开一个设计模式
				openPivotDesigner(t);
				// The tabs are rebuilt from rptcentWrap.rptstyles so the new style gets its own
				// tab and pane.
				addStyleTabs(rptcentWrap);
			}
		}));
		bar.add(new JButton(new AbstractAction("保存 F9") {
			@Override
			public void actionPerformed(ActionEvent e) {
				doSave();
			}
		}));
		return bar;
	}


	/**
	 * 导出Excel格式文件
	 * @param mergeCell  是否合并单元格
	 */
	protected void exportExcel(boolean mergeCell) {
		// 检查权限
		Userruninfo uinfo = ClientUserManager.getCurrentUser();
		// The permission lookup needs the folder ids, so a report not found in the report tree
		// cannot be exported.
		if (dirWrap==null) {
			errorMessage("没有授权","报表菜单中没有报表所在的目录，不能导出");
			return;
		}
		// The export right is looked up from the folder chain, the folder, the report and the
		// current user's id and role.
		RptauthInfo auth = RptauthInfo.getAuth(dirWrap.parentdirids, dirWrap.dirid, rptcentWrap.id, uinfo.getUserid(), uinfo.getRoleid());
		if (!auth.exportflag) {
			errorMessage("没有授权","您没有导出授权，不能导出");
			return;
		}
		if (selectedStyleName==null) {
			errorMessage("错误","先点击选中打开一个样式再导出");
			return;
		}
		RptstylethumbPane stylethumbPane = this.thumbList.getStylethumbpane(this.selectedStyleName);

		XSSFWorkbook wb = new XSSFWorkbook(); //创建一个工作薄
		XSSFSheet sheet = wb.createSheet();
		try {
			setWaitcursor();
			Exporthelper exp = new Exporthelper();
			//导出的标题按当前样式名和报表名称设置
			String title = rptcentWrap.rptname + "_" + this.selectedStyleName; //导出标题 报表名称+样式名
			exp.exportExcel(stylethumbPane.pivotcreator ,wb,sheet,title,mergeCell);
		} catch (Exception ex) {
			logger.error("Error", ex);
			errorMessage("错误", ex.getMessage());
		} finally {
			setDefaultcursor();
		}
	}



	@Override
	protected void doSave() {
		File usefile=null;
		if (file != null) {
			usefile=file;
		}
		// Saving needs the report's folder for the upload that follows.
		if (dirWrap==null) {
			errorMessage("错误","报表菜单中没有报表所在的目录，不能保存");
			return;
		}
		// 保存
		try {
			setWaitcursor();
			File xdir = usefile.getParentFile();
			// Creates the conf folder chain on first save, so rptcentWrap.save can write the file.
			if (!xdir.exists()) xdir.mkdirs();
			// The report is written to the local file first, and that file is then uploaded under
			// dirWrap.
			rptcentWrap.save(usefile);
			// 上传
			RptcentFrame.doUpload(dirWrap,rptcentWrap,file);
		} catch (Exception ex) {
			logger.error("error", ex);
			CMessageDialog.errorMessage((Frame)null,"错误", ex.getMessage());
		} finally {
			setDefaultcursor();
		}
	}

	@Override
	protected void onDataretrieved() {
		// With no style thumbnails there is nothing to refresh.
		if (thumbList.getThumbpanes().size()==0) return;
		// Every style tab is refreshed, not only the selected one, because all of them show the
		// same result.
		for (Pivotetabledragpane p:this.stylePivotPanes) {
			p.dataChanged();
		}
	}

	// 选中某个样式
	void selectStyle(String stylename){
		// Set even if no tab carries this title, and then the selected tab stays as it was.
		selectedStyleName=stylename;
		//设置成相应的tab
		for (int i=0;i<this.styleTabs.getTabCount();i++) {
			// Tab titles are style names, so the first tab whose title is equal is selected.
			if (this.styleTabs.getTitleAt(i).equals(stylename)) {
				styleTabs.setSelectedIndex(i);
				//结束查找
				return;
			}
		}
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only "edit" is handled, and its source is expected to be the style's RptstyleWrap.
		if (e.getActionCommand().equals("edit")) {
			RptstyleWrap style = (RptstyleWrap) e.getSource();
			selectStyle(style.stylename);
		}
	}
	@Override
	void bindShortcuts() {
		super.bindShortcuts();
		JComponent c = (JComponent) getContentPane();
		c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}
	@Override
	protected void uninstallHotkey() {
		super.uninstallHotkey();
		JComponent c = (JComponent) getContentPane();
		InputMap imap = c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Adds removal of the F7 binding to the parent's hotkey cleanup.
		imap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0, false));
	}
	class TabChangeListener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			int idx = styleTabs.getSelectedIndex()-1;//第一个tab是所有样式
			// Tab 0 has no style, so selecting it keeps the previous selectedStyleName.
			if (idx < 0) return;
			selectedStyleName=rptcentWrap.rptstyles.get(idx).stylename;
		}
	}
	//设置列显示界面
	private void showColumnSettings() {
		//先获取生成的DM
		int idx = styleTabs.getSelectedIndex()-1;//第一个tab是所有样式
		// Nothing happens while tab 0 is selected.
		if (idx < 0) return;
		Pivotetabledragpane pv =this.stylePivotPanes.get(idx);
		Pivottablemodel pvmodel=pv.creator.getPivotmodel();
		//设置显示界面
		PivottableSetDatacolDialog dialog = new PivottableSetDatacolDialog(this,"设置列显示界面",pvmodel);
		dialog.pack();
		dialog.setVisible(true);
		//读取每个DM设置到对应的模型中
		if (dialog.isOk()) {
			DBTableModel arearowdm=dialog.getResult("arearows");
			DBTableModel areacoldm=dialog.getResult("areacols");
			DBTableModel datacoldm=dialog.getResult("datacols");
			DBTableModel alldm=dialog.getResult("all");
			//行列都设置成相应的顺序
			updateColumnList(pvmodel.arearows,alldm,arearowdm);
			updateColumnList(pvmodel.areacols,alldm,areacoldm);
			updateColumnList(pvmodel.datacols,alldm,datacoldm);
			// Fires the change event so views of this pivot model redraw with the new column
			// layout.
			pvmodel.firePropchanged(PivottableEvent.createEvent("pivottablechanged"));
		}
	}
	//设置分类列显示界面
	private void showClassColumnSettings() {
		//先获取生成的DM
		int idx = styleTabs.getSelectedIndex()-1;//第一个tab是所有样式
		if (idx < 0) return;
		Pivotetabledragpane pv =this.stylePivotPanes.get(idx);
		Pivottablemodel pvmodel=pv.creator.getPivotmodel();
		boolean isclassrel=false;
		//遍历所有的对应列查看是否有分类的关联
		for (int i=0;i<pvmodel.rptdatamodel.columns.size();i++) {
			DBColumnInfo col=pvmodel.rptdatamodel.columns.get(i);
			if (col.getClassrelatetype()!=null&&col.getClassrelatetype().trim().length()>0) {
				isclassrel=true;
				break;
			}
		}
		if (isclassrel==false) {
			infoMessage("提示","没有设置分类，请到报表结果列定义中去设置分类关联类型!");
			return;
		}
		//设置显示界面
		PivottableSetClasscolDialog dialog = new PivottableSetClasscolDialog(this,"设置分类列显示",pvmodel);
		dialog.pack();
		dialog.setVisible(true);
		//读取每个DM设置到对应的模型中
		if (dialog.isOk()) {
			dialog.getResult();
			pvmodel.firePropchanged(PivottableEvent.createEvent("pivottablechanged"));
		}
	}

	/**
	 * 根据dm进行列集合的更新
	 * @param columns
	 * @param alldm
	 * @param dm
	 */
	private void updateColumnList(Vector<PivotcolumnWrap> columns, DBTableModel alldm,DBTableModel dm) {
		// 找到旧的元素集合
		Vector<PivotcolumnWrap> olds=new Vector<PivotcolumnWrap>();
		for (PivotcolumnWrap wrap:columns) {
			olds.add(wrap);
		}
		columns.clear();
		//重新设置列，并保留原来的列项
		for (int i=0;i<dm.getRowCount();i++) {
			String colname=dm.getItemValue(i,"colname");
			boolean isexisteds=false;
			for (PivotcolumnWrap wrap:olds) {
				if (colname.equals(wrap.columnname)) {
					columns.add(wrap);
					// 取得拖动列界面设置的排序字段和排序方式
					if(dm.getColumnindex("sortcolname")>=0){
						wrap.sortcolname = dm.getItemValue(i, "sortcolname");
						wrap.sortmethod = dm.getItemValue(i,"sortmethod");
					}
					setExtendprop(dm,i,wrap);
					isexisteds=true;
					break;
				}
			}
			//新加的列
			if (isexisteds==false) {
				// A new column takes its type and title from the first matching row of alldm. If
				// no row is found, the column is skipped.
				int[] searchRow = alldm.searchByindex(new String[]{colname});
				if (searchRow != null) {
					PivotcolumnWrap wrap=new PivotcolumnWrap();
					wrap.columnname=colname;
					wrap.coltype=alldm.getItemValue(searchRow[0],"coltype");
					wrap.title=alldm.getItemValue(searchRow[0],"title");
					if(dm.getColumnindex("sortcolname")>=0) {

						wrap.sortcolname = dm.getItemValue(i,"sortcolname");
						wrap.sortmethod = dm.getItemValue(i,"sortmethod");
					}
					columns.add(wrap);
					//设置其它扩展字段
					setExtendprop(dm,i,wrap);
				}
			}
		}
	}
	/**
	 * 设置其它扩展字段
	 * @param pcmodel  模型
	 * @param rowid
	 * @param newpc  列对象
	 */
	protected void setExtendprop(DBTableModel pcmodel, int rowid, PivotcolumnWrap newpc) {
		// The gstring column holds JSON for the profit-rate settings, and Gson turns a null string
		// into a null profitrate. Without that column, profitrate is left unchanged.
		if (pcmodel.getColumnindex("gstring")>=0) {
			String str=pcmodel.getItemValue(rowid,"gstring");
			Gson g = new Gson();
			newpc.profitrate= g.fromJson(str,ProfitrateWrap.class);
		}
	}
	/**
	 * 打印
	 */
	void printPivot() {
		// Printing needs a selected style, as exporting does.
		if (selectedStyleName == null) {
			errorMessage("错误", "先点击选中打开一个样式再打印");
			return;
		}
		RptstylethumbPane stylethumbPane = this.thumbList.getStylethumbpane(this.selectedStyleName);
		Pivottable pt = stylethumbPane.getPivottable();

		PivotetablePrinter  printer=new PivotetablePrinter (pt);
		try {
			printer.sendPrinter();
		} catch (Exception e) {
			errorMessage("error", e.getMessage());
		}

	}
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// On closing, the frame's operation node is closed and removed through the client frame's
		// run helper, by this frame's op id.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			Clientframe.getClientframe().getRunHelper().CloseAndRemovenode(getOpid());
		}
	}

}
