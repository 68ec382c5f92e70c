/*
 * Component whose editor is a JideTabbedPane, with each tab holding one component. Its name, type
 * and initial title all come from one fixed label.
 */
package com.callebex.npclient.splitpage.comp;

import com.jidesoft.swing.JideTabbedPane;

//多页签面板

public class TabpaneComp extends Compbase {
    public TabpaneComp() {
        this.compname = TabpaneComp.COMPNAME;
        this.comptype= TabpaneComp.COMPTYPE;
        this.compdesc="多标签页,每个标签页是一个元件";
        this.title=this.compname;
    }


    public static final String COMPNAME="多标签页";
    public static final String COMPTYPE="多标签页";

    /**
     * Factory that attaches the tabbed pane as the editor. The constructor by itself does not
     * attach one.
     */
    public static Compbase createComp()
    {
        TabpaneComp tc=new TabpaneComp();
        tc.setEditcomp(new JideTabbedPane());
        return tc;
    }

    /**
     * Callers of getSelectedrows must allow for this null.
     */
    @Override
    public int[] getSelectedrows() {
        //tabcomp没有选择行
        return null;
    }

}
