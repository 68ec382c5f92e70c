/*
 * Node interface for the explorer models: children are counted, fetched and indexed by a kind,
 * DIRECTORY, FILE or ALL, which each model passes in.
 */
package com.callebex.npclient.explorer;

import javax.swing.Icon;

public interface I_fileSystem {

    static final char DIRECTORY = 'D';
    static final char FILE = 'F';
    static final char ALL = 'A';

    public Icon getIcon();

    public I_fileSystem getChild(char type, int index);

    public int getChildCount(char type);

    public boolean isLeaf(char type);

    public int getIndexOfChild(char type, Object child);
}
