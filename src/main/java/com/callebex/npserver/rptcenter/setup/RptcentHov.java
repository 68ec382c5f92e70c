/*
 * Modal dialog for picking one report from the report directory tree. pack downloads the whole
 * tree from the server as JSON and binds it to the left-hand tree. Selecting a directory refills
 * the right-hand table from that directory's report list, leaving out the report whose id equals
 * denyrptid. OK or a double-click maps the selected row back to a RptcentWrap in the current
 * directory, records the directory path and closes the dialog. Callers then read getSelectedrpt
 * and getDirpath.
 */
package com.callebex.npserver.rptcenter.setup;

import com.google.gson.Gson;
import com.callebex.npserver.rptcenter.pivottable.PivottablemodelWrap;
import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.rptcenter.wrap.RptcentWrap;
import com.callebex.npserver.rptcenter.wrap.RptcentdirWrap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * 在报表清单中选择报表
 * 
 */
public class RptcentHov extends CDialogOkcancel {
	// 左侧目录树
	Rptdirtree dirTree;
	// 右侧报表列表
	private DBTableModel reportModel;
	/**
	 * The table shows reportModel through a Sumdbmodel wrapper; onOk reads the row number taken
	 * from reportTable straight from reportModel.
	 */
	private CEditableTable reportTable;
	RptcentdirWrap rootDir = null;
	private RptcentWrap selectedrpt = null;
	/**
	 * Path of the directory that was current at the last onOk call; it is set even when no row
	 * turns out to be selected.
	 */
	String dirpath="";
	/**
	 * Id of a report to leave out of the list; the filter is applied only when the table is
	 * refilled on a directory selection.
	 */
	String denyrptid="";

	
	public RptcentHov(Frame owner, String title) {
		super(owner, title, true);
		initLayout();

	}
	public RptcentHov(Dialog owner, String title) {
		super(owner, title, true);
		initLayout();

	}

	void initLayout() {
		Container container = this.getContentPane();
		container.setLayout(new BorderLayout());
		JSplitPane centersplit = new JSplitPane();
		container.add(centersplit, BorderLayout.CENTER);

		centersplit.setLeftComponent(createTreePane());
		centersplit.setRightComponent(createTablePane());
		// Gives the directory tree 400 pixels on the left.
		centersplit.setDividerLocation(400);
		container.add(this.createOkcancelPane(), BorderLayout.SOUTH);
	}

	/**
	 * Every pack call reloads the tree from the server and then centres the dialog.
	 */
	public void pack() {
		super.pack();
		downloadRptTree();
		localCenter();
	}

	private Component createTablePane() {

		Vector<DBColumnDisplayInfo> columninfos = new Vector<DBColumnDisplayInfo>();
		columninfos.add(new CLinenoDisplayinfo());
		DBColumnDisplayInfo dispinfo = new DBColumnDisplayInfo("rptname",
				"varchar", "报表名称");
		dispinfo.setTablecolumnwidth(200);
		columninfos.add(dispinfo);
		dispinfo = new DBColumnDisplayInfo("inputmanname", "varchar", "制作人");
		columninfos.add(dispinfo);
		dispinfo=new DBColumnDisplayInfo("credate","date","制作时间");
		dispinfo.setWithtime(true);
		dispinfo.setTablecolumnwidth(120);
		columninfos.add(dispinfo);
		dispinfo=new DBColumnDisplayInfo("modifymanname","date","修改人");
		columninfos.add(dispinfo);
		dispinfo=new DBColumnDisplayInfo("modifydate","date","修改时间");
		dispinfo.setWithtime(true);
		dispinfo.setTablecolumnwidth(120);
		columninfos.add(dispinfo);
		dispinfo=new DBColumnDisplayInfo("id","varchar","ID");
		dispinfo.setTablecolumnwidth(120);
		columninfos.add(dispinfo);
		reportModel = new DBTableModel(columninfos);
		Sumdbmodel sumdbmodel=new Sumdbmodel(reportModel);
		reportTable = new CEditableTable(sumdbmodel);
		reportTable.addMouseListener(new RowDoubleClickListener());
		reportTable.setReadonly(true);
		// Column 0 holds the CLinenoDisplayinfo added first, so it gets the line-number renderer.
		reportTable.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(sumdbmodel));
		

		return new JScrollPane(reportTable);

	}

	private Component createTreePane() {
		dirTree = new Rptdirtree();
		dirTree.getSelectionModel().addTreeSelectionListener(
				new DirSelectionListener());
		return new JScrollPane(dirTree);
	}

	
	class DirSelectionListener implements TreeSelectionListener {
		/**
		 * Rebuilds the table from scratch on each tree selection; with no current directory the
		 * previous rows stay in place.
		 */
		public void valueChanged(TreeSelectionEvent e) {
			RptcentdirWrap dir = dirTree.getCurrentdir();
			if (dir == null)
				return;
			reportModel.clearAll();
			int index=0;
			for(int i=0;i<dir.reports.size();i++) {
				RptcentWrap rpt=dir.reports.get(i);
				if(rpt.id.equals(denyrptid))
					continue;
				index=reportModel.getRowCount();
				reportModel.appendRow();
				reportModel.setItemValue(index,"id",rpt.id);
				reportModel.setItemValue(index,"rptname",rpt.rptname);
				reportModel.setItemValue(index,"inputmanname",rpt.inputmanname);
				reportModel.setItemValue(index,"credate",rpt.credate);
				reportModel.setItemValue(index,"modifymanname",rpt.modifymanname);
				reportModel.setItemValue(index,"modifydate",rpt.modifydate);
				reportModel.setdbStatus(index,0);
			}
			reportTable.tableChanged(new TableModelEvent(reportModel));
			// Selects the first row so OK works without a click.
			if (reportModel.getRowCount() > 0) {
				reportTable.changeSelection(0, 0, false, false);
			}

		}

	}

	class RowDoubleClickListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// A double-click confirms like OK; it does nothing when no row is selected.
			if (e.getClickCount() > 1) {// 双击
				if (reportTable.getRow() < 0)
					return;
				onOk();
			}
		}

	}

	// 下载报表目录树
	void downloadRptTree() {
		// Remembers the current directory before rebinding, so the same directory can be selected
		// again after a reload.
		RptcentdirWrap curdir = dirTree.getCurrentdir();	
		ClientRequest request = new ClientRequest("rptcent:下载报表清单");
		try {
			// The reply's command at index 1 carries the tree as a JSON string, parsed with the
			// Gson instance set up for pivot tables.
			StringCommand tcmd = (StringCommand) SendHelper.sendRequest(request).commandAt(1);
			Gson gson = PivottablemodelWrap.gson();
			rootDir = gson.fromJson(tcmd.getString(),
					RptcentdirWrap.class);
			dirTree.bind(rootDir);
			if(curdir!=null)
				dirTree.activeByobject(curdir);
		} catch (Exception ee) {
			// On failure the message is shown and the previously bound tree is kept.
			errorMessage("错误",ee.getMessage());
		}
	}

		

	/**
	 * Stays open when no directory or no row is selected.
	 */
	protected void onOk() {
		RptcentdirWrap dir=dirTree.getCurrentdir();
		if(dir==null)
			return;
		dirpath=dir.getPath();
		int row=reportTable.getRow();
		if(row<0)
			return;
		String rptid=reportModel.getItemValue(row,"id");
		// Only a report still present in the current directory's list is accepted; super.onOk then
		// closes the dialog.
		for(int i=0;i<dir.reports.size();i++)  {
			RptcentWrap rpt=dir.reports.get(i);
			if(rpt.id.equals(rptid)) {
				selectedrpt=rpt;
				super.onOk();
			}
		}
		return ;
		
		
	}
	public RptcentWrap getSelectedrpt() {
		return selectedrpt;
	}
	public void setSelectedrpt(RptcentWrap selectedrpt) {
		this.selectedrpt = selectedrpt;
	}
	public String getDirpath() {
		return dirpath;
	}
	public void setDirpath(String dirpath) {
		this.dirpath = dirpath;
	}
	
	/**
	 * Development entry point: sets debug connection parameters and a fixed user and role, then
	 * opens the dialog.
	 */
	public static void main(String[] args) {
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;
		DefaultNPParam.debugdbsid = "orcl";
		DefaultNPParam.debugdbip = "203.0.113.10";
		DefaultNPParam.debugdbusrname = "DB_USER";
		DefaultNPParam.debugdbpasswd = "DB_PASSWORD";
		DefaultNPParam.prodcontext="npserver";		
		ClientUserManager.getCurrentUser().setUserid("1");
		ClientUserManager.getCurrentUser().setRoleid("1");
		RptcentHov hov=new RptcentHov((Frame)null,"");
		hov.pack();
		hov.setVisible(true);


	}
	/**
	 * Takes effect at the next directory selection, when the table is refilled.
	 */
	public void setDenyrptid(String denyrptid) {
		this.denyrptid = denyrptid;
	}
	
}
