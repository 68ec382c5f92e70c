/*
 * Window for the system performance check, whose content model is a SysperformSte bound to this
 * frame. The main method sets debug and develop flags and debug database connection fields in
 * DefaultNPParam, then builds, packs and shows the frame, so those fields are in place before
 * construction.
 */
package com.callebex.npclient.sysperfchk;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class SysperformFrame extends Steframe {

    public SysperformFrame() throws HeadlessException {
        super("系统性能检查");
    }

    /**
     * Supplies the frame's model; each call creates a new SysperformSte tied to this frame.
     */
    protected CSteModel getStemodel() {
        return new SysperformSte(this, "系统性能检查");
    }


    public static void main(String[] args) {
        DefaultNPParam.debug=1;
        DefaultNPParam.develop=1;
        DefaultNPParam.debugdbsid="orcl";
        DefaultNPParam.debugdbip="203.0.113.10";
        DefaultNPParam.debugdbusrname="devuser";
        DefaultNPParam.debugdbpasswd="<password>";
        DefaultNPParam.prodcontext="npserver";
        // These second assignments to ip, user name and password replace the earlier three, so
        // only these later values hold when the frame is built.
        DefaultNPParam.debugdbip="203.0.113.11";
        DefaultNPParam.debugdbusrname="testuser";
        DefaultNPParam.debugdbpasswd="<password>";

        SysperformFrame f = new SysperformFrame();
        f.pack();
        f.setVisible(true);
    }
}
