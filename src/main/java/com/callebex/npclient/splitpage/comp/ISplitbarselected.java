/*
 * Callback invoked with the split rectangle that was selected.
 */
package com.callebex.npclient.splitpage.comp;

import com.callebex.npclient.splitpage.pane.SplitableRect;

public interface ISplitbarselected {
    void onSelected(SplitableRect selrect);
}
