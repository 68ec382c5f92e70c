/*
 * Implements two rule types: the first (master level) and a detail-level one, which is every other
 * type. process makes the caller's master or detail table editable according to the rule type.
 * setupUI collects the editable column names from the caller's table or tables and loads an
 * IntercontrolDef from the JSON in expr, or starts a new one if expr is empty. It then shows
 * IntercontrolSetupDlg and, on OK, writes the definition back to expr as JSON. Both methods throw
 * when the caller is not a model kind that suits the rule type.
 */
package com.callebex.np.rule.define;

import com.google.gson.Gson;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.rule.intercontrol.IntercontrolDef;
import com.callebex.np.rule.intercontrol.IntercontrolSetupDlg;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;

import java.util.Vector;

public class IntercontrolRule extends Rulebase {
	static String[] ruleTypes = new String[]{"综合控制","细单综合控制"}; 
	public static boolean canProcessruletype(String ruletype){
		for(int i=0;ruleTypes!=null && i<ruleTypes.length;i++){
			if(ruleTypes[i].equals(ruletype))
				return true;
		}
		return false;
	}
	public static String[] getRuleypes() {
		return ruleTypes;
	}
	/*
	 * 对于综合控制： 设置总单可编辑
	 * 对于细单综合控制：设置细单可编辑
	 */
	@Override
	public int process(Object caller) throws Exception {
		// Only the exact first type takes this branch; any other rule type string is handled as
		// the detail-level rule.
		if(getRuletype().equals("综合控制")){
	        if (caller instanceof CSteModel) {
	        	((CSteModel) caller).setTableeditable(true);
	        }else
	        if (caller instanceof CMdeModel) {
				((CMdeModel) caller).getMasterModel().setTableeditable(true);
	        }else{
	        	throw new Exception("caller "+caller+" 一定是CSteModel或CMdeModel");
	        }
		}else{			
			// A CDetailModel caller is accepted here as well, although the error message names
			// only CMdeModel.
			if(caller instanceof CMdeModel){
				((CMdeModel) caller).getDetailModel().setTableeditable(true);
			}else if(caller instanceof CDetailModel){
				((CDetailModel)caller).setTableeditable(true);		
			}else{
				throw new Exception("caller "+caller+" 必须是CMdeModel");
			}
		}
		// The result is always 0; failures surface only as exceptions.
		return 0;
	}
  @Override
  public boolean setupUI(Object caller) throws Exception {
	// For the master type exactly one of these is set; for the detail type steModel holds the
	// detail model, and mdeModel is the owning master-detail model when there is one.
	CSteModel steModel=null;
	CMdeModel mdeModel=null;
	if(getRuletype().equals("综合控制")){
        if (caller instanceof CSteModel) {
        	steModel = (CSteModel) caller;
        }else
        if (caller instanceof CMdeModel) {
        	mdeModel = (CMdeModel) caller;
        }else{
        	throw new Exception("caller "+caller+" 一定是CSteModel或CMdeModel");
        }
	}else{			
		if(caller instanceof CMdeModel){
			mdeModel=(CMdeModel)caller;
			steModel = mdeModel.getDetailModel();
		}else if(caller instanceof CDetailModel){
			steModel = (CDetailModel) caller;		
			mdeModel = ((CDetailModel) caller).getMdemodel();
		}else{
			throw new Exception("caller "+caller+" 必须是CMdeModel");
		}
	}
	 Vector masterCol=new Vector();
	 if(getRuletype().equals("综合控制")){
		 // A master-detail caller's master table is used in preference to the single table.
		 DBTableModel masterTableModel = null;
		 if(mdeModel!=null){
			 masterTableModel = mdeModel.getMasterModel().getDBtableModel();
		 }
		 else{
			 masterTableModel = steModel.getDBtableModel();
		 }
		  // Each column except row-number (行号) columns becomes a Columnassignwrap with only
		  // srccolname filled; a table with one row-number column and two data columns yields two
		  // entries.
		  for(int  col=0;col<masterTableModel.getColumnCount();col++){			  
			  DBColumnDisplayInfo column= masterTableModel.getDisplaycolumninfos().get(col);
			  if(!column.getColtype().equals("行号")){
			     Columnassignwrap wrapped=new Columnassignwrap();
			     wrapped.srccolname=column.getColname();
			     masterCol.add(wrapped);
			  }
			  
		  }
	}else{
		 DBTableModel detailTableModel = steModel.getDBtableModel();
		  for(int  col=0;col<detailTableModel.getColumnCount();col++){
		     DBColumnDisplayInfo column= detailTableModel.getDisplaycolumninfos().get(col);
		     if(!column.getColtype().equals("行号")){
		    Columnassignwrap wrapped=new Columnassignwrap();
		    wrapped.srccolname=column.getColname();
		     masterCol.add(wrapped);
			  }
		  }
		  // When a master model is available, its columns are appended after the detail columns with
		  // a "总单." prefix, so they stay distinct from detail columns of the same name.
		  if(mdeModel!=null){
		  DBTableModel masterTable=mdeModel.getMasterModel().getDBtableModel();
		  for(int i=0;i<masterTable.getColumnCount();i++){
			  DBColumnDisplayInfo column = masterTable.getDisplaycolumninfos().get(i);
			  if(!column.getColtype().equals("行号")){
				 Columnassignwrap wrapped=new  Columnassignwrap();
				  wrapped.srccolname="总单."+column.getColname();
				  masterCol.add(wrapped);
				  
		     }
	      }
		  }
	  }
  	Gson gson =new Gson();
  	IntercontrolDef def=  null;
  	// A non-empty expr is parsed as JSON into the definition; an empty one starts from a default
  	// IntercontrolDef.
  	if(getExpr().length()>0){  		
  		def=gson.fromJson(getExpr(), IntercontrolDef.class) ;  
  	}else{
  		def=new IntercontrolDef();
  	}
  	// The dialog receives "m" for master-level rules and "d" for types starting with 细单.
  	String moduleType="m";
  	if(this.getRuletype().startsWith("细单")){
  		moduleType="d";
  	}
  	// There is no owner frame; the dialog gets the current definition and the collected column
  	// names.
  	IntercontrolSetupDlg  dlg=new IntercontrolSetupDlg(null,def,masterCol,moduleType);
  	dlg.pack();
  	dlg.setVisible(true);
  	// On cancel, expr is left untouched and false is returned.
  	if(!dlg.isOk()){
  		return false;
  	}
  	// def is serialized only after OK, so whatever the dialog has set on it is what gets stored.
  	this.expr=def.toJson();
	return true;
}

}
