/*
 * Hit-test result: which kind of thing was hit, and the rectangle when one was.
 */
package com.callebex.npclient.splitpage.comp;

import com.callebex.npclient.splitpage.pane.SplitableRect;

public class SelectedObject {
    public static int TYPE_NOTHIT=0;
    public static int TYPE_RECT=1;
    public static int TYPE_SPLITBAR=2;

    /**
     * Starts as TYPE_NOTHIT with selectedrect null.
     */
    public int selecttype=TYPE_NOTHIT;
    public SplitableRect selectedrect;
}
