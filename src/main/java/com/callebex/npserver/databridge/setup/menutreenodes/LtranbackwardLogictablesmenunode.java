/*
 * Menu node for the set of target logic tables of a backward transform. bind stores the data
 * bridge and the transform. getSetuppane may first fill in a default query sequence, then builds a
 * logic table tree pane that receives this node's action listener.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Ltranbackwardwrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.Frame;

import javax.swing.JComponent;

/**
 * 转换动作反向定义——目标逻辑表设置菜单项
 */

public class LtranbackwardLogictablesmenunode extends Menutreenode {
    Databridgewrap databridge;
    Ltranwrap ltranBackward;
    public LtranbackwardLogictablesmenunode( NodeactionListener actionListener ){
        super( actionListener );
    }
    public String toString(){
        return "转换目标逻辑表集合";
    }

    public void bind( Databridgewrap databridge, Ltranwrap ltranbackward  ) {
        this.databridge = databridge;
        this.ltranBackward = ltranbackward;

    }

    public JComponent getSetuppane(){
        // A default query sequence is created only when the transform is not an Ltranbackwardwrap
        // and its backward logic table list is empty. If creating it fails, an error dialog shows
        // the message and the pane is still built.
        if ( !( ltranBackward instanceof Ltranbackwardwrap ) ) {
            try {
                if ( ltranBackward.backwardlogictables.size() == 0 ) {
                    ltranBackward.createDefaultqueryseq( databridge );
                }
            }catch ( Exception e ) {
                CMessageDialog.errorMessage( ( Frame ) null, "错误", e.getMessage() );
            }
        }
        return new Logictabletreesetuppane( databridge, ltranBackward, actionListener );
    }
    /**
     * Always reports 0 and applies nothing from the pane.
     */
    public int onconfirm(){
        return 0;
    }

}
