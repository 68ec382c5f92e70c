/*
 * Action that calls another data-bridge plan. Its setup panel is the call-bridge variant of the
 * shared property pane, and confirming copies the form values back into this action's fields.
 */
package com.callebex.npserver.databridge.actions;

import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import javax.swing.JComponent;

/**
 * 调用其他数据桥方案
 */
public class LtranCallDatabridgeaction extends LTranActionBase {
    /**
     * Left out of Java serialization and set only by createSetuppane.
     */
    private transient LtranActionpropSetuppane setuppane;

    public LtranCallDatabridgeaction() {
        super("调用数据桥", "调用数据桥");
    }

     @Override
    public JComponent createSetuppane(Databridgewrap dbfile, Logictablewrap srclogictable, Ltranwrap ltranbackward) {
        setuppane = new LtranCallbridgeactionpropSetuppane(dbfile, srclogictable, ltranbackward, this);
        return setuppane;
    }
    /**
     * createSetuppane must have run first, or setuppane is null. The name and plan fields are
     * trimmed, while the table fields are kept exactly as typed.
     */
    @Override
    public void onconfirm() {
        actionname = setuppane.textActionname.getText().trim();
        sourcetarget = setuppane.textSourcetarget.getText();
        logictablename = setuppane.textLogictablename.getText();
        dbtablename = setuppane.textDbtablename.getText();
        calldatabridgeplan=setuppane.textcalldatabridgeplan.getText().trim();
        calldatabridgename=setuppane.textcalldatabridgename.getText().trim();
    }
}
