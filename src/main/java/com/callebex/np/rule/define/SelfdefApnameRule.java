/*
 * Defines a rule that lets users create their own authorization attribute names, kept as a list of
 * Apinfo entries. setupUI shows a one-column editable table that rebuilds this list from the
 * non-blank names when OK is pressed. setExpr and getExpr convert the rule to and from a Gson JSON
 * string, and process hands the list to a CSteModelAp or CMdeModelAp caller.
 */
package com.callebex.np.rule.define;

import com.google.gson.Gson;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.Apinfo;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JScrollPane;

/**
 * 自定义权限属性，使得用户可以根据需要自己创建权限属性
 *
 */
public class SelfdefApnameRule extends Rulebase {
	static String[] ruleTypes={
            "自定义授权属性",
         };

    /**
     * 判断指定的规则类型是否可以被本类的对象处理
     *
     */
    public static boolean canProcessruletype(String apname){
        // Matching is exact and case-sensitive, and a null name never matches.
        for(int i=0;ruleTypes!=null&&i<ruleTypes.length;i++){
            if(ruleTypes[i].equals(apname)){
                return true;
            }
        }
        return false;
    }

    /**
     * 返回本类所处理的规则类型
     *
     */
    public static String[] getRuleypes(){
        return ruleTypes;
    }
    
    protected Vector<Apinfo> apinfos=new Vector<Apinfo>();
    

    public int process(Object caller)throws Exception{	
    	if( caller instanceof CSteModelAp){
    	    CSteModelAp tmp = (CSteModelAp)caller;
    		tmp.addSelfdefapinfos(apinfos);
    	}else if( caller instanceof CMdeModelAp){
    	    CMdeModelAp tmp = (CMdeModelAp)caller;
    		tmp.addSelfdefapinfos(apinfos);
    	}
    	// Returns -1 for every caller; callers of any other type are left unchanged.
    	return -1;
    }
    
    public boolean setupUI(Object caller)throws Exception{
    	ApnameDialog dlg = new ApnameDialog();
    	dlg.pack();
    	dlg.setVisible(true);
    	// Returns true whether the user pressed OK or cancelled; only OK changes apinfos.
    	return true;
    }
    
    public void setExpr(String expr){
    	this.expr = expr;
    	if( this.expr != null && this.expr.length() > 0){
    		Gson gson = new Gson();
    		// The JSON holds a whole serialized rule, as written by getExpr, but only its apinfos
    		// list is taken from it.
    		SelfdefApnameRule tmp = gson.fromJson(this.expr, SelfdefApnameRule.class);
    		this.apinfos = tmp.apinfos;
    	}
    }
    
    public String getExpr(){
    	String bak = this.expr;
    	// Blanking expr during serialization keeps the previous JSON string from being nested
    	// inside the new one, where it would grow with each round trip.
    	this.expr = "";
    	Gson gson = new Gson();
    	String ret = gson.toJson(this);
    	this.expr = bak;
    	return ret;
    }
    
    class ApnameDialog extends CDialogOkcancel{
    	CEditableTable table;
    	private DBTableModel tableModel;
    	
    	public ApnameDialog(){
    		super((Frame)null,"自定义授权属性",true);
    		buildContent();
    		localCenter();
    		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    	}
    	
    	void buildContent(){
    		Container c = getContentPane();
    		c.setLayout(new BorderLayout());
    		
    		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
    		DBColumnDisplayInfo col = new DBColumnDisplayInfo("apname","varchar","属性名");
    		col.setTablecolumnwidth(150);
    		cols.add(col);
    		tableModel = new DBTableModel(cols);
    		table = new CEditableTable(new Sumdbmodel(tableModel));
    		for(Apinfo apinfo : apinfos){
    			// The row count before appendRow is the index of the new row. For example, with 3
    			// saved names rows 0 to 2 are filled, and the next loop adds 10 blank rows, 13
    			// rows in all.
    			int row = tableModel.getRowCount();
    			tableModel.appendRow();
    			tableModel.setItemValue(row, "apname", apinfo.getApname());
    		}
    		for(int i=0;i<10;i++){
    			tableModel.appendRow();
    		}
    		JScrollPane jsp = new JScrollPane(table);
    		jsp.setPreferredSize(new Dimension(300,400));
    		c.add(jsp,BorderLayout.CENTER);
    		c.add(createOkcancelPane(),BorderLayout.SOUTH);
    	}
    	
    	protected void onOk(){
    		apinfos.clear();
    		// Ends any cell edit in progress, so the typed value is in the model before it is
    		// read.
    		table.stopEdit();
    		for(int i=0;i<tableModel.getRowCount();i++){
    			String apname = tableModel.getItemValue(i, "apname").trim();
    			// Blank or whitespace-only rows are skipped; duplicate names are kept as separate
    			// entries.
    			if( apname.length() <= 0 ){
    				continue;
    			}
    			Apinfo apinfo = new Apinfo(apname,"param");
    			apinfos.add(apinfo);
    		}
    		super.onOk();
    	}
    }
}
