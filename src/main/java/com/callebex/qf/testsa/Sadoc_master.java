/*
 * Master part of the sales document model, naming its table and title and building a second
 * toolbar that holds one text field.
 */
package com.callebex.qf.testsa;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.HeadlessException;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class Sadoc_master extends CMasterModel {
    /**
     * Set only when createSecondtoolbar runs.
     */
    private JTextField secondToolbarField;

    public Sadoc_master(CFrame frame, CMdeModel mdemodel)
            throws HeadlessException {
        super(frame, "销售发货总单", mdemodel);
    }

    public String getTablename() {
        return "test_sa_doc";
    }

    public String getSaveCommandString() {
        // Returns null; the save command name comes from Sadoc_mde.
        return null;
    }
    
    /**
     * Builds a left-aligned panel with a 300 by 25 pixel text field and keeps a reference to the
     * field.
     */
    protected JPanel createSecondtoolbar()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        secondToolbarField = new JTextField();
        secondToolbarField.setPreferredSize(new Dimension(300,25));
        panel.add(secondToolbarField);
        return panel;
    }

}
