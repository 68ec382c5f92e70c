package com.callebex.ide.designpanel;

/**
 * Registered on a DesignablePanel (addEditinglistener) to follow its editing.
 */
public interface EditingListener {
}
