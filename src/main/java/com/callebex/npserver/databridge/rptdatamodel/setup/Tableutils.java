/*
 * Static helper that overrides a CTable's F2, F8 and Escape key bindings.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.np.gui.control.CTable;

import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * 
 * 这个类主要是CTable的一些工具类
 *
 */
public class Tableutils {
    
	/**
	 * 取消CTable inputmap里的一些键，F2,F8,ESC
	 * @param table
	 */
	public static void removeTablehotkey(CTable table) {
		// Only the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map is changed; each key is remapped to the
		// action name "nothing", replacing whatever it was bound to in that map.
		InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, false), "nothing");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, false), "nothing");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "nothing");
	}

}
