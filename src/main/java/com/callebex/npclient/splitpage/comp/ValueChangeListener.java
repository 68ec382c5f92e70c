/*
 * Callback receiving a new value as a string, together with the editing control that changed.
 */
package com.callebex.npclient.splitpage.comp;

import javax.swing.JComponent;

public interface ValueChangeListener {
   //值发生变化。也要把编辑控件传回去
    void valueChanged(JComponent editcomp,String value);
}
