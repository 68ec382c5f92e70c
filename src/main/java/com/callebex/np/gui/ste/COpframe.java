/*
 * Frame bound to an operation id. closeWindow hands that id to OpRunHepler to close the operation,
 * and freeMemory releases the cursor helper, hotkeys and child components. Other members are
 * overridable defaults: not external, always closable, and no-op refresh and activation hooks.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.CFrame;
import com.callebex.npclient.system.OpRunHepler;

import java.awt.Container;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;

public class COpframe extends CFrame {
    /**
     * Changed only through setClosed; this class reads it only in isClosed.
     */
    boolean closed = false;
    protected String opid;

    public COpframe() throws HeadlessException {
    }

    public COpframe(GraphicsConfiguration gc) {
        super(gc);
    }

    public COpframe(String title, GraphicsConfiguration gc) {
        super(title, gc);
    }

    public COpframe(String title) throws HeadlessException {
        super(title);
    }

    public String getOpid() {
        return opid;
    }

    public void setOpid(String opid) {
        this.opid = opid;
    }

    @Override
    public void pack() {
        super.pack();
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isExternal() {
        return false;
    }

    public void refreshToolbarmessage() {
    }

    public void closeWindow() {
        OpRunHepler helper = new OpRunHepler();
        // The frame does not dispose itself here; if setOpid was never called, null is passed.
        helper.closeOp(this.getOpid());
    }

    public void freeMemory() {
        // The null check and reset let freeMemory run more than once without freeing the helper
        // twice.
        if (this.cursorhelper != null) {
            cursorhelper.freeMemory();
            cursorhelper = null;
        }
        uninstallHotkey();
        Container pane = getContentPane();
        if (pane != null) {
            pane.removeAll();
        }
    }

    public void onActived() {
    }
    /**
     * 可否关闭窗口 
     */
    public boolean canClosewindow() {
        return true;
    }
}
