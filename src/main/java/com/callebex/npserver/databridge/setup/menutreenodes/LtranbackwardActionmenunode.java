/*
 * Menu node for the backward transform's action definitions. bind stores a data bridge, its source
 * logic table and the backward transform. getSetuppane builds an actions pane from them, and
 * onconfirm applies that pane's edits before the base class confirms.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import javax.swing.JComponent;

/**
 * 转换动作反向定义菜单项
 */

public class LtranbackwardActionmenunode extends Menutreenode {
    Logictablewrap logicTable;
    Ltranwrap ltranBackward;
    private LtranbackwardactionsPane setupPane;
    Databridgewrap databridge;
    public LtranbackwardActionmenunode( NodeactionListener actionListener ){
        super( actionListener );
    }
    public JComponent getSetuppane(){
        // Each call builds a new pane and overwrites setupPane, so onconfirm only applies edits
        // from the most recently built pane.
        setupPane = new LtranbackwardactionsPane(databridge, logicTable, ltranBackward );
        return setupPane;
    }
    public int onconfirm(){
        // Confirming before any pane was built skips straight to the base class.
        if ( setupPane != null ) {
            setupPane.onconfirm();
        }
        return super.onconfirm();
    }
    public String toString(){
        return "转换动作定义";
    }

    /**
     * Call bind before getSetuppane; otherwise the pane is built from null fields.
     */
    public void bind(Databridgewrap databridge, Ltranwrap ltranbackward) {
        this.databridge = databridge;
        this.logicTable = databridge.srclogictable;
        this.ltranBackward = ltranbackward;

    }
}
