/*
 * Builds a Swing frame that edits a press-test scenario, runs it, and shows live statistics. A
 * scenario is a list of script files, each with a maximum user count; it can be saved to and
 * loaded from a file. The top table mirrors the scenario's Vuser list, and each row is matched to
 * its Vuser by absolute script path; saveScenario copies table edits back into the Vusers before
 * writing. startRun saves the scenario, resets PresstestDatacenter and builds an
 * ActiondataCreator. It then starts a statistics refresher, a runner thread that calls
 * actionDataCreator.start(), and a cleaner thread that waits for the runner to end and re-enables
 * the start button. Once a second the refresher copies datacenter counters into the summary,
 * per-command and error tables, and it calls stopRun itself when nothing is in flight after
 * sending has stopped.
 */
package com.callebex.npclient.presstest;

import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.system.OpRunHepler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableModel;

import org.apache.log4j.Category;

/**
 * 压力测试
 */
public class PresstestRunFrame extends COpframe {
	/**
	 * Writes scenario load failures in openScenario and the runner-exit message in the cleaner
	 * thread.
	 */
	Category logger = Category.getInstance(PresstestRunFrame.class);

	/** 最上面是虚拟用户， 下面结果可以tab分离 */
	private JSplitPane splitPane;

	/** 每个虚拟用户的script文件路径 及 最大用户数 */
	private DBTableModel vuserModel;
	/**
	 * Its model is a Sumdbmodel wrapping vuserModel, which adds a total row for maxusercount;
	 * getModel() therefore returns the Sumdbmodel, not vuserModel.
	 */
	private CEditableTable vuserTable;
	/**
	 * Replaced as a whole by newScenario and openScenario; saveScenario treats an empty filepath
	 * as never saved and asks for a target file.
	 */
	Scenario scenario = new Scenario();
	
    /**开始测试时间*/
    long startTime;
    /**停止测试时间*/
    long stopTime;	

	/**
	 * Created lazily by addVuser and then reused, so the dialog reopens in the folder last
	 * browsed.
	 */
	JFileChooser openFileChooser = null;
	/**
	 * Shared by saveScenario and openScenario, so both dialogs start in the same folder with the
	 * same .scenario filter.
	 */
	JFileChooser saveFileChooser = null;

	/**
	 * Holds one row per SummaryItem; the rows are indexed by itemname so the refresh thread can
	 * find each one by name.
	 */
	private DBTableModel summaryModel;

	private CEditableTable summaryTable;

	/**
	 * At most one refresher is meant to be live: startRun stops the previous one before starting a
	 * new one, and stopRun stops it and clears this field.
	 */
	StatisticsRefreshThread refreshThread = null;
    /** 测试数据创建类  */
    private ActiondataCreator actionDataCreator;
    /**请求时间明细表*/
    private DBTableModel transModel;
    /**
     * Wraps transModel in a Sumdbmodel whose last row holds column totals; updateCommandStats
     * reads and writes that total row.
     */
    private CEditableTable transTable;
    /**是否正在运行*/
    private boolean running = false;
    /**错误消息表*/
    private DBTableModel errorModel;
    /**
     * Wraps errorModel in a Sumdbmodel that totals errorcount in an extra last row.
     */
    private CEditableTable errorTable;
    /**开始*/
    private JButton startButton;
    /**
     * Runs actionDataCreator.start(); stopRun interrupts it, and the cleaner thread waits for it
     * to terminate.
     */
    private Thread runThread;

	/**
	 * The layout is built before the hotkeys are installed, so the actions the keys trigger find
	 * the tables and models already created.
	 */
	public PresstestRunFrame() {
		super("压力测试");
		initLayout();
		installHotkey((JComponent) this.getContentPane());
	}

	/**
	 * The vuser table sits above a 150-pixel divider, and the result tabs take the rest of the
	 * height.
	 */
	void initLayout() {
		Container cp = this.getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(createToolBar(), BorderLayout.NORTH);
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		cp.add(splitPane, BorderLayout.CENTER);
		splitPane.setLeftComponent(createVuserPane());
		splitPane.setDividerLocation(150);
		splitPane.setRightComponent(createResultTabs());
	}

	/**
	 * Each button only delegates to a frame method; installHotkey binds the same methods to keys.
	 * The start button is kept in a field so startRun and the cleaner thread can disable and
	 * re-enable it.
	 */
	JPanel createToolBar() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEADING));
		JButton b = new JButton(new AbstractAction("新建场景") {
			@Override
			public void actionPerformed(ActionEvent e) {
				newScenario();
			}
		});
		b.setToolTipText("新建场景 Ctrl+N");
		panel.add(b);

		b = new JButton(new AbstractAction("打开场景") {
			@Override
			public void actionPerformed(ActionEvent e) {
				openScenario();
			}
		});
		b.setToolTipText("打开场景 F8");
		panel.add(b);

		b = new JButton(new AbstractAction("修改场景") {
			@Override
			public void actionPerformed(ActionEvent e) {
				editScenario();
			}
		});
		panel.add(b);

		panel.add(new JButton(new AbstractAction("增加虚拟用户") {
			@Override
			public void actionPerformed(ActionEvent e) {
				addVuser();
			}
		}));
        b =new JButton(new AbstractAction("修改脚本") {
            @Override
            public void actionPerformed(ActionEvent e) {
                editScript();
            }
        });       
        panel.add(b);
		panel.add(new JButton(new AbstractAction("删除虚拟用户") {
			@Override
			public void actionPerformed(ActionEvent e) {
				removeVuser();
			}
		}));

		b = new JButton(new AbstractAction("保存场景") {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveScenario();
			}
		});
		b.setToolTipText("保存场景 F9");
		panel.add(b);

		panel.add(Box.createHorizontalBox());

		startButton =new JButton(new AbstractAction("开始运行") {
			@Override
			public void actionPerformed(ActionEvent e) {
				startRun();
			}
		});
		startButton.setToolTipText("开始运行 Ctrl+T");
		panel.add(startButton);

		panel.add(new JButton(new AbstractAction("停止") {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopRun();
			}
		}));
		return panel;
	}

	/**
	 * Column 0 shows line numbers through the Sumdbmodel, which also adds the maxusercount total
	 * row; double-clicking a row opens its script in the editor.
	 */
	private Component createVuserPane() {
		vuserModel = createVuserTableModel();

		Vector summarycolnames = new Vector();
		summarycolnames.add("maxusercount");
		Sumdbmodel sm = new Sumdbmodel(vuserModel, summarycolnames);
		vuserTable = new VuserTable(sm);
		vuserTable.getColumnModel().getColumn(0)
				.setCellRenderer(new CTableLinenoRender(sm));
		vuserTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Requiring more than one click leaves single clicks for selection and cell
				// editing.
				if (e.getClickCount() > 1) {
					editScript();
				}
			}
		});
		return new JScrollPane(vuserTable);
	}

	/** 创建虚拟用户table */
	DBTableModel createVuserTableModel() {
		Vector displaycolumninfos = new Vector();
		displaycolumninfos.add(new CLinenoDisplayinfo());
		DBColumnDisplayInfo columninfo = new DBColumnDisplayInfo("scriptname",
				"varchar", "虚拟用户");
		columninfo.setTablecolumnwidth(400);
		columninfo.setReadonly(true);
		displaycolumninfos.add(columninfo);

		displaycolumninfos.add(new DBColumnDisplayInfo("maxusercount", "number",
				"最大用户数"));
		return new DBTableModel(displaycolumninfos);
	}

	/**
	 * The dialog edits a fresh Scenario, which replaces the current one only when the user
	 * confirms with OK; cancelling leaves the old scenario and its table untouched.
	 */
	void newScenario() {
		Scenario temp = new Scenario();
		ScenarioDlg scenariodlg = new ScenarioDlg(this, "新增场景");
		scenariodlg.bind(temp);
		scenariodlg.pack();
		scenariodlg.setVisible(true);
		if (!scenariodlg.isOk())
			return;
		scenario = temp;
		refreshVuserTable();
	}

	/**
	 * The dialog is bound to the live scenario object, so whatever it writes into the bound object
	 * lands directly in the current scenario.
	 */
	private void editScenario() {
		ScenarioDlg scenariodlg = new ScenarioDlg(this, "修改场景");
		scenariodlg.bind(scenario);
		scenariodlg.pack();
		scenariodlg.setVisible(true);
		if (!scenariodlg.isOk())
			return;
	}

	/**
	 * Directories are accepted so the user can browse into folders; files pass only if the name
	 * ends in ".script", and this check is case-sensitive.
	 */
	class ScriptFileFilter extends FileFilter {
		@Override
		public boolean accept(File f) {
			if (f.isDirectory())
				return true;
			if (f.getName().endsWith(".script"))
				return true;
			return false;
		}

		@Override
		public String getDescription() {
			return "压力测试脚本 (*.script)";
		}

	}

	/** 增加虚拟用户 */
	void addVuser() {
		if (openFileChooser == null) {
			openFileChooser = new JFileChooser(new File("压力测试脚本"));
			openFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
			openFileChooser.setFileFilter(new ScriptFileFilter());
		}
		if (openFileChooser.showDialog(this, "打开脚本") != JFileChooser.APPROVE_OPTION)
			return;
		File file = openFileChooser.getSelectedFile();
		String path = file.getAbsolutePath();

		// A negative result means no row has this path yet.
		int row = vuserModel.searchColumnvalue("scriptname", path);
		if (row < 0) {// 没有才加上
			Vuser vuser = new Vuser();
			scenario.addVuser(vuser);
			vuser.testscriptpath = file.getAbsolutePath();
			// The row index is read before appendRow, so it is the index of the row about to be
			// added.
			row = vuserModel.getRowCount();
			vuserModel.appendRow();
			vuserModel.setItemValue(row, "scriptname", path);
			vuserModel.setItemValue(row, "maxusercount", vuser.maxusercount
					+ "");
		}
		((Sumdbmodel) vuserTable.getModel()).fireDatachanged();
		// The Sumdbmodel is refreshed first so the total row includes the new user count, and only
		// then is the table repainted.
		vuserTable.tableChanged(new TableModelEvent(vuserModel));
		vuserTable.changeSelection(row, 0, false, false);
	}

	/** 删除 vuser */
	void removeVuser() {
		// The path of the selected row identifies the Vuser to drop. The row is removed from the
		// model first, then the first Vuser with the same path is removed from the scenario.
		int row = vuserTable.getRow();
		if (row < 0)
			return;
		String path = vuserModel.getItemValue(row, "scriptname");
		if (!YesnoDialog.yesno("删除警告", "要在场景中删除虚拟用户\"" + path + "\",继续？"))
			return;
		vuserModel.removeRow(row);
		Iterator it = scenario.getVusers().iterator();
		while (it.hasNext()) {
			Vuser vuser = (Vuser) it.next();
			if (path.equals(vuser.testscriptpath)) {// 找到
				// Breaking right after removing from the list means the iterator is never advanced
				// over the changed list.
				scenario.getVusers().remove(vuser);
				break;
			}
		}
		vuserTable.tableChanged(new TableModelEvent(vuserModel));
	}

	/**
	 * Any in-cell edit is committed and copied into the Vusers before the file is written. An
	 * unsaved scenario asks for a file; otherwise it overwrites scenario.filepath. The ".scenario"
	 * suffix is added when missing, so "run1" is saved as "run1.scenario" and "a.scenario" stays
	 * as it is.
	 */
	void saveScenario() {
		// 停止编辑
		vuserTable.stopEdit();

		//首先把table变动同步到scenario 
		syncVusersFromTable();
		File selectedfile=null;
		if (scenario.filepath.length() == 0) {//新增
			initSaveFileChooser();
			if (JFileChooser.APPROVE_OPTION !=saveFileChooser.showSaveDialog(this)) {
				return;
			}
			selectedfile = saveFileChooser.getSelectedFile();
		}else{
		    selectedfile=new File(scenario.filepath);
		}
		
		if (!selectedfile.getName().endsWith(".scenario")) {
			selectedfile =new File(selectedfile.getParentFile(),selectedfile.getName()+".scenario");
		}
		// A nonzero result from saveFile means the save failed; returning here leaves the rows
		// marked as modified.
		if (0 != scenario.saveFile(selectedfile)) {
			return;
		}

		// 标记为未修改
		for (int rw = 0; rw < vuserModel.getRowCount(); rw++) {
			// Status 0 marks each row unmodified after a successful save.
			vuserModel.setdbStatus(rw, 0);
			vuserTable.tableChanged(new TableModelEvent(vuserModel, rw));
		}
	}

	/**
	 * 同步vusertable模型到scenario
	 */
	private void syncVusersFromTable() {
		// Each row's maxusercount text is parsed into the Vuser with the same path. Text that is
		// not an integer, such as "" or "2.5", makes Integer.parseInt throw NumberFormatException,
		// which propagates out of saveScenario.
		for (int row = 0; row < vuserModel.getRowCount(); row++) {
			String path = vuserModel
					.getItemValue(row, "scriptname");
			Iterator it = scenario.getVusers().iterator();
			while (it.hasNext()) {
				Vuser vuser = (Vuser) it.next();
				if (path.equals(vuser.testscriptpath)) {
					vuser.maxusercount = Integer.parseInt(vuserModel
							.getItemValue(row, "maxusercount"));
					break;
				}
			}		
		}
	}

	/**初始化保存文件对话框*/
	private void initSaveFileChooser() {
		if (saveFileChooser == null) {
			saveFileChooser = new JFileChooser(new File("./压力测试脚本"));
			saveFileChooser.setFileFilter(new ScenarioFilefilter());
			if (scenario.filepath != null && scenario.filepath.length() > 0) {
				saveFileChooser.setSelectedFile(new File(scenario.filepath));
			}
		}
		
	}

	/**
	 * Scenario.create runs before the field is assigned, so a load failure is logged and shown
	 * while the current scenario and table stay as they were.
	 */
	void openScenario() {
		initSaveFileChooser();
		
		if (JFileChooser.APPROVE_OPTION !=saveFileChooser.showOpenDialog(this)) {
			return;
		}
		File f = saveFileChooser.getSelectedFile();

		try {
			Scenario temp = Scenario.create(f);
			scenario = temp;
			// Recording the path lets a later saveScenario write back to this file without asking.
			scenario.filepath = f.getAbsolutePath();
			refreshVuserTable();
		} catch (Exception e) {
			logger.error("error", e);
			CMessageDialog.errorMessage(this, "错误", e.getMessage());
		}
	}

	/** 刷新vuserTable */
	void refreshVuserTable() {
		vuserModel.clearAll();
		Iterator it = scenario.getVusers().iterator();
		while (it.hasNext()) {
			Vuser vuser = (Vuser) it.next();
			int row = vuserModel.getRowCount();
			vuserModel.appendRow();
			vuserModel.setItemValue(row, "scriptname", vuser.testscriptpath);
			vuserModel.setItemValue(row, "maxusercount", vuser.maxusercount
					+ "");
			vuserModel.setdbStatus(row, 0);
		}
		((Sumdbmodel) vuserTable.getModel()).fireDatachanged();
		vuserTable.tableChanged(new TableModelEvent(vuserModel));
		if (vuserModel.getRowCount() > 0) {
			vuserTable.changeSelection(0, 0, false, false);
		}
	}

	/**
	 * After any cell edit, the Sumdbmodel recomputes its totals and the last row, which is the
	 * total row, is repainted.
	 */
	class VuserTable extends CEditableTable {
		public VuserTable(TableModel model) {
			super(model);
		}

		@Override
		protected void onitemchanged(int row, String colname) {
			super.onitemchanged(row, colname);
			((Sumdbmodel) vuserTable.getModel()).fireDatachanged();
			vuserTable.tableChanged(new TableModelEvent(vuserModel, vuserTable
					.getRowCount() - 1));
		}
	}

	JTabbedPane createResultTabs() {
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("结果汇总", createSummaryPanel());
		tabs.addTab("请求时间明细", createTranscationTimePanel());
		tabs.addTab("服务器错误", createErrorPanel());
		return tabs;
	}

    /**
     * 创建汇总panel
     */
	JComponent createSummaryPanel() {
		Vector displaycolumninfos = new Vector();
		displaycolumninfos.add(new CLinenoDisplayinfo());
		DBColumnDisplayInfo columninfo = new DBColumnDisplayInfo("itemname",
				"varchar", "数据项");
		columninfo.setTablecolumnwidth(100);
		displaycolumninfos.add(columninfo);

		columninfo = new DBColumnDisplayInfo("itemtitle", "varchar", "说明");
		columninfo.setTablecolumnwidth(300);
		displaycolumninfos.add(columninfo);

		columninfo = new DBColumnDisplayInfo("itemvalue", "number", "结果");
		columninfo.setTablecolumnwidth(100);
		displaycolumninfos.add(columninfo);

		summaryModel = new DBTableModel(displaycolumninfos);

		Sumdbmodel sm = new Sumdbmodel(summaryModel);
		summaryTable = new SummaryTable(sm);
		summaryTable.setReadonly(true);
		summaryTable.getColumnModel().getColumn(0)
				.setCellRenderer(new CTableLinenoRender(sm));
		// removeColumn only hides the column from the view; the model still stores itemname, and
		// it is what searchByindex looks up.
		summaryTable.removeColumn("itemname");
		// 初始化所有数据项表
		int row = 0;
		// This static list fixes the order and names of the summary rows that updateStats looks up
		// by name.
		Vector<SummaryItem> items = SummaryItem.items;
		for (SummaryItem item : items) {
			summaryModel.appendRow();
			summaryModel.setItemValue(row, "itemname", item.itemname);
			summaryModel.setItemValue(row, "itemtitle", item.itemtitle);
			summaryModel.setdbStatus(row, 0);
			row++;
		}
		// The index is built after all rows are appended; every searchByindex call in updateStats
		// depends on it.
		summaryModel.createIndex(new String[] { "itemname" });
		return new JScrollPane(summaryTable);
	}

	/**
	 * 统计数据更新线程
	 */
	class StatisticsRefreshThread extends Thread {
		/**
		 * Checked at the start of each loop pass; requestStop sets it from another thread.
		 */
		boolean stopped = false;
		/**
		 * Recorded when run starts so requestStop can interrupt the sleep; before then it is null,
		 * and only the flag can stop the loop.
		 */
		Thread thread;

		public void requestStop() {
			stopped = true;
			if (thread != null) {
				thread.interrupt();
			}
		}

		@Override
		public void run() {
			thread = Thread.currentThread();
			while (!stopped) {
				updateStats();
				updateCommandStats();
                updateErrorStats();
				try {
					// An interrupt during the sleep ends the loop at once instead of waiting out
					// the second.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		/**
		 * Zero until the first pass, so that pass only records a baseline and does not compute a
		 * rate.
		 */
		long lastSampleTime = 0;
		/**
		 * Sum of failed and successful server responses at the previous sample.
		 */
		long lastCount = 0;

		/**
		 * Elapsed seconds, response rate, seconds since the maximum user count was reached, and
		 * the raw datacenter counters are each written into the summary row found by name.
		 */
		void updateStats() {
			PresstestDatacenter datacenter = PresstestDatacenter
					.getInstance();
			long nowtime = System.currentTimeMillis();
			// Once stopRun sets stopTime, the elapsed time freezes at the stop moment. For
			// example, a start at 10000 ms and a stop at 75500 ms give (75500-10000)/1000 = 65
			// seconds.
			if (running) {//更新总秒数
				long now = System.currentTimeMillis();
				if (stopTime > 0) {
					now = stopTime;
				}
				long totalsecond = (now - startTime) / 1000;
				int[] rows = summaryModel
						.searchByindex(new String[] { "totalsec" });
				summaryModel.setItemValue(rows[0], "itemvalue", totalsecond + "");
				summaryModel.setdbStatus(rows[0], 0);
			}
            //更新每秒服务器响应个数
			if (lastSampleTime > 0) {
				long interval = nowtime - lastSampleTime;
				double count = datacenter.getsvrrespfailcount()
						+ datacenter.getsvrrespsuccesscount() - lastCount;
				// Because count is a double, the division is floating point and the added 0.5
				// rounds the rate. For example, 37 responses over 1200 ms give 37/1200*1000 =
				// 30.83, plus 0.5 is 31.33, which truncates to 31.
				int svrrespcountpersecond = (int) ((count / interval) * 1000 + 0.5);
				int[] rows = summaryModel
						.searchByindex(new String[] { "svrrespcountpersecond" });
				summaryModel.setItemValue(rows[0], "itemvalue",
						svrrespcountpersecond + "");
				summaryModel.setdbStatus(rows[0], 0);
			}
			lastSampleTime = nowtime;
			lastCount = datacenter.getsvrrespfailcount()
					+ datacenter.getsvrrespsuccesscount();

            // Shown only while running, after the creator has reached its maximum users and before
            // it stops sending. For example, reaching the maximum at 20000 ms with now at 50500 ms
            // gives 30.
            if (running && actionDataCreator != null
                    && actionDataCreator.getArrivemaxusertime() > 0
                    && !actionDataCreator.isStopsend()) {//如果最大数达到
                int testlastsec = (int) ((nowtime - actionDataCreator
                        .getArrivemaxusertime()) / 1000);
				int[] rows = summaryModel
						.searchByindex(new String[] { "testlastsec" });
				summaryModel.setItemValue(rows[0], "itemvalue", testlastsec + "");
				summaryModel.setdbStatus(rows[0], 0);
			}

			// 更新请求次数
			int[] rows = summaryModel
					.searchByindex(new String[] { "httpsendcount" });
			summaryModel.setItemValue(rows[0], "itemvalue", datacenter
					.gethttpsendcount()
					+ "");
			summaryModel.setdbStatus(rows[0], 0);

			// 更新 httpconnecttimeoutcount
			rows = summaryModel
					.searchByindex(new String[] { "httpconnecttimeoutcount" });
			summaryModel
					.setItemValue(rows[0], "itemvalue", datacenter
							.gethttpconnecttimeoutcount()
							+ "");
			summaryModel.setdbStatus(rows[0], 0);
			// 更新 httpreadtimeoutcount
			rows = summaryModel
					.searchByindex(new String[] { "httpreadtimeoutcount" });
			summaryModel.setItemValue(rows[0], "itemvalue", datacenter
					.gethttpreadtimeoutcount()
					+ "");
			summaryModel.setdbStatus(rows[0], 0);
			// 更新svrrespsuccesscount
			rows = summaryModel
					.searchByindex(new String[] { "svrrespsuccesscount" });
			summaryModel.setItemValue(rows[0], "itemvalue", datacenter
					.getsvrrespsuccesscount()
					+ "");
			summaryModel.setdbStatus(rows[0], 0);
			// 更新svrrespfailcount
			rows = summaryModel.searchByindex(new String[] { "svrrespfailcount" });
			summaryModel.setItemValue(rows[0], "itemvalue", datacenter
					.getsvrrespfailcount()
					+ "");
			summaryModel.setdbStatus(rows[0], 0);
			// 更新 logonusercount
			rows = summaryModel
					.searchByindex(new String[] { "logonusercount" });
			summaryModel.setItemValue(rows[0], "itemvalue", datacenter
					.getlogonusercount()
					+ "");
			summaryModel.setdbStatus(rows[0], 0);

			// 更新maxtranms
			rows = summaryModel.searchByindex(new String[] { "maxtranms" });
			summaryModel.setItemValue(rows[0], "itemvalue", datacenter
					.getMaxtranms()
					+ "");
			summaryModel.setdbStatus(rows[0], 0);
			// 更新mintranms
			rows = summaryModel.searchByindex(new String[] { "mintranms" });
			summaryModel.setItemValue(rows[0], "itemvalue", datacenter
					.getMintranms()
					+ "");
			summaryModel.setdbStatus(rows[0], 0);
			// 更新avgtranms
			rows = summaryModel.searchByindex(new String[] { "avgtranms" });
			summaryModel.setItemValue(rows[0], "itemvalue", datacenter
					.getAvgtranms()
					+ "");
			summaryModel.setdbStatus(rows[0], 0);

			// Only the repaint is handed to the event thread; the model values were already
			// written above.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					summaryTable.tableChanged(new TableModelEvent(summaryModel));
				}
			});
		}

		/** 更新命令响应时间表*/
		void updateCommandStats() {
			// Seeding happens only while the model is empty, and startRun clears it, so each run
			// starts from the creator's command list without the select and large-data-query
			// commands.
			if (transModel.getRowCount() == 0 && actionDataCreator != null) {//初始化所有命令
				Iterator<String> it = actionDataCreator.getAllactioncommands().iterator();
				while (it.hasNext()) {
					String command = it.next();
					if(command.equals("select")||command.indexOf("大数据量查询")>0)
						continue;
					int row = transModel.getRowCount();
					transModel.appendRow();
					transModel.setItemValue(row, "command", command);
					transModel.setdbStatus(row, 0);
				}
				transModel.createIndex(new String[] { "command" });
			}
			Iterator<Transcationtimeinfo> it = PresstestDatacenter
					.getInstance().getCommandtimemap().values().iterator();
			while (it.hasNext()) {
				Transcationtimeinfo timeinfo = it.next();
				int[] rows = transModel.searchByindex(new String[] { timeinfo
						.getCommand() });
				// Commands that were not seeded return null from the index; they get a new row,
				// which is then added to the index on its own.
				if (rows != null) {
					fillCommandRow(timeinfo, rows[0]);
				} else {
					int row = transModel.getRowCount();
					transModel.appendRow();
					fillCommandRow(timeinfo, row);
					transModel.createIndex(new String[] { "command" }, row);
				}
			}
			Sumdbmodel sm = (Sumdbmodel) transTable.getModel();
			sm.fireDatachanged();
			int columnindex=transModel.getColumnindex("successcount");
			// The Sumdbmodel's last row holds the column sums, so this index points at the total
			// row.
			int totalrow=sm.getRowCount()-1;
			String successcount=sm.getItemValue(totalrow, columnindex);
			String editabledvalue=sm.getItemValue(totalrow, transModel.getColumnindex("totalsec"));
			//更新平均数
			if(DecimalHelper.comparaDecimal(successcount, "0")!=0){
				String avg=DecimalHelper.divide(editabledvalue, successcount, 3);
				sm.setItemValue(totalrow, transModel.getColumnindex("avgsec"),avg );
			}
			//检查在途数量，如果为0并且已停止发送 表示运行结束，服务器已经响应完毕
			String waitcount=sm.getItemValue(totalrow, transModel.getColumnindex("waitcount"));
			// stopRun called from this thread requests its own stop, so the interrupt flag makes
			// the next sleep throw at once and the loop exits after this pass.
			if(actionDataCreator!=null&&DecimalHelper.comparaDecimal(waitcount, "0")==0&&actionDataCreator.isStopsend()){
			    //正常终止，在途数量＝0
				stopRun();
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					transTable.tableChanged(new TableModelEvent(transModel));
				}
			});
		}

		/**
		 * Converts milliseconds to a seconds string with three decimals; for example, 1234 becomes
		 * 1.234.
		 */
		String toSeconds(long ms) {
			return DecimalHelper.divide(ms + "", "1000", 3);
		}

		/**
		 * Same conversion for fractional milliseconds such as averages; 2500.0 becomes 2.500.
		 */
		String toSeconds(double ms) {
			return DecimalHelper.divide(ms + "", "1000", 3);
		}
		
		/**
		 * Adds a row for each error message not seen yet and indexes it; for known messages it
		 * overwrites the count with the map's current value. The bounds check skips any index
		 * entry that points outside the model.
		 */
		void updateErrorStats() {
			PresstestDatacenter datacenter = PresstestDatacenter.getInstance();
			Iterator<String> it = datacenter.getErrormsgmap().keySet().iterator();
			while (it.hasNext()) {
				String errormessage = it.next();
				AtomicInteger aiv = datacenter.getErrormsgmap().get(
						errormessage);
				int[] rows = errorModel.searchByindex(new String[] { errormessage });
				if (rows == null) {
					int row = errorModel.getRowCount();
					errorModel.appendRow();
					errorModel.setItemValue(row, "errormessage", errormessage);
					errorModel.setItemValue(row, "errorcount", aiv.get() + "");
					errorModel.createIndex(new String[] { "errormessage" }, row);
					errorModel.setdbStatus(row, 0);
				} else if (rows[0] >= 0 && rows[0] < errorModel.getRowCount()) {
					errorModel.setItemValue(rows[0], "errorcount", aiv.get() + "");
					errorModel.setdbStatus(rows[0], 0);
				}
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					errorTable.tableChanged(new TableModelEvent(errorModel));
				}
			});
		}
		/**
		 * Writes every count as a string and every time as seconds with three decimals, then
		 * resets the row status so the refresh does not appear as an edit.
		 */
		void fillCommandRow(Transcationtimeinfo info, int row) {
			transModel.setItemValue(row, "command", info.getCommand());
			transModel.setItemValue(row, "sendcount", info.getSendcount() + "");
			transModel.setItemValue(row, "successcount", info.getSuccesscount()
					+ "");
			transModel.setItemValue(row, "failcount", info.getFailcount() + "");
			transModel.setItemValue(row, "waitcount", info.getWaitcount() + "");

			transModel.setItemValue(row, "minsec", toSeconds(info.getMinms()));
			transModel.setItemValue(row, "maxsec", toSeconds(info.getMaxms()));
			transModel.setItemValue(row, "avgsec", toSeconds(info.getAvgms()));
			transModel.setItemValue(row, "varsec", toSeconds(info
					.getTranvariancems()));

			transModel.setItemValue(row, "totalsec", toSeconds(info.getTotalms()));
			transModel.setdbStatus(row, 0);
		}

	}

	/**
	 * Rejects a second start or an empty scenario, then saves, clears the result tables and resets
	 * counters. The run stops early, with the button re-enabled, if the creator cannot be set up.
	 * Otherwise the refresher, runner and cleaner threads are started in that order.
	 */
	void startRun() {

		if (running) {
			errorMessage("不要重复启动", "不要重复启动");
			return;
		}
		
		// At least one Vuser is needed, because the creator builds its load from the scenario's
		// scripts.
		if (scenario == null || scenario.getVusers().size() == 0) {
			errorMessage("错误", "定义好场景，至少插入一个脚 本");
			return;
		}
		
		//停止编辑，保存场景
		saveScenario();
		//开始按钮设置为禁用
		startButton.setEnabled(false);
		//清空错误消息表；清空命令响应信息表
		this.errorModel.clearAll();
		// Emptying the model makes the first updateCommandStats pass of this run reseed the
		// command rows.
		transModel.clearAll();
		
		//如果没有读取数据，就读取
		GlobaldataMgr globaldata=GlobaldataMgr.getInstance();
		// Global data is prepared only once per process; a failure is reported, but the run still
		// goes ahead.
		if (!globaldata.isQueryed()) {
			try {
				globaldata.prepareData();
			} catch (Exception e) {
				this.errorMessage("错误", e.getMessage()); //$NON-NLS-1$
			}
		}
		// Zeroes the shared counters so this run's statistics do not include earlier runs.
		PresstestDatacenter.getInstance().reset();
		//启动线程创建发送测试
        actionDataCreator =new ActiondataCreator();
        // A nonzero result means the creator could not be set up from this scenario.
        int ret=actionDataCreator.create(scenario);
        if(ret!=0){
            errorMessage("错误","启动失败");
            startButton.setEnabled(true);
        	return;
        }
		// Started once the new creator is in place: with the previous run's stopped creator the
		// first refresh took the run as ended and stopped its own statistics.
		//启动刷新统计数据线程
		if(refreshThread!=null){
			// Stopping the old refresher first leaves a single thread writing the result tables.
			refreshThread.requestStop();
			refreshThread=null;
		}
		refreshThread = new StatisticsRefreshThread();
		// Daemon threads do not keep the JVM alive after the frame's process exits.
		refreshThread.setDaemon(true);
		refreshThread.start();
		Runnable runner=new Runnable(){
			public void run() {
				// running, startTime and stopTime are set on the runner thread just before sending
				// starts; stopTime of -1 makes updateStats use the live clock.
				running=true;
				startTime=System.currentTimeMillis();
				stopTime=-1;
					actionDataCreator.start();
				
			}
		};
		runThread=new Thread(runner);
		runThread.setDaemon(true);
		runThread.start();
		//构造个清理线程
		Runnable cleaner=new Runnable(){
			public void run() {
				// The cleaner wakes at least once a second to check the runner's state; a
				// terminating Thread also notifies waiters on its own monitor, so it usually wakes
				// as soon as the runner ends.
				while(runThread.getState()!=Thread.State.TERMINATED){
					try {
						synchronized (runThread) {
							runThread.wait(1000);
						}
					} catch (InterruptedException e) {
					}
				}
				logger.debug("等到actioncreatethread退出");
				// The creator is closed before running is cleared and the start button re-enabled,
				// so a new run cannot begin while the old creator is still open.
				if(actionDataCreator!=null)
					actionDataCreator.close();
				running=false;
				startButton.setEnabled(true);
			}
		};
		Thread t=new Thread(cleaner);
		t.setName("cleanthread");
		t.start();
	}

	/**
	 * Marks the creator as stopped, freezes the elapsed time and interrupts the runner, then stops
	 * the refresher. It is called both from the stop button and from the refresh thread itself,
	 * and it does nothing to the run when none has been started.
	 */
	void stopRun() {
		if (runThread != null && actionDataCreator!= null) {
            actionDataCreator.stopped = true;
			stopTime = System.currentTimeMillis();
			runThread.interrupt();
		}
		if(refreshThread!=null){
			refreshThread.requestStop();
			refreshThread=null;
		}
	}


	/**
	 * Totals cover sendcount, successcount, failcount, waitcount and totalsec only; the average on
	 * the total row is computed separately by updateCommandStats.
	 */
	JComponent createTranscationTimePanel() {
		Vector displaycolumninfos = new Vector();
		displaycolumninfos.add(new CLinenoDisplayinfo());
		DBColumnDisplayInfo columninfo = new DBColumnDisplayInfo("command",
				"varchar", "客户端请求命令");
		columninfo.setTablecolumnwidth(400);
		columninfo.setReadonly(true);
		displaycolumninfos.add(columninfo);
		displaycolumninfos.add(new DBColumnDisplayInfo("sendcount", "number",
				"发送次数"));
		displaycolumninfos.add(new DBColumnDisplayInfo("successcount", "number",
				"成功次数"));
		displaycolumninfos.add(new DBColumnDisplayInfo("failcount", "number",
				"失败次数"));
		displaycolumninfos.add(new DBColumnDisplayInfo("waitcount", "number",
				"在途数量"));

		columninfo = new DBColumnDisplayInfo("minsec", "number", "最短(秒)");
		// The scale of 3 and the "0.000" format match the three decimals produced by toSeconds.
		columninfo.setNumberscale(3);
		columninfo.setNumberDisplayformat("0.000");
		displaycolumninfos.add(columninfo);
		columninfo = new DBColumnDisplayInfo("maxsec", "number", "最长(秒)");
		columninfo.setNumberscale(3);
		columninfo.setNumberDisplayformat("0.000");
		displaycolumninfos.add(columninfo);
		columninfo = new DBColumnDisplayInfo("avgsec", "number", "平均(秒)");
		columninfo.setNumberscale(3);
		columninfo.setNumberDisplayformat("0.000");
		displaycolumninfos.add(columninfo);
		columninfo = new DBColumnDisplayInfo("varsec", "number", "方差");
		columninfo.setNumberscale(3);
		columninfo.setNumberDisplayformat("0.000");
		displaycolumninfos.add(columninfo);

		columninfo = new DBColumnDisplayInfo("totalsec", "number", "总时间(秒)");
		columninfo.setNumberscale(3);
		columninfo.setNumberDisplayformat("0.000");
		displaycolumninfos.add(columninfo);

		transModel = new DBTableModel(displaycolumninfos);

		Vector summarycolnames = new Vector();
		summarycolnames.add("sendcount");
		summarycolnames.add("successcount");
		summarycolnames.add("failcount");
		summarycolnames.add("waitcount");
		summarycolnames.add("totalsec");
		Sumdbmodel sm = new Sumdbmodel(transModel, summarycolnames);
		transTable = new TranscationTimeTable(sm);
		transTable.setReadonly(true);
		transTable.getColumnModel().getColumn(0)
				.setCellRenderer(new CTableLinenoRender(sm));
		return new JScrollPane(transTable);
	}

	/**
	 * Opens the selected row's script in a new ScripteditFrm. Any open operation with id "110" is
	 * closed first, so only one script editor with that id is shown.
	 */
	void editScript() {
		int row = vuserTable.getRow();
		if (row < 0)
			return;
		// 调用编辑器打开编辑
		String scriptname = vuserModel.getItemValue(row, "scriptname");
		File file = new File(scriptname);
		// 调用脚本编辑窗口，打开脚本文件
        ScripteditFrm form =new ScripteditFrm();
        form.pack();
        form.editScript(file);
        OpRunHepler hepler=new OpRunHepler();
        hepler.closeOp("110");
        hepler.runInternalOp("110", "压力测试脚本编辑", form);
	}

	/**
	 * Highlights the value cell of the timeout and failed-response rows in red when the value is
	 * not zero.
	 */
	class SummaryTable extends CEditableTable {
		public SummaryTable(TableModel model) {
			super(model);
		}
		@Override
		protected Color getCellbgcolor(int row, int col) {
			// The row check keeps the extra total row added by the Sumdbmodel out of the lookup,
			// since summaryModel has no such row.
			if (row < summaryModel.getRowCount()
					&& getColumnInfo(col).getColname().equals("itemvalue")) {
				String itemname = summaryModel
						.getItemValue(row, "itemname");
				// For example, an httpreadtimeoutcount row with value 3 turns red, while a value
				// of 0 keeps the default colour.
				if (DecimalHelper.comparaDecimal(summaryModel.getItemValue(row, "itemvalue"),"0")!=0&&
						(itemname.indexOf("httpconnecttimeoutcount") >= 0
						|| itemname.indexOf("httpreadtimeoutcount") >= 0
						|| itemname.equals("svrrespfailcount"))) {
					return Color.red;
				}
			}
			return super.getCellbgcolor(row, col);
		}
		
		/**
		 * View indices differ from model indices because itemname is hidden. For example, view
		 * column 2 (itemvalue) maps to model column 3, after lineno, itemname and itemtitle.
		 */
		DBColumnDisplayInfo getColumnInfo(int columnindex) {
			columnindex = this.convertColumnIndexToModel(columnindex);
			DBColumnDisplayInfo columninfo = summaryModel
					.getDisplaycolumninfos().get(columnindex);
			return columninfo;
		}

		@Override
		protected Color getCellColor(int row, int col) {
			if (row < summaryModel.getRowCount()
					&& getColumnInfo(col).getColname().equals("itemvalue")) {
				String itemname = summaryModel
						.getItemValue(row, "itemname");
				if (DecimalHelper.comparaDecimal(summaryModel.getItemValue(row, "itemvalue"),"0")!=0&&
						(itemname.indexOf("httptimeoutcount") >= 0
						|| itemname.equals("svrrespfailcount"))) {
					return Color.white;
				}
			}
			return super.getCellColor(row, col);
		}
	}
	
	/**
	 * The index is created while the model is still empty because updateErrorStats adds rows one
	 * at a time and extends the index per row.
	 */
	JComponent createErrorPanel() {
		Vector displaycolumninfos = new Vector();
		displaycolumninfos.add(new CLinenoDisplayinfo());
		DBColumnDisplayInfo columninfo = new DBColumnDisplayInfo("errormessage",
				"varchar", "错误信息");
		columninfo.setTablecolumnwidth(400);
		displaycolumninfos.add(columninfo);

		columninfo = new DBColumnDisplayInfo("errorcount", "number",
				"错误数量");
		displaycolumninfos.add(columninfo);
		errorModel = new DBTableModel(displaycolumninfos);
		errorModel.createIndex(new String[] { "errormessage" });

		Vector summarycolnames = new Vector();
		summarycolnames.add("errorcount");
		Sumdbmodel sm = new Sumdbmodel(errorModel, summarycolnames);
		errorTable = new CEditableTable(sm);
		errorTable.setReadonly(true);
		errorTable.getColumnModel().getColumn(0).setCellRenderer(
				new CTableLinenoRender(sm));
		return new JScrollPane(errorTable);
	}

    /**
     * Resets the shared counters when the frame closes, so a later frame does not start from stale
     * statistics.
     */
    @Override
    public void setClosed(boolean b) {
        super.setClosed(b);
        if(b){
            //清空PresstestDatacenter
            PresstestDatacenter.getInstance().reset();
        }
    }	
	
	/**
	 * 为指定的组件安装热键
	 * 
	 * @param jcp
	 */
	public void installHotkey(JComponent jcp) {
		InputMap inputMap = jcp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, false), "save");
		jcp.getActionMap().put("save", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				saveScenario();
			}
		});
		
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, false), "open");
		jcp.getActionMap().put("open", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				openScenario();
			}
		});
		
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK, false), "newscenario");
		jcp.getActionMap().put("newscenario", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				newScenario();
			}
		});

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK, false), "runscenario");
		jcp.getActionMap().put("runscenario", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				startRun();
			}
		});
	}
	
	   /**
     * 请求命令时间表，在途数量或失败次数非0时标红
     *  
     */
    class TranscationTimeTable extends CEditableTable {
        public TranscationTimeTable(TableModel model) {
            super(model);
        }

        /**
         * No column is hidden in this table, so the conversion matters only when the user drags
         * columns into a new order.
         */
        DBColumnDisplayInfo getColumnInfo(int columnindex) {
            columnindex = this.convertColumnIndexToModel(columnindex);
            DBColumnDisplayInfo columninfo = transModel
                    .getDisplaycolumninfos().get(columnindex);
            return columninfo;
        }

        @Override
        protected Color getCellColor(int row, int col) {
            // The row check skips the total row added by the Sumdbmodel, which transModel does not
            // contain.
            if (row < transModel.getRowCount()) {
                DBColumnDisplayInfo columninfo = getColumnInfo(col);
                if (columninfo.getColname().equals("waitcount")) {
                    String waitcount = transModel.getItemValue(
                            row, "waitcount");
                    if(DecimalHelper.comparaDecimal(waitcount, "0")!=0)
                        return Color.red;
                }else  if (columninfo.getColname().equals("failcount")) {
                    String failcount = transModel.getItemValue(
                            row, "failcount");
                    if(DecimalHelper.comparaDecimal(failcount, "0")!=0)
                        return Color.red;
                }

            }
            return super.getCellColor(row, col);
        }

    }	

	/**
	 * Launches the frame on its own, with debug and development settings and a development
	 * database configured through DefaultNPParam.
	 */
	public static void main(String[] args) {
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;
		DefaultNPParam.debugdbsid = "orcl";
		DefaultNPParam.debugdbip = "203.0.113.10";
		DefaultNPParam.debugdbusrname = "testuser";
		DefaultNPParam.debugdbpasswd = "<password>";
		DefaultNPParam.prodcontext="npserver";
		PresstestRunFrame frm = new PresstestRunFrame();
		frm.pack();
		frm.setVisible(true);
	}
}
