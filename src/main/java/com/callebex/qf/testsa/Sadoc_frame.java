/*
 * Master-detail window for the sales document that adds a text field in a panel above the base
 * layout. Focus that reaches the content pane is passed on to that field. main sets debug and
 * database parameters and the current user's ids, then builds and shows the window.
 */
package com.callebex.qf.testsa;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class Sadoc_frame extends MdeFrame {
    /**
     * Created in initControl and read by FocusRequester, so focus forwarding relies on initControl
     * having run.
     */
    private CPlainTextField inputField;

    public Sadoc_frame() throws HeadlessException {
        super("测试销售发货");
    }

    protected CMdeModel getMdeModel() {
        return new Sadoc_mde(this, "测试销售发货");
    }

    protected void initControl() {
        // The base controls are built first, and the extra panel is added to the content pane
        // after them.
        super.initControl();

        Container container = getContentPane();

        JPanel panel = new JPanel();
        // Placed in the NORTH region of the content pane's BorderLayout.
        container.add(panel, BorderLayout.NORTH);

        inputField = new CPlainTextField();
        panel.add(inputField);
        // Preferred size is 100 by 30 pixels, which pack uses when sizing the window.
        inputField.setPreferredSize(new Dimension(100, 30));

        JComponent contentPane = (JComponent) getContentPane();
        // The content pane is cast to JComponent to attach the focus listener.
        contentPane.addFocusListener(new FocusRequester());
    }

    // passes focus from the content pane on to the input field
    class FocusRequester implements FocusListener {
        public void focusGained(FocusEvent e) {
            // Each time the content pane gains focus, focus moves on to the input field.
            inputField.requestFocus();
        }

        /**
         * Nothing happens when focus leaves.
         */
        public void focusLost(FocusEvent e) {
        }
    };

    public static void main(String[] argv) {
        // Turns on debug and development modes before any window exists.
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;

        // Database settings used in debug mode.
        DefaultNPParam.debugdbsid = "orcl";
        DefaultNPParam.debugdbip = "203.0.113.245";
        DefaultNPParam.debugdbusrname = "sadoc_user";
        DefaultNPParam.debugdbpasswd = "<db-password>";
        DefaultNPParam.prodcontext = "npserver";

        Userruninfo userruninfo = ClientUserManager.getCurrentUser();
        // The current client user gets user id 1 and entry id 1 before the frame is created.
        userruninfo.setUserid("1");
        userruninfo.setEntryid("1");

        Sadoc_frame sadoc_frame = new Sadoc_frame();
        sadoc_frame.pack();
        sadoc_frame.setVisible(true);

    }

}
