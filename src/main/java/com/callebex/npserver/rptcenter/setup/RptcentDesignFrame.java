/*
 * Provides a Swing frame for maintaining one report-center definition: a menu tree on the left
 * edits the bound report data model, and the right side becomes a vertical split with a query
 * button above a scrollable list of style thumbnails. doDesignRpt loads a definition and rebinds
 * the tree, the thumbnail list and the parameter layout. doSave writes that definition to its
 * file, asking for a location on the first save, and then notifies designCallback. doQuery saves,
 * collects parameter values in a modal QueryDialog that hosts the shared designPane, and stores
 * them in conf/databridgerpt.properties. It then runs the data extractor and the class extractor
 * on a worker thread while a progress dialog blocks, and hands the result to the thumbnail list.
 * Saving, querying and style editing all read rptcentWrap and thumbList, so doDesignRpt must run
 * first.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.env.Configer;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CFormatTextField;
import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.HovListener;
import com.callebex.np.gui.control.HovcondIF;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.gui.ste.Hovdefine;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.download.MThreadDownloadhelper;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npclient.system.OpRunHepler;
import com.callebex.npserver.databridge.executor.DatabridgeRunContext;
import com.callebex.npserver.databridge.rptdatamodel.Databridgerptexector;
import com.callebex.npserver.databridge.rptdatamodel.RptcalccbIF;
import com.callebex.npserver.databridge.rptdatamodel.setup.RptProgress;
import com.callebex.npserver.databridge.rptdatamodel.setup.Rptmenutree;
import com.callebex.npserver.databridge.rptdatamodel.setup.RptsystemParam;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptparamWrap;
import com.callebex.npserver.rptcenter.pivottable.PivottabledesignFrame;
import com.callebex.npserver.rptcenter.pivottable.classset.ClassDatabridgerptexector;
import com.callebex.npserver.rptcenter.wrap.RptcentWrap;
import com.callebex.npserver.rptcenter.wrap.RptcentdirWrap;
import com.callebex.npserver.rptcenter.wrap.RptstyleWrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

/**
 * 报表系统维护
 */
public class RptcentDesignFrame extends COpframe implements RptcentdesignIF,
		ActionListener, PropertyChangeListener {

	/**
	 * Report data model being edited, taken from rptcentWrap.rptdatamodel in doDesignRpt or
	 * replaced by newRptdatamodel; the tree, both executors and the parameter code all read it.
	 */
	DatabridgerptdatamodelWrap datamodel = null;
	/**
	 * Directory and definition from doDesignRpt, passed back unchanged to designCallback.onSaved
	 * after each save.
	 */
	RptcentdirWrap dirWrap = null;
	RptcentWrap rptcentWrap = null;
	Category logger = Category
			.getInstance(RptcentDesignFrame.class);
	/**
	 * Created on the first save that has no target file, then reused so later dialogs keep their
	 * filter and last directory.
	 */
	JFileChooser fileChooser = null;
	/**
	 * Target of doSave; null makes the next save ask for a location, and a chosen location is
	 * remembered here.
	 */
	File file;
	JSplitPane mainSplitPane = null;
	private Rptmenutree menuTree;
	RptdesignCbIF designCallback = null;
	/**
	 * Result of the last main query; the next query frees it before it runs again.
	 */
	DBTableModel resultModel;
	/**
	 * Null until doDesignRpt builds it; it is replaced, and the old one freed, each time a
	 * definition is opened.
	 */
	RptstylethumblistPane thumbList = null;
	/**
	 * Holds one editor per parameter; it is shown inside QueryDialog, and its values feed the
	 * queries and helper conditions.
	 */
	DragableDesignPane designPane;
	/**
	 * 右边的panel为上下分割的。上面的panel显示查询按钮,下面的panel显示样式列表
	 */
	JSplitPane paramSplitPane = null;
	/**
	 * Rebuilt by layoutParams with one entry per parameter in list order; helper fills, value
	 * loading and value saving all search it.
	 */
	Vector<DBColumnDisplayInfo> displayInfos = null;
	JScrollPane scrollPane;
	/**
	 * Row limit passed to the main executor in doQuery; it starts at 1000.
	 */
	private CNumberTextField maxRowField;

	/**
	 * init must build the components before bindShortcuts looks up the content pane's key maps.
	 */
	public RptcentDesignFrame() {
		init();
		bindShortcuts();
	}

	protected void init() {
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(createToolbar(), BorderLayout.NORTH);
		mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		contentPane.add(mainSplitPane, BorderLayout.CENTER);
		// disableF8 lets F8 pass through the split panes so the content pane's test shortcut
		// receives it.
		disableF8(mainSplitPane);
		mainSplitPane.setLeftComponent(createTreePanel());
		// Placeholder until showStyledesignpane swaps in paramSplitPane.
		mainSplitPane.setRightComponent(new JPanel());
		mainSplitPane.setDividerLocation(300);
		designPane = new DragableDesignPane();
		designPane.setDesignmodel(false);
		// 创建右边的panel
		paramSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		disableF8(paramSplitPane);
		// Zero is temporary; showStyledesignpane sets the real divider from the lowest parameter
		// position.
		paramSplitPane.setDividerLocation(0);
		// 查询按钮
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEADING));
		panel.add(new JButton(new AbstractAction("查询") {
			public void actionPerformed(ActionEvent e) {
				doQuery();
			}
		}));
		paramSplitPane.setLeftComponent(panel);
		// thumbList is still null here, so the viewport starts empty until doDesignRpt sets it.
		scrollPane = new JScrollPane(thumbList);
		paramSplitPane.setRightComponent(scrollPane);
	}

	/**
	 * Called from init after mainSplitPane exists, because the tree keeps a reference to that
	 * split pane.
	 */
	JPanel createTreePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		menuTree = new Rptmenutree();
		menuTree.setCentersplitpane(mainSplitPane);
		panel.add(new JScrollPane(menuTree), BorderLayout.CENTER);
		return panel;
	}

	/**
	 * getRowCount is evaluated again on each pass, and expanding a row adds its children below it,
	 * so nested levels also open as the loop moves down.
	 */
	public void bind() {
		menuTree.bind(datamodel);
		for (int i = 0; i < menuTree.getRowCount(); i++) {
			menuTree.expandRow(i);
		}
		menuTree.setSelectionRow(0);
	}

	public Dimension getPreferredSize() {
		return new Dimension(1024, 800);
	}

	protected JPanel createToolbar() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEADING));
		panel.add(Box.createHorizontalStrut(30));
		panel.add(new JButton(new AbstractAction("新建样式") {
			public void actionPerformed(ActionEvent e) {
				// Cancel returns null and blank input is ignored; the trimmed name is used both
				// for the existence check and for the new style.
				String s = JOptionPane.showInputDialog("请输入新的样式名");
				if (s == null || s.trim().length() == 0)
					return;
				s = s.trim();
				if (thumbList.isStyleexists(s)) {
					boolean yesno = YesnoDialog.yesno("警告", "样式存在，是否覆盖？" + s);
					if (!yesno)
						return;
				}
				// 新增一个样式
				thumbList.newStyle(datamodel, s);
				openPivotDesigner(s);
			}
		}));
		panel.add(new JButton(new AbstractAction("报表测试") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Selects the tree root before the parameter panel is shown for a test run.
				TreePath tp = new TreePath(menuTree.getModel().getRoot());
				menuTree.setSelectionPath(tp);
				showStyledesignpane();
			}
		}));
		panel.add(new JButton(new AbstractAction("保存 F9") {
			public void actionPerformed(ActionEvent e) {
				doSave();
			}
		}));
		// 增加最大记录数
		panel.add(new JLabel("测试最大记录数"));
		maxRowField = new CNumberTextField(0);
		maxRowField.setPreferredSize(new Dimension(80, 30));
		panel.add(maxRowField);
		// Default test limit; doQuery parses this text as an int.
		maxRowField.setValue("1000");
		return panel;
	}

	protected void doSave() {
		// Commits pending tree edits before the model is checked and written.
		menuTree.confirm();
		if (datamodel == null) {
			return;
		}
		menuTree.confirm();
		if (rptcentWrap.rptname.length() == 0) {
			CMessageDialog.errorMessage((Frame) null, "错误", "输入报表名");
			return;
		}
		// Keeps the data model name equal to the report name; this name is also the chooser's
		// default file name and the key prefix for stored parameter values.
		rptcentWrap.rptdatamodel.datamodelname = rptcentWrap.rptname;
		File fileToSave = null;
		if (file != null)
			fileToSave = file;
		else {
			if (fileChooser == null) {
				fileChooser = new JFileChooser(new File("."));
				fileChooser.setFileFilter(new RptcentfileFilter());
			}
			fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
			fileChooser.setSelectedFile(new File(datamodel.datamodelname
					+ ".rptcent"));
			int ret = fileChooser.showDialog(this, "保存");
			if (ret != JFileChooser.APPROVE_OPTION)
				return;
			fileToSave = fileChooser.getSelectedFile();
			// The extension check ignores case, so "Sales.RPTCENT" is kept as it is, while "sales"
			// becomes "sales.rptcent".
			if (!fileToSave.getName().toLowerCase().endsWith(".rptcent")) {
				fileToSave = new File(fileToSave.getParentFile(), fileToSave
						.getName()
						+ ".rptcent");
			}
			// Remembered so the next F9 writes to the same file without asking again.
			file = fileToSave;
		}
		try {
			setWaitcursor();
			// 保存到文件中
			if (!fileToSave.getParentFile().exists()) {
				fileToSave.getParentFile().mkdirs();
			}
			rptcentWrap.save(fileToSave);
			// 调用callBack
			if (designCallback != null) {
				// file equals fileToSave at this point, so the callback receives the file that was
				// just written.
				designCallback.onSaved(dirWrap, rptcentWrap, file);
			}

		} catch (Exception e) {
			// On failure the tree is not told the save succeeded; the return skips
			// menuTree.onSaved, and finally still restores the cursor.
			logger.error("error", e);
			CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());
			return;
		} finally {
			setDefaultcursor();
		}
		menuTree.onSaved();
	}

	protected void doQuery() {
		// Saves the current definition before collecting parameters for the run.
		doSave();
		Userruninfo uif = ClientUserManager.getCurrentUser();
		RptsystemParam systemParam = new RptsystemParam(uif);
		HashMap paramValues = new HashMap();

		// 分析参数
		QueryDialog queryDialog = new QueryDialog();
		queryDialog.pack();
		queryDialog.setVisible(true);
		if (!queryDialog.isOk())
			return;
		// Values are gathered only when the model declares parameters; saveParamValues returning
		// false, because a required value is missing, stops the run before anything executes.
		if (datamodel.params.size() > 0) {
			if (!saveParamValues())
				return;
			designPane.buildParamsvalues(paramValues);
		}
		DatabridgeRunContext runContext = new DatabridgeRunContext();
		runContext.setUserinfo(uif);
		final RptProgress progif = new RptProgress(this);
		final Databridgerptexector exector = new Databridgerptexector();
		exector.setRuncontext(runContext);
		exector.setSystemparams(systemParam);
		exector.setRptdatamodel(datamodel);
		// Both executors report to the same progress dialog, each through its own callback.
		exector.setCallback(new ProgressCallback(progif));
		if (maxRowField != null)
			exector.setMaxrowcount(Integer.parseInt(maxRowField.getText()));

		final ClassDatabridgerptexector classExector = new ClassDatabridgerptexector();
		classExector.setRuncontext(runContext);
		classExector.setRptdatamodel(datamodel);
		classExector.setCallback(new ProgressCallback(progif));

		// 启动一个线程处理过程

		Runnable task = new Runnable() {
			public void run() {
				try {
					// Releases the previous result and every class model's summary and detail
					// models before the map is cleared, so old results are not kept while new ones
					// are computed.
					if (resultModel != null) {
						resultModel.freeMemory();
						resultModel = null;
					}
					// 清理结果
					if (datamodel.classmodels != null) {
						Iterator rpt = datamodel.classmodels.keySet()
								.iterator();
						while (rpt.hasNext()) {
							String rptname = (String) rpt.next();
							if (datamodel.classmodels.get(rptname) != null) {
								datamodel.classmodels.get(rptname).classdm
										.freeMemory();
								datamodel.classmodels.get(rptname).classdm = null;
								datamodel.classmodels.get(rptname).classdtldm
										.freeMemory();
								datamodel.classmodels.get(rptname).classdtldm = null;
							}
						}
						datamodel.classmodels.clear();
					}
					// The main report runs first with the collected values; the class executor
					// runs after it against the same data model.
					resultModel = exector.doCalcReport(paramValues);
					classExector.doCalcReport();
					thumbList.setProgif(progif);
					// The thumbnail list receives both the parameter values and the new result,
					// then onDataretrieved rebuilds the parameter panel.
					thumbList.setOrgdm(paramValues, resultModel);
					onDataretrieved();
				} catch (Exception e) {
					logger.error("Error", e);
					progif.close();
					CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());
					return;
				} finally {
					// Runs after success and after failure alike, so the progress dialog is closed
					// and the list stops reporting to it.
					progif.close();
					thumbList.setProgif(null);
				}
			}
		};
		Thread tread = new Thread(task);
		tread.start();
		// 运行过程，模式对话框，直到运行结束
		progif.show();
		exector.stopQuery();
	}

	protected void newRptdatamodel() {
		String datamodelname = JOptionPane.showInputDialog(this, "新建报表名称",
				"新建报表名称");
		// Cancel or a blank name leaves the current model in place.
		if (datamodelname == null)
			return;
		datamodelname = datamodelname.trim();
		if (datamodelname.length() == 0)
			return;
		datamodel = new DatabridgerptdatamodelWrap();
		datamodel.datamodelname = datamodelname;
		// Clearing file makes the next save ask for a location, so the previous file is not
		// overwritten.
		file = null;
		bind();
	}

	void bindShortcuts() {
		JComponent jc = (JComponent) getContentPane();
		InputMap inputMap;
		ActionMap actionMap;
		// Bound on the content pane with the ancestor condition, so F9 and F8 work while focus is
		// anywhere inside the frame.
		inputMap = jc.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, false), "save");
		actionMap = jc.getActionMap();
		actionMap.put("save", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doSave();
			}
		});
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, false), "test");
		actionMap = jc.getActionMap();
		actionMap.put("test", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doQuery();
			}
		});
	}

	/**
	 * Removes the F9 and F8 keystrokes from the content pane's focused-window map after the base
	 * class has removed its own hotkeys.
	 */
	protected void uninstallHotkey() {
		super.uninstallHotkey();
		JComponent jc = (JComponent) getContentPane();
		InputMap jm = jc.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

		KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, false);
		jc.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(key);

		key = KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, false);
		jc.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(key);

	}

	/**
	 * 从服务器上下载模板文件
	 */
	public static DatabridgerptdatamodelWrap downloadRptmodel(String rptmodelname)
			throws Exception {
		// Static and independent of frame state: it downloads conf/数据桥报表/<name>.rptmodel, creating
		// the directory if needed, and parses the downloaded file.
		MThreadDownloadhelper downloadhelper = new MThreadDownloadhelper();
		String ceventName = "databridgerpt:下载数据桥报表提取";
		ParamCommand paramCommand = new ParamCommand();
		paramCommand.addParam("rptmodelname", rptmodelname);
		File destDir = new File("conf/数据桥报表");
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		File datamodelFile = new File(destDir, rptmodelname + ".rptmodel");
		boolean result = downloadhelper.download((Frame) null, "下载", ceventName,
				paramCommand, destDir, datamodelFile.getName());
		// A failed download becomes an exception carrying the helper's error message, so callers
		// never receive a partial model.
		if (!result) {
			throw new Exception(downloadhelper.getErrormessage());
		}
		return DatabridgerptdatamodelWrap.create(datamodelFile);

	}

	/**
	 * Mapping F8 to an action name that has no action means the key is not consumed here and
	 * continues up to the content pane's test binding.
	 */
	void disableF8(JComponent jc) {
		jc.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, false), "nothing");
	}

	// 查询过程中的回调
	class ProgressCallback implements RptcalccbIF {

		RptProgress progress;

		public ProgressCallback(RptProgress progress) {
			super();
			this.progress = progress;
		}

		public void message(String s) {
			progress.appendMessage(s);
		}

		public void finished(int returnCode) {
		}

	};

	/**
	 * 打开模板
	 */
	public void doDesignRpt(RptcentdirWrap dir, RptcentWrap rptcentWrap,
			File file) {
		// Closes the pivot designers of the old styles using the old rptcentWrap id; this must
		// happen before rptcentWrap is replaced, or the op ids would not match.
		if (thumbList != null) {
			// 关闭所有的其已打开的报表
			OpRunHepler opRunHepler = new OpRunHepler();
			for (RptstylethumbPane thumbPane : thumbList.getThumbpanes()) {
				opRunHepler.closeOp(thumbPane.getRptstyle().stylename + ":"
						+ this.rptcentWrap.id);
			}
			// Detached before freeing, so a list that is being discarded no longer sends edit
			// actions to this frame.
			thumbList.removeActionlistener(this);
			thumbList.freeMemory();
			thumbList = null;
		}
		this.dirWrap = dir;
		this.rptcentWrap = rptcentWrap;
		this.datamodel = rptcentWrap.rptdatamodel;
		menuTree.bind(this.datamodel);
		this.file = file;
		menuTree.setSelectionRow(0);
		// The new list reports style "edit" actions to actionPerformed, which opens the pivot
		// designer.
		thumbList = new RptstylethumblistPane(true);
		thumbList.addActionlistener(this);
		thumbList.updateRptstyle(datamodel, rptcentWrap.rptstyles);
		scrollPane.setViewportView(thumbList);
		showStyledesignpane();
		// Cleared so a result from the previous definition is not handed to the new one.
		resultModel = null;
	}

	public RptdesignCbIF getDesigncbif() {
		return designCallback;
	}

	public void setDesigncbif(RptdesignCbIF designcbif) {
		this.designCallback = designcbif;
	}

	void openPivotDesigner(String stylename) {
		// Op id is the style name and the report id, for example style "sales" of report 7 gives
		// "sales:7".
		String opid = stylename + ":" + rptcentWrap.id;
		final PivottabledesignFrame opframe = new PivottabledesignFrame(
				rptcentWrap, thumbList, stylename, this);
		opframe.pack();
		OpRunHepler opRunHepler = new OpRunHepler();
		// Any designer already running under the same id is closed first, so each style of a
		// report has at most one designer open.
		opRunHepler.closeOp(opid);
		opRunHepler.runInternalOp(opid, stylename, opframe);

	}

	public void propertyChange(PropertyChangeEvent evt) {
	}

	/**
	 * Saves the whole definition and then refreshes the thumbnails from the saved style list.
	 */
	@Override
	public void saveStyle(String stylename) {
		doSave();
		thumbList.updateRptstyle(datamodel, rptcentWrap.rptstyles);

	}

	public void actionPerformed(ActionEvent e) {
		// The thumbnail list sends "edit" with the style wrapper as the event source; all other
		// commands are ignored.
		if (e.getActionCommand().equals("edit")) {
			RptstyleWrap style = (RptstyleWrap) e.getSource();
			// 设计模板
			openPivotDesigner(style.stylename);
		}
	}

	/**
	 * 显示参数设计panel
	 */
	protected void showStyledesignpane() {
		// Rebuilds the parameter editors and reloads their values each time the panel is shown,
		// including after every query.
		layoutParams(designPane);
		if (mainSplitPane != null) {
			// The current divider position is read first and put back after the swap, so replacing
			// the right component does not move the tree's width.
			int dividerLocation = mainSplitPane.getDividerLocation();
			mainSplitPane.setRightComponent(paramSplitPane);
			mainSplitPane.setDividerLocation(dividerLocation);
		}
		// The top part is made just tall enough for the lowest parameter, plus 2 pixels.
		paramSplitPane.setDividerLocation(rptcentWrap.rptdatamodel
				.getMaxparamy() + 2);
	}

	DBColumnDisplayInfo createDisplayInfo(RptparamWrap param) {
		DBColumnDisplayInfo displayInfo = null;
		// When "分类" appears after the first character of the input method, the editor is plain
		// text, and paramtype and withtime are not used.
		if (param.inputmethod.indexOf("分类") > 0) {// 以分类为主的参数录入方式,直接用varchar类型
			displayInfo = new DBColumnDisplayInfo(param.paramname, "varchar",
					param.paramname);
		} else {
			displayInfo = new DBColumnDisplayInfo(param.paramname,
					param.paramtype, param.paramname);
			displayInfo.setWithtime(param.withtime);
		}
		// Read-only parameters are also disabled, so the user cannot change them.
		if (param.readonly) {
			displayInfo.setReadonly(true);
			displayInfo.setEnable(false);
		}
		displayInfo.setEditcomptype(param.editcomptype);
		// Combo box items come from the first non-blank source, in this order: system list, then
		// SQL list, then inline list.
		if (displayInfo.getEditcomptype().equals("combobox")) {
			if (param.sysddl != null && param.sysddl.trim().length() > 0) {
				displayInfo.setSystemddl(param.sysddl);
			} else if (param.sqlddl != null && param.sqlddl.trim().length() > 0) {
				// The SQL list needs at least three colon-separated parts, and the first three are
				// used; with fewer parts the combo box gets no source.
				String[] sqlddlarg = param.sqlddl.split(":");
				if (sqlddlarg.length >= 3) {
					displayInfo.setSqlDdl(sqlddlarg[0], sqlddlarg[1],
							sqlddlarg[2]);
				}
			} else if (param.ddl != null && param.ddl.trim().length() > 0) {
				String[] ddlitems = param.ddl.split(":");
				// Reads alternating item and value pairs, for example "a:1:b:2" gives (a,1) and
				// (b,2); in "a:1:b" the final i++ reaches 3, which is past the last index, so "b"
				// is dropped.
				for (int i = 0; i < ddlitems.length; i++) {
					String item = ddlitems[i];
					i++;
					if (i > ddlitems.length - 1)
						break;
					String value = ddlitems[i];
					displayInfo.addComboxBoxItem(item, value);
				}
			}
		}

		// A helper class name turns on the helper: its column pairs are copied, and one HovAction
		// both listens for results and supplies the where condition.
		if (param.hovclassname.length() > 0) {
			Hovdefine hovdefine = new Hovdefine(param.hovclassname,
					param.paramname);
			HashMap colmap = param.getColumnmap();
			Iterator iter = colmap.keySet().iterator();
			while (iter.hasNext()) {
				String from = (String) iter.next();
				String to = (String) colmap.get(from);
				hovdefine.putColpair(from, to);
			}
			displayInfo.setHovdefine(hovdefine);

			HovAction hovAction = new HovAction(displayInfo, param);
			displayInfo.setHovlistener(hovAction);
			displayInfo.setHovcondif(hovAction);
			// F12 in the editor opens the helper dialog through a separate HovAction bound in the
			// editor's action map.
			displayInfo.getEditComponent().getInputMap(
					JComponent.WHEN_FOCUSED).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, false), "hov");
			displayInfo.getEditComponent().getActionMap().put("hov",
					new HovAction(displayInfo, param));

		}
		if (param.mustflag) {// 必须输入
			// Required parameters get a not-null row check on the editor; saveParamValues checks
			// them again before a query runs.
			displayInfo.getRowcheck().setChecktype(
					DBColumnDisplayInfo.ROWCHECK_NOTNULL);
		}

		return displayInfo;
	}

	/**
	 * 帮助器
	 */
	class HovAction extends AbstractAction implements HovListener, HovcondIF {
		RptparamWrap paramWrap;
		DBColumnDisplayInfo displayInfo;

		public HovAction(DBColumnDisplayInfo displayInfo, RptparamWrap param) {
			this.displayInfo = displayInfo;
			this.paramWrap = param;
		}

		/**
		 * hovcolname holds colon-separated "from,to" pairs; each pair needs a comma, or the
		 * substring call throws.
		 */
		public void on_hov(DBColumnDisplayInfo dispinfo, DBTableModel result) {
			String[] cps = paramWrap.hovcolname.split(":");
			for (int i = 0; cps != null && i < cps.length; i++) {
				String cp = cps[i];
				int dotpos = cp.indexOf(",");
				String from = cp.substring(0, dotpos);
				String to = cp.substring(dotpos + 1);
				StringBuffer sb = new StringBuffer();
				// Joins the from column over all result rows with commas, for example rows A and B
				// give "A,B".
				for (int row = 0; row < result.getRowCount(); row++) {
					String v = result.getItemValue(row, from);
					if (sb.length() > 0)
						sb.append(",");
					sb.append(v);
				}
				String vs = sb.toString();
				// 设置值
				for (DBColumnDisplayInfo info : displayInfos) {
					// The target is matched by column name, ignoring case; only text-field editors
					// receive the joined value.
					if (info.getColname().equalsIgnoreCase(to)) {
						if (info.getEditComponent() instanceof CFormatTextField) {
							CFormatTextField field = (CFormatTextField) info
									.getEditComponent();
							if (field instanceof CFormatTextField) {
								field.setValue(vs);
							}
						}
					}
				}
			}
		}

		public void gainFocus(DBColumnDisplayInfo dispinfo) {
		}

		public void lostFocus(DBColumnDisplayInfo dispinfo) {
		}

		/**
		 * The condition is built from the current editor values and the user's system parameters;
		 * on error a message is shown and an empty condition is returned.
		 */
		public String getHovOtherWheres(String colname) {
			String otherwheres = paramWrap.hovotherwheres;
			try {
				Userruninfo ui = ClientUserManager.getCurrentUser();
				RptsystemParam rptsystemParam = new RptsystemParam(ui);
				HashMap paramsvalues = new HashMap();
				designPane.buildParamsvalues(paramsvalues);
				return Databridgerptexector.buildSelectsql(datamodel,
						otherwheres, paramsvalues, rptsystemParam);
			} catch (Exception e) {
				CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());
				return "";
			}
		}

		public void invokeMultimdehov(String colname) {
			try {
				// Loads the helper class by name through DefaultNPParam.classloader and creates a
				// new instance for each call.
				CHovBase hovbase = (CHovBase) Class.forName(
						paramWrap.hovclassname, true, DefaultNPParam.classloader)
						.newInstance();
				;
				String title = hovbase.getDesc();

				DBTableModel result = hovbase.showDialog((Frame) null, title, "", "",
						getHovOtherWheres(colname));
				// A null result means the dialog was cancelled, and no field is changed.
				if (result == null)
					return;
				result = hovbase.getMultiResult();
				String[] cps = paramWrap.hovcolname.split(":");
				for (int i = 0; cps != null && i < cps.length; i++) {
					StringBuffer sb = new StringBuffer();
					for (int row = 0; row < result.getRowCount(); row++) {
						String cp = cps[i];
						int dotpos = cp.indexOf(",");
						String from = cp.substring(0, dotpos);
						String to = cp.substring(dotpos + 1);
						// The target is written after every row with the text joined so far, for
						// example "A" and then "A,B", so it ends with all rows.
						String v = result.getItemValue(row, from);
						if (sb.length() > 0)
							sb.append(",");
						sb.append(v);
						// 设置值
						for (DBColumnDisplayInfo info : displayInfos) {
							if (info.getColname().equalsIgnoreCase(to)) {
								if (info.getEditComponent() instanceof CFormatTextField) {
									CFormatTextField field = (CFormatTextField) info
											.getEditComponent();
									if (field instanceof CFormatTextField) {
										field
												.setValue(sb.toString());
									}
								}
							}
						}
					}

				}
			} catch (Exception e) {
				CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());
			}
		}

		/**
		 * The helper may be opened for any column.
		 */
		public boolean canInvokehov(String colname) {
			return true;
		}

		/**
		 * Runs on F12 from the editor's action map.
		 */
		public void actionPerformed(ActionEvent e) {
			displayInfo.showHovDialog();
		}

	}

	/**
	 * 布局参数在面板上
	 */
	void layoutParams(DragableDesignPane designPane) {
		// Clears the old editors and starts a new displayInfos list, so entries from an earlier
		// layout are not searched again.
		designPane.clear();
		displayInfos = new Vector<DBColumnDisplayInfo>();
		int y = 5;
		int x = 5;
		Vector<RptparamWrap> params = rptcentWrap.rptdatamodel.params;
		HashMap paramposmap = rptcentWrap.rptdatamodel.paramposmap;
		// 删除多余的部分,check
		Vector<String> needRemove = new Vector();
		// Collects position entries whose key matches no parameter name and removes them
		// afterwards, because removing from the map while iterating its key set would throw.
		Iterator iter = paramposmap.keySet().iterator();
		while (iter.hasNext()) {
			String k = (String) iter.next();
			boolean found = false;
			for (RptparamWrap param : params) {
				if (k.equals(param.paramname)) {
					found = true;
					break;
				}
			}
			if (!found) {
				needRemove.add(k);
			}
		}
		iter = needRemove.iterator();
		while (iter.hasNext()) {
			String k = (String) iter.next();
			paramposmap.remove(k);
		}

		x = 30;
		y = 5;
		int labelwith = 100;
		int labelheight = 28;
		int editwidth = 170;
		int editheight = 28;
		for (RptparamWrap param : params) {
			// 固定label的高度.
			Posinfo pos = new Posinfo(x, y, labelwith + 170, 28);
			y = y + labelheight + 1;
			DBColumnDisplayInfo displayInfo = createDisplayInfo(param);
			displayInfos.add(displayInfo);
			designPane.addParam(param, pos, displayInfo);
		}
		// Preferred width is 30+100+170=300, and height is the final y, for example 5+3*29=92 for
		// three parameters.
		designPane.setPreferredSize(new Dimension(x + labelwith + editwidth,
				y));
		// 设置查询按钮
		JButton button = new JButton("查询");
		// The query button is placed only when the model stores a position for it.
		if (rptcentWrap.rptdatamodel.querybtnpos != null) {
			designPane.addQuerybutton(button,
					rptcentWrap.rptdatamodel.querybtnpos);
		}
		designPane.doLayout();
		designPane.repaint();
		// Values are loaded last, because they go into the editors created above.
		loadParamValues();
	}

	/**
	 * 初始化参数
	 */
	void loadParamValues() {
		Userruninfo uif = ClientUserManager.getCurrentUser();
		RptsystemParam systemParam = new RptsystemParam(uif);
		// Stored values come from the same properties file that saveParamValues writes.
		File inifile = new File("conf/databridgerpt.properties");
		Configer configer = new Configer(inifile);
		for (DBColumnDisplayInfo info : displayInfos) {
			JComponent comp = info.getEditComponent();
			CFormatTextField field = null;
			// Editors that are not text fields are skipped, so they keep whatever they were
			// created with.
			if (comp instanceof CFormatTextField) {
				field = (CFormatTextField) comp;
			}
			if (field == null)
				continue;
			// 初始化参数
			RptparamWrap param = rptcentWrap.rptdatamodel.getParam(info
					.getColname());
			// Only system-parameter and manual-input parameters get an initial value, taken from
			// the system parameter named in initvalue.
			if (param.inputmethod.equals("系统参数")
					|| param.inputmethod.equals("手工输入")) {
				if (param.initvalue.length() > 0) {
					field.setValue(systemParam.getValue(param.initvalue));
				}
			}
			// 装载历史值
			String v = configer.get(datamodel.datamodelname + "."
					+ info.getColname());
			if (v != null && v.length() > 0) {
				field.setValue(v);
			}
		}

	}

	/**
	 * 保存参数
	 */
	boolean saveParamValues() {
		File inifile = new File("conf/databridgerpt.properties");
		Configer configer = new Configer(inifile);
		for (DBColumnDisplayInfo info : displayInfos) {
			JComponent comp = info.getEditComponent();
			// Editors that are not text fields are stored as an empty string.
			String v = "";
			if (comp instanceof CFormatTextField) {
				v = ((CFormatTextField) comp).getText();
			}
			// 判断必须输入
			RptparamWrap param = datamodel.getParam(info.getColname());
			if (param.mustflag) {
				// For required dates the text "0000-00-00" counts as empty; for other types only
				// an empty string does.
				if (param.paramtype.equals("date")) {
					if (v.equals("0000-00-00")) {
						CMessageDialog.errorMessage((Frame) null, "错误", "必须输入参数:"
								+ param.paramname);
						// Returns before saveConfigfile, so nothing collected in this call is
						// written to the file.
						return false;
					}
				} else {
					if (v.length() == 0) {
						CMessageDialog.errorMessage((Frame) null, "错误", "必须输入参数:"
								+ param.paramname);
						return false;
					}
				}
			}
			// Uses the same key as loadParamValues, so these values are shown the next time the
			// panel is laid out.
			configer.put(datamodel.datamodelname + "." + info.getColname(), v);
		}
		configer.saveConfigfile();
		return true;
	}

	public void freeMemory() {
		// Detaches the split panes and the scroll pane from their children after the base class
		// has cleaned up.
		super.freeMemory();
		if (thumbList != null)
			thumbList.freeMemory();
		if (paramSplitPane != null) {
			paramSplitPane.setRightComponent(null);
			paramSplitPane = null;
		}
		if (scrollPane != null) {
			scrollPane.setViewportView(null);
			scrollPane = null;
		}
		if (mainSplitPane != null) {
			mainSplitPane.setRightComponent(null);
			mainSplitPane = null;
		}
	}

	/**
	 * 查询后要做的动作
	 */
	protected void onDataretrieved() {
		// Runs on the worker thread after a query and rebuilds the parameter panel.
		showStyledesignpane();
	}

	// 查询条件对话框，内容为参数设计面板
	class QueryDialog extends CDialogOkcancel {
		private JPanel buttonPanel = null;

		QueryDialog() {
			super(Clientframe.getClientframe(), "查询条件", true);
			initContent();
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			localCenter();
		}

		void initContent() {
			Container contentPane = getContentPane();
			contentPane.setLayout(new BorderLayout());
			JScrollPane scrollPane = new JScrollPane(designPane);
			// A 10-pixel unit increment makes wheel and arrow scrolling move by a useful amount.
			scrollPane.getVerticalScrollBar().setUnitIncrement(10);
			contentPane.add(scrollPane, BorderLayout.CENTER);
			bindKeys((JComponent) contentPane);
			buttonPanel = createButtonPanel();
			contentPane.add(buttonPanel, BorderLayout.SOUTH);
		}

		private void bindKeys(JComponent c) {
			// enter
			KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0,
					false);
			// Enter runs the query, Esc cancels and Alt+C clears, and each works while focus is
			// anywhere inside the dialog.
			InputMap wim = c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			wim.put(enterKey, "查询");
			ActionMap am = c.getActionMap();
			am.put("查询", new ButtonAction("查询"));
			// esc
			wim.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "取消");
			am.put("取消", new ButtonAction("取消"));

			// alt+c
			wim.put(KeyStroke.getKeyStroke(KeyEvent.VK_C,
					InputEvent.ALT_MASK, false), "清除");
			am.put("清除", new ButtonAction("清除"));
		}

		private JPanel createButtonPanel() {
			JPanel p = new JPanel();
			JButton okbutton = new JButton("查询(回车)");
			okbutton.setActionCommand("查询");
			okbutton.addActionListener(new ButtonAction("查询"));
			KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0,
					false);
			// Enter and Esc are also bound on the buttons with the focused-window condition, so
			// they work from any part of the window.
			okbutton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					enterKey, "查询");
			okbutton.getActionMap().put("查询", new ButtonAction("查询"));
			p.add(okbutton);

			JButton timesButton = new JButton("清除C");
			timesButton.setMnemonic('c');
			timesButton.setActionCommand("清除");
			timesButton.addActionListener(new ButtonAction("清除"));
			p.add(timesButton);
			// cancel button
			JButton cancelButton = new JButton("取消(ESC)");
			cancelButton.setActionCommand("取消");
			cancelButton.addActionListener(new ButtonAction("取消"));
			KeyStroke escKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0,
					false);
			cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					escKey, "取消");
			cancelButton.getActionMap().put("取消", new ButtonAction("取消"));
			p.add(cancelButton);
			return p;
		}

		/**
		 * The name is also stored as the action command, so key bindings and button clicks give
		 * the same command to the dispatch below.
		 */
		class ButtonAction extends AbstractAction {
			public ButtonAction(String actionName) {
				super(actionName);
				super.putValue(Action.ACTION_COMMAND_KEY, actionName);
			}

			public void actionPerformed(ActionEvent e) {
				String cmd = e.getActionCommand();
				if ("查询".equals(cmd)) {
					onOk();
				} else if ("清除".equals(cmd)) {
					resetParams();
				} else if ("取消".equals(cmd)) {
					onCancel();
				}
			}
		}

		/**
		 * 回车键处理
		 */
		class EnterKeyAdapter extends KeyAdapter {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					JComponent comp = (JComponent) e.getComponent();
					if (comp instanceof CFormatTextField) {
						CFormatTextField tf = (CFormatTextField) comp;
						try {
							// Commits the typed text first, so onOk sees the value the user typed;
							// if parsing fails, the stack trace is printed and the dialog stays
							// open.
							tf.commitEdit();
						} catch (ParseException e1) {
							e1.printStackTrace();
							return;
						}
						onOk();
					}
				}

			}
		}

		private void resetParams() {
			// 清除输入
			designPane.bindParamvalue2view(new HashMap<String, String>());
		}

		@Override
		protected void postPack() {
			// Focuses the first editor when at least one parameter exists.
			if (designPane.getDragablelabels().size() > 0) {
				designPane.getDragablelabels().get(0).editComponent.requestFocus();
			}
			// 设置所有组件无 tab,enter键，回车改为提交
			for (Dragablepane dragpane : designPane
					.getDragablelabels()) {
				if (dragpane.editComponent != null) {
					disableTabEnter(dragpane.editComponent);
					dragpane.editComponent.addKeyListener(new EnterKeyAdapter());
				}
			}

		}

		private void disableTabEnter(JComponent c) {
			// Remove binding for enter and tab keys
			KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0,
					false);
			KeyStroke tab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0, false);
			Set newForwardKeys = c
					.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
			// Copied before editing, because the focus traversal key set returned by Swing cannot
			// be modified.
			newForwardKeys = new HashSet(newForwardKeys);
			newForwardKeys.remove(enter);
			newForwardKeys.remove(tab);
			c.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
					newForwardKeys);

		}

		/**
		 * Example: design 250x600 and buttons 240x35 give width max(250,250)=250 and height 645;
		 * widths below 100 are raised to 100, then 30 is added to give 280, and the height is
		 * capped at 400, so the result is 280x400.
		 */
		public Dimension getPreferredSize() {
			Dimension dim = designPane.getMaxsize();
			if (buttonPanel != null) {
				Dimension d1 = buttonPanel.getPreferredSize();
				dim.width = Math.max(dim.width, d1.width + 10);
				dim.height = dim.height + d1.height + 10;
			}
			dim.width = dim.width < 100 ? 100 : dim.width;
			dim.height = dim.height < 100 ? 100 : dim.height;
			dim.width = dim.width + 30;
			dim.height = dim.height > 400 ? 400 : dim.height;
			return dim;
		}
	}

	protected void processWindowEvent(WindowEvent e) {
		logger.debug("WindowEvent=" + e);
		// Default handling runs first; on closing, the op registered under this frame's id is then
		// closed as well.
		super.processWindowEvent(e);
		// 如果是关闭，则关闭对应的操作
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			Category.getInstance(this.getClass()).debug(
					"window event=" + e.getID() + ",close opid=" + getOpid());
			OpRunHepler opRunHepler = new OpRunHepler();
			opRunHepler.closeOp(this.getOpid());
		}

	}
}
