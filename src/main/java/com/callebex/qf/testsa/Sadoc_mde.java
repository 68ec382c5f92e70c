/*
 * Master-detail model for the sales document: builds the Sadoc_master and Sadoc_detail parts,
 * links them by a shared column, supplies one parameter entry and handles one extra action before
 * falling back to the base model.
 */
package com.callebex.qf.testsa;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.Apinfo;

import java.util.Vector;

public class Sadoc_mde extends CMdeModelAp {

    public Sadoc_mde(CFrame frame, String title) {
        super(frame, title);

    }

    protected CMasterModel createMastermodel() {
        // frame is the inherited field set by the constructor; it is null when the model is built
        // on the server.
        return new Sadoc_master(frame, this);
    }

    protected CDetailModel createDetailmodel() {
        return new Sadoc_detail(frame, this);
    }

    public String getMasterRelatecolname() {
        // Master and detail rows are linked where their "said" columns hold equal values.
        return "said";
    }

    public String getDetailRelatecolname() {
        return "said";
    }

    public String getSaveCommandString() {
        return "Sadoc_mde.保存测试销售发货";
    }

    public Vector<Apinfo> getParamapinfos() {
        // Returns a new list with one entry on each call.
        Vector<Apinfo> vect = new Vector<Apinfo>();
        vect.add(new Apinfo("能否确定", "param"));
        return vect;
    }
    

    protected int on_actionPerformed(String actionname) {
        // Only this action name is handled here; it shows an info message and returns 0, and any
        // other name goes to the base model.
        if ("按钮2".equals(actionname)) {
            infoMessage("按钮2", "按钮2");

            return 0;
        } else {
            return super.on_actionPerformed(actionname);
        }
    }

}
