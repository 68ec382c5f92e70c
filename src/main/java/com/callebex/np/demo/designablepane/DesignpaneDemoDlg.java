/*
 * A demo dialog that defines seven display columns in a table model, builds a designable form
 * panel from those columns, and moves values between the model and the form. The constructor calls
 * initUI, then localCenter, then fillSampleData. fillSampleData writes sample values into row 0 of
 * the model and pushes them into the form. Pressing OK copies the form back into the model before
 * the superclass handling runs, and getDbmodel returns that model.
 */
package com.callebex.np.demo.designablepane;

import com.callebex.ide.designpanel.DesignablePanel;
import com.callebex.ide.designpanel.DesignableformChanged;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Hovdefine;
import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JDialog;

import org.apache.log4j.Category;

public class DesignpaneDemoDlg extends CDialogOkcancel{
	Category logger = Category.getInstance(DesignpaneDemoDlg.class);
	private DBTableModel tableModel;
	private DemoPanel demoPanel;
	public DesignpaneDemoDlg() {
		super((Frame) null, "test", true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		initUI();
		localCenter();
		// Must run after initUI, because it uses tableModel, demoPanel and the row that initUI
		// appends.
		fillSampleData();
	}
	void initUI() {
		Container pane=getContentPane();
		pane.setLayout(new BorderLayout());
		tableModel=buildTableModel();
		// This call creates row index 0, which fillSampleData writes into.
		tableModel.appendRow();
		demoPanel=new DemoPanel();
		demoPanel.createFromDbmodelNew(tableModel);
		// The listener only logs the column name and the new value for each change the panel
		// reports.
		demoPanel.addDesignableformChangeListener(new DesignableformChanged() {
			public void valueChanged(String colname, String newvalue) {
				logger.info("valueChanged()," + colname + "=" + newvalue);
			}
		});
		demoPanel.setPreferredSize(new Dimension(640,480));
		pane.add(demoPanel,BorderLayout.CENTER);
		pane.add(createOkcancelPane(),BorderLayout.SOUTH);
	}
	private DBTableModel buildTableModel() {
		Vector displayfields=new Vector();
		DBColumnDisplayInfo displayinfo=new DBColumnDisplayInfo("id","number","ID");
		displayfields.add(displayinfo);
		displayinfo=new DBColumnDisplayInfo("credate","date","日期");
		// The date column keeps a time part, which fits the time-bearing pattern used in
		// fillSampleData.
		displayinfo.setWithtime(true);
		displayfields.add(displayinfo);
		displayinfo=new DBColumnDisplayInfo("name","varchar","名称");
		displayfields.add(displayinfo);
		displayinfo=new DBColumnDisplayInfo("type","number","类型");
		displayinfo.setEditcomptype("combobox");
		displayinfo.setSystemddl("SYS_NMRMS_FEESAPP_APPROVEFLAG");
		displayfields.add(displayinfo);
		displayinfo=new DBColumnDisplayInfo("usestatus","number","启用");
		displayinfo.setEditcomptype("checkbox");
		displayfields.add(displayinfo);
		displayinfo=new DBColumnDisplayInfo("employeeid","number","负责人ID");
		displayinfo.setReadonly(true);
		displayfields.add(displayinfo);		
		displayinfo=new DBColumnDisplayInfo("employeename","varchar","负责人");
		Hovdefine hovdefine=new Hovdefine("com.callebex.npclient.updatelog.Emphov","employeename");
		hovdefine.putColpair("employeeid", "employeeid");
		hovdefine.putColpair("employeename", "employeename");
		displayinfo.setHovdefine(hovdefine);
		displayfields.add(displayinfo);		
		return new DBTableModel(displayfields);
	}
	void fillSampleData(){
		tableModel.setItemValue(0, "id", "1234");
		// The current time is stored as text in the form year-month-day hour:minute:second, not as
		// a Date.
		tableModel.setItemValue(0, "credate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		// Copies the model values into the form fields; without this call the sample values would
		// stay only in the model.
		demoPanel.dbmodel2form();
	}
	class DemoPanel extends DesignablePanel{
		public DemoPanel() {
			super("demo1");
		}
		public String getHovOtherWheres(String colname) {
			// Returns an empty string for every column name.
			return "";
		}
	}
	
	protected void onOk() {
		// Runs before super.onOk, so a caller that reads getDbmodel after isOk sees the user's
		// edits.
		demoPanel.form2dbmodel();
		super.onOk();
	}
	
	public DBTableModel getDbmodel(){
		return tableModel;
	}
	public static void main(String[] args) {
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbip="203.0.113.10";
		DefaultNPParam.debugdbusrname="<db-user>";
		DefaultNPParam.debugdbpasswd="<db-password>";
		DefaultNPParam.prodcontext="npserver";
		DesignpaneDemoDlg dlg=new DesignpaneDemoDlg();
		dlg.pack();
		dlg.setVisible(true);
		// The model is fetched only when the dialog reports OK, and the returned value is not
		// used.
		if (dlg.isOk()) {
			dlg.getDbmodel();
		}
	}
}
