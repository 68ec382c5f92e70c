/*
 * A lookup for viewing workflow instances that hands its data work to a Wf_instance_qry_ste. It
 * creates that model itself and links the model back to this lookup, so the model can read this
 * lookup's extra where-clause. Table access and post-retrieval handling pass through to the model.
 * Nothing is returned automatically, and OK behaves like Cancel.
 */
package com.callebex.npworkflow.client;

import com.callebex.np.gui.control.CStehovEx;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Querycond;

public class Wf_instance_qry_hov extends CStehovEx {
	Wf_instance_qry_ste ste ; 
    public Wf_instance_qry_hov() {
    	super();
    }
    
    protected CSteModel createStemodel() {
    	// The model is created with no owner frame. The back-link is set before returning so the
    	// model's getOtherWheres can call this lookup.
    	ste = new Wf_instance_qry_ste(null);
    	ste.hov = this;
        return ste;
    }

    public CTable getTable() {
        // Relies on createStemodel having already set ste.
        return ste.getTable();
    }

    public Querycond getQuerycond() {
        return new Querycond();
    }

    public String[] getColumns() {
        return new String[] {
        		""
        		};
    }

    public String getDesc() {
        return "查看审批流实例";
    }
    
    protected String getOtherwheres() {
        return super.getOtherwheres();
    }

    protected void on_retrieved() {
        super.on_retrieved();
        // Lets the model sort the freshly retrieved rows after the base handling.
        ste.on_retrieved();
    }

   
    
    protected boolean autoReturn(){
		return false;
	}

    protected void onOk(){
    	// OK closes the lookup the same way Cancel does, so no selection is passed back.
    	onCancel();
	}
    protected void onCancel()
    {
        super.onCancel();
    }

  
}
