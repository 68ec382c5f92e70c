/*
 * Builds a card-entry dialog whose single form row lives in a DBTableModel held by a
 * DesignablePanel. createContentPanel creates the panel, builds its fields from the columns given
 * by createFormdbmodel and appends one row, so every later read and write targets row 0. pack then
 * fills default values and copies the model into the form. onOk copies the form back into the
 * model and closes only when checkvalue passes. Subclasses change the columns, defaults and checks
 * by overriding the protected hooks.
 */
package com.callebex.np.gui.dialog;

import com.callebex.ide.designpanel.DesignablePanel;
import com.jidesoft.dialog.ButtonPanel;
import com.callebex.ide.dialog.StandardOKCancelDialog;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Hovdefine;
import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 *  卡片录入dialog
 */
public class FormDialog extends StandardOKCancelDialog {

    /**
     * Always row 0 of the panel's own model.
     */
    protected DesignablePanel designpane;
    /**
     * Null until createContentPanel has run, so getdbmodel and setFormvalue need the content panel
     * built first.
     */
    protected DBTableModel dmdesignpane; //designpane使用的dbmodel
    
	public FormDialog(Dialog owner,String title,boolean modal){
		super(owner,title,modal);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		localCenter(); 
	}

	public FormDialog(Frame owner,String title,boolean modal){
		super(owner,title,modal);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		localCenter(); 
	}

	public JComponent createBannerPanel() {
		return null;
	}
	
	
	public JComponent createContentPanel() {
	    JPanel content=new JPanel();
	    content.setLayout(new BorderLayout());

		designpane=createDesignpane();
		content.add(new JScrollPane(designpane,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
	   
		// dmdesignpane is read back from the panel after building, so every later access goes
		// through the model the panel itself reports.
		designpane.createFromDbmodelNew(createFormdbmodel());
		dmdesignpane=designpane.getDbmodel();
		
		//对panel上数据的操作和对dbmodel一行数据的操作一致
		dmdesignpane.appendRow();
	
	    return content;
	              
	  }

    
    public ButtonPanel createOKCancelButtonPanel(){
        return super.createOKCancelButtonPanel();
    }

    /**
     * initvalue writes row 0 before dbmodel2form runs, so its defaults appear in the form fields
     * when the dialog opens.
     */
    public void pack(){
       super.pack();
       initvalue(); //在pack后做panel属性和数据绑定
       designpane.dbmodel2form();
    }

    public void onOk() {
    	//调用stopEdit()提交最后修改
    	designpane.stopEdit();
    	// Form values have to be in the model before checkvalue reads row 0; if the check fails,
    	// the dialog stays open.
    	designpane.form2dbmodel();
    	if (checkvalue()) {
    		super.onOk();
    	}
    }
    
    public DBTableModel getdbmodel() {
    	return dmdesignpane;
    }
    
    public Dimension getPreferredSize(){
    	return super.getPreferredSize();
    }
    
    protected DBTableModel createFormdbmodel(){
        Vector displaycolumninfos=new Vector();

        DBColumnDisplayInfo mepmasterid   		= new DBColumnDisplayInfo("masterid", "number", "管理员ID");
        mepmasterid.setReadonly(true); 
        displaycolumninfos.add(mepmasterid);

        DBColumnDisplayInfo mepmastername   	= new DBColumnDisplayInfo("mastername", "varchar", "管理员*");
		// masterid is read-only, yet checkvalue requires it to be non-blank; this lookup
		// definition on mastername pairs employeeid with masterid and employeename with
		// mastername.
		Hovdefine mepoperatortransferhov = new Hovdefine("com.callebex.npclient.updatelog.Emphov", "employeename");
		mepoperatortransferhov.putColpair("employeeid", "masterid");
		mepoperatortransferhov.putColpair("employeename", "mastername");
		mepmastername.setHovdefine(mepoperatortransferhov);
        displaycolumninfos.add(mepmastername);

        displaycolumninfos.add(new DBColumnDisplayInfo("goodsqty", "number", "数量"));
        displaycolumninfos.add(new DBColumnDisplayInfo("memo", "varchar", "说明"));
        displaycolumninfos.add(new DBColumnDisplayInfo("targetdate", "date", "目标时间"));

        return new DBTableModel(displaycolumninfos);
    }
  
    protected void initvalue(){
    	SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
        // Today's date as a four-digit year, a two-digit month and a two-digit day joined by
        // hyphens. A targetdate set through setFormvalue before pack is overwritten here.
        dmdesignpane.setItemValue(0,"targetdate",df.format(new Date()));
     }
    
    protected boolean checkvalue() {
        // The trim makes a value of only spaces count as missing.
        if (dmdesignpane.getItemValue(0, "masterid").trim().length()==0) {
        	CMessageDialog.errorMessage(this, "错误", "必须输入管理员");
        	return false;
        }
        return true;
    }
    
    public void setFormvalue(String colname, String v) {
        dmdesignpane.setItemValue(0,colname,v);
    }
    
    /** The form's panel; its layout is kept under the dialog's class name. */
    protected DesignablePanel createDesignpane() {
    	return new DesignablePanel(getClass().getSimpleName());
    }
    
	public static void main(String args[]){
		DefaultNPParam.debug=1;       
		DefaultNPParam.develop=1;
		
		//指定远程数据库联接信息
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbip="203.0.113.10";
		DefaultNPParam.debugdbusrname="db_user";
		DefaultNPParam.debugdbpasswd="db_password_placeholder";

        DefaultNPParam.prodcontext="npserver";

		// The cast selects the Frame constructor, because a bare null would match both the Dialog
		// and the Frame overloads.
		FormDialog d=new FormDialog((Frame)null,"卡片dialog",true);
		d.pack();
		d.setVisible(true);
	}    
}
