/*
 * Undecorated dialog that holds one button and sets the root pane's decoration style to
 * ERROR_DIALOG. getJMenuBar is overridden to always return null. The main method sets the debug
 * flag and shows the dialog without an owner.
 */
package com.callebex.npclient.system;

import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;

public class Testtitledlg extends JDialog {
    public Testtitledlg(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        this.setUndecorated(true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(new JButton("test"), BorderLayout.CENTER);
        getRootPane().setWindowDecorationStyle(JRootPane.ERROR_DIALOG);
    }

    public JMenuBar getJMenuBar() {
        return null;
    }

    public static void main(String[] args) {
        DefaultNPParam.debug = 1;

        Testtitledlg testtitledlg = new Testtitledlg(null, "Test", true);
        testtitledlg.pack();
        testtitledlg.setVisible(true);
    }
}
