/*
 * Frame that hosts a single DatabridgesetupPane in its center and passes openFile and setSetupif
 * straight through to it. The pane is created in the constructor, so the forwarding methods always
 * reach a pane.
 */
package com.callebex.npserver.databridge;

import com.callebex.np.gui.ste.COpframe;
import com.callebex.npserver.databridge.setup.DatabridgesetupIF;
import com.callebex.npserver.databridge.setup.DatabridgesetupPane;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.io.File;

/**
 * 数据桥工作框
 */
public class DatabridgeFrame extends COpframe {

    DatabridgesetupPane setupPane = null;

    /**
     * Construct the frame
     */
    public DatabridgeFrame() throws HeadlessException {
        super();
        setLayout(new BorderLayout());
        setupPane = new DatabridgesetupPane();
        this.add(setupPane, BorderLayout.CENTER);
    }

    /**
     * Forwards to the setup pane; this frame adds no checks of its own.
     */
    public void openFile(File file) {
        setupPane.openFile(file);
    }

    public void setSetupif(DatabridgesetupIF setupif) {
        setupPane.setSetupif(setupif);
    }
}
