/*
 * Frame that hosts a DataparsePane for one operation and disposes itself on close; init must be
 * called after construction to build its content.
 */
package com.callebex.npclient.dataparse;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.gui.ste.CSteModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.HeadlessException;
import java.util.HashMap;

import javax.swing.JFrame;

public class DataparseFrm extends COpframe{

	DBTableModel dbmodel;
	String opid;
	String opname;
	CSteModel stemodel;
	String opSuffix;//opid中冒号后的部分，作为子目录名
	boolean canExport;
	
	public DataparseFrm(String opid,String opname,DBTableModel orgdm,CSteModel stemodel,boolean canexport) throws HeadlessException {
		super(opname+"数据分析");
		dbmodel = orgdm;
		// opid must contain a colon: for "ordr:main" the part before the last colon, "ordr",
		// becomes opid and "main" becomes the subdirectory name; without a colon, substring(0,-1)
		// throws.
		int idx = opid.lastIndexOf(":");
		this.opid = opid.substring(0,idx);
		opSuffix = opid.substring(idx+1);
		this.opname = opname;
		this.stemodel = stemodel;
		this.canExport = canexport;
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}
	
	public void init(){
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		HashMap<String,Object> params = new HashMap<String,Object>();
		contentPane.add(new DataparsePane(opid,opSuffix,opname,dbmodel,params,stemodel,canExport));
	}

}
