/*
 * Wraps an ActionListener as a Swing AbstractAction whose name also serves as its action command,
 * forwarding each actionPerformed event to the wrapped listener.
 */
package com.callebex.np.gui.ste;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

public class SteActionListener extends AbstractAction {
    ActionListener actionListener = null;

    public SteActionListener(String name, ActionListener listener) {
        super(name);
        actionListener = listener;
        super.putValue(ACTION_COMMAND_KEY, name);
    }

    public void actionPerformed(ActionEvent e) {
        actionListener.actionPerformed(e);
    }

}
