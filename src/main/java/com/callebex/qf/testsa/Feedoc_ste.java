/*
 * Single-table model for the fee document, naming its table, window title and save command.
 */
package com.callebex.qf.testsa;

import com.callebex.np.gui.control.CFrame;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

public class Feedoc_ste extends CSteModelAp {

    public Feedoc_ste(CFrame frame) throws HeadlessException {
        super(frame, "费用申请");
    }

    public String getTablename() {
        // Must match Feedoc_dbprocess.getTablename, which names the same table on the server side.
        return "test_fee_doc";
    }

    public String getSaveCommandString() {
        // Command name sent when this model saves.
        return "测试Feedoc_ste.保存";
    }

}
