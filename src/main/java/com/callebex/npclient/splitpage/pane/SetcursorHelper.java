/*
 * Switches a component tree to the wait cursor and back again. setWaitcursor sets it on the
 * container and walks the children reachable through JComponent containers, storing each changed
 * child's previous cursor in savedCursors. setDefaultcursor gives the container the default
 * cursor, restores the stored cursors and empties the map, so the two calls are meant to be used
 * in pairs.
 */
package com.callebex.npclient.splitpage.pane;

import java.awt.Component;
import java.awt.Cursor;
import java.util.HashMap;

import javax.swing.JComponent;

public class SetcursorHelper {
    JComponent container;
    public SetcursorHelper(JComponent container) {
        this.container = container;
    }

    HashMap<Component, Cursor> savedCursors = new HashMap< Component, Cursor>();

    public void setWaitcursor() {
        Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        container.setCursor(waitCursor);
        applyCursor(container, waitCursor);
    }

    public void setDefaultcursor() {
        Cursor defcursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        // The container itself always gets the default cursor, not whatever it had before.
        container.setCursor(defcursor);
        for (Component comp: savedCursors.keySet()) {
            Cursor used  = savedCursors.get(comp);
            comp.setCursor(used);
        }
        // Clearing the map means a second restore without a new wait call changes only the
        // container.
        savedCursors.clear();
    }

    void applyCursor(JComponent comp, Cursor cursor) {
        for (int i=0; i<comp.getComponentCount(); i++) {
            Component subcomp = comp.getComponent(i);
            // The check compares references; children that already show the wait cursor are not
            // stored. Because of this, a second setWaitcursor saves nothing new, and the first
            // saved cursors survive.
            if (subcomp.getCursor() != cursor) {
                savedCursors.put(subcomp, subcomp.getCursor());
                subcomp.setCursor(cursor);
            }
            // Recursion goes only into JComponent children, so children of plain AWT containers
            // are left unchanged.
            if (subcomp instanceof JComponent) {
                applyCursor((JComponent)subcomp, cursor);
            }
        }
    }
}
