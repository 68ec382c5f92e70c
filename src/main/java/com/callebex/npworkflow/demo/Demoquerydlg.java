/*
 * Demo query dialog. It builds a three-column table model in code and turns each display column
 * into one condition line of a shared Querycond. It then passes that condition set to the base
 * dialog's controls. On confirm with the stop flag set, it shows the text from getWheres in a
 * message box. main sets static debug connection fields, then builds, packs and shows the dialog.
 */
package com.callebex.npworkflow.demo;

import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.COtherquerycontrol;
import com.callebex.np.gui.control.CQueryDialog;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.np.util.DefaultNPParam;

import java.awt.Frame;
import java.awt.HeadlessException;
import java.util.Enumeration;
import java.util.Vector;

public class Demoquerydlg extends CQueryDialog {

	private Querycond querycond ;
	
	public Demoquerydlg(Frame frame, String s, COtherquerycontrol cotherquerycontrol) throws HeadlessException {
		super(frame, s, cotherquerycontrol);
		
		this.setDefaultCloseOperation(CQueryDialog.DISPOSE_ON_CLOSE);
		
		this.setSimplemode(true) ;
		
		querycond = new Querycond() ;
		
		// Each display column becomes one Querycondline, in model order, attached to querycond.
		// The loop must finish before initControl receives the filled condition.
		DBTableModel dbtm = createTableModel() ;
		for (Enumeration e = dbtm.getDisplaycolumninfos().elements(); e.hasMoreElements(); ) {
			DBColumnDisplayInfo dfci = (DBColumnDisplayInfo) e.nextElement();
			Querycondline q = new Querycondline(querycond, dfci) ;
			querycond.add(q) ;
		}
		
		this.initControl(querycond);
	}
	
    
	static DBTableModel createTableModel() {
		Vector vct = new Vector();
		
		vct.add(new DBColumnDisplayInfo("id", "number", "ID"));
		vct.add(new DBColumnDisplayInfo("name", "number","名称"));
		DBColumnDisplayInfo dbcd = new DBColumnDisplayInfo("status", "number","状态") ;
		vct.add(dbcd);
		// Status is edited through a combobox with codes 0, 1 and 2. The other two columns keep
		// default editors.
		dbcd.setEditcomptype("combobox");
		dbcd.addComboxBoxItem("0", "作废");
		dbcd.addComboxBoxItem("1", "临时");
		dbcd.addComboxBoxItem("2", "正式");
		
		return new DBTableModel(vct);
    }


	public void pack() {
		super.pack();
		// localCenter runs after super.pack, so it works with the packed size.
		localCenter();
	}
	public void onconfirm(boolean stopflag) {
		super.onconfirm(stopflag);
		// The message appears only when stopflag is true, after the base handler has run.
		if (stopflag) {
			CMessageDialog.infoMessage(this, "结果", querycond.getWheres());
		}
	}
	
	public static void main(String[] args) {
		DefaultNPParam.debugdbsid = "data";
		DefaultNPParam.debugdbip = "203.0.113.1";
		DefaultNPParam.debugdbusrname = "DB_USER";
		DefaultNPParam.debugdbpasswd = "DB_PASSWORD";
		DefaultNPParam.prodcontext = "npserver";        		        
		// The static debug parameters are assigned above before construction. The dialog gets no
		// owner frame and a null other-query control.
		Demoquerydlg demoquerydlg = new Demoquerydlg((Frame) null, "查询演示", null);
		demoquerydlg.pack();
		demoquerydlg.setVisible(true);
	}
	
	
}
