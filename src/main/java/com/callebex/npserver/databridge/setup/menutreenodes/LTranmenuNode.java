/*
 * Provides the tree node that groups a databridge's logic transforms. Its setup pane has two
 * buttons. Each button appends a new forward or backward transform with default values to
 * databridge.ltrans, then asks the action listener to create a matching tree node under this one.
 * The label shows the child count.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Ltranbackwardwrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class LTranmenuNode extends Menutreenode {
    LTranButtonPane buttonPane;
    Databridgewrap databridge;

    public LTranmenuNode(NodeactionListener actionListener) {
        super(actionListener);
    }

    public void bind(Databridgewrap databridge) {
        this.databridge = databridge;
        // The button pane is created in bind, so getSetuppane returns null until bind has been
        // called.
        buttonPane = new LTranButtonPane();
    }

    @Override
    public String toString() {
        // With three child nodes the label reads "逻辑转换:3个".
        return "逻辑转换:" + getChildCount() + "个";
    }

    @Override
    public JComponent getSetuppane() {
        return buttonPane;
    }

    class LTranButtonPane extends JPanel {
        LTranButtonPane() {
            JButton button = new JButton(new AbstractAction("新增逻辑转换") {
                public void actionPerformed(ActionEvent ae) {
                    addLtran();
                }
            });
            add(button);

            button = new JButton(new AbstractAction("新增逆向逻辑转换") {
                public void actionPerformed(ActionEvent ae) {
                    newLtranbackward();
                }
            });
            add(button);
        }
    }

    void addLtran() {
        // The wrapper joins databridge.ltrans before its fields are set. Its name defaults to the
        // databridge name, so several new transforms share that name until one is renamed.
        Ltranwrap ltran = new Ltranwrap();
        databridge.ltrans.add(ltran);
        ltran.ltranname = databridge.databridgename;
        ltran.relatetype = 0;
        ltran.targetds = new Datasourcewrap();
        ltran.targetds.dsname = "主连接";

        // The listener is called last, after the wrapper has all its defaults.
        actionListener.newLtrannode(this, ltran);
    }

    protected void newLtranbackward() {
        Ltranbackwardwrap backward=new Ltranbackwardwrap();
        databridge.ltrans.add(backward);
        backward.ltranname = databridge.databridgename;
        // Only the backward transform sets direction, to 1. The forward one sets relatetype to 0
        // instead.
        backward.direction=1;
        backward.targetds = new Datasourcewrap();
        backward.targetds.dsname = "主连接";

        actionListener.newLtranbackwardnode(this, backward);
        
    }
}
