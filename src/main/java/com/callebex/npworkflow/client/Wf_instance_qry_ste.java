/*
 * A model for the workflow instance query over the np_wf_instance_qry_v view. It has no toolbar
 * and an empty save command. After each retrieval it sorts rows by wfnodeinstanceid in ascending
 * order. It uses the owning lookup's where-clause whenever that clause is non-null.
 */
package com.callebex.npworkflow.client;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.ste.CSteModel;

import java.awt.HeadlessException;

public class Wf_instance_qry_ste
    extends CSteModel   {
	public Wf_instance_qry_hov hov ;
    public Wf_instance_qry_ste(CFrame owner)
        throws HeadlessException {
        super(owner,"审批流实例查询");
    }

    public String getTablename() {
        return "np_wf_instance_qry_v";
    }
    
    public String getSaveCommandString() {
    	return "";
    }
    protected void on_retrieved() {
    	super.on_retrieved();
    	String orderByStr = "wfnodeinstanceid:asc";
        try {
        	// If sorting throws, the stack trace is printed and the rows keep their retrieved
        	// order.
        	dbmodel.sort(orderByStr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected CStetoolbar createToolbar() {
    	return null;
    }

    protected String getOtherWheres() {
    	// hov must already be set, as Wf_instance_qry_hov.createStemodel does. The base clause is
    	// used only when the lookup returns null.
    	if(hov.getOtherwheres()!=null )
    		return hov.getOtherwheres();
        return super.getOtherWheres();
    }
}
