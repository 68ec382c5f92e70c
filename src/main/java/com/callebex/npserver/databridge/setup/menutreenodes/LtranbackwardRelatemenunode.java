/*
 * Menu node for the columns that link the backward transform to related logic tables. bind stores
 * the bridge, source table and transform, getSetuppane builds a query sequence pane from them, and
 * onconfirm applies that pane.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import javax.swing.JComponent;

/**
 * 转换动作反向定义——与相关逻辑表关联列菜单项
 */

public class LtranbackwardRelatemenunode extends Menutreenode {
    Logictablewrap logicTable;
    Ltranwrap ltranBackward;
    private LtranbackwardQueryseqPane queryseqPane;
    Databridgewrap databridge;
    public LtranbackwardRelatemenunode( NodeactionListener actionListener ){
        super( actionListener );
    }
    /**
     * The source logic table is passed in directly, not read from the bridge.
     */
    public void bind(Databridgewrap databridge, Logictablewrap srclogictable, Ltranwrap ltranbackward   ){
        this.databridge = databridge;
        this.logicTable = srclogictable;
        this.ltranBackward = ltranbackward;
    }
    public JComponent getSetuppane(){
        // A new pane is built on every call, and onconfirm uses the latest one.
        queryseqPane = new LtranbackwardQueryseqPane( databridge, logicTable, ltranBackward );
        return queryseqPane;
    }
    public int onconfirm(){
        // Uses the pane created by the latest getSetuppane call, then reports 0.
        queryseqPane.onconfirm();
        return 0;
    }
    public String toString(){
        return "转换逻辑表关联列";
    }
}
