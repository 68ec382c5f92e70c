/*
 * Shows one check box per parameter authorization property, three per row, all checked at first.
 * hideAp unchecks a box by its name and ignores names that have no box.
 */
package com.callebex.npx.ste;

import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * 参数类授权属性的设置面板：每个属性一个勾选框，勾上表示该角色有这个授权
 */
public class ParamapSetupPanel extends JPanel {
	HashMap<String, JCheckBox> checkboxes = new HashMap<String, JCheckBox>();

	public ParamapSetupPanel(Vector<Apinfo> apinfos) {
		setLayout(new GridLayout(0, 3));
		for (Apinfo apinfo : apinfos) {
			JCheckBox cb = new JCheckBox(apinfo.getApname(), true);
			// The boxes are keyed by name, so if a name appears twice both boxes are shown but
			// only the last one can be unchecked.
			checkboxes.put(apinfo.getApname(), cb);
			add(cb);
		}
	}

	/**
	 * 该角色没有授权属性apname
	 */
	public void hideAp(String apname) {
		JCheckBox cb = checkboxes.get(apname);
		if (cb != null)
			cb.setSelected(false);
	}
}
