/*
 * A JPanel with a lowered etched titled border and a preferred size of 320x240, used to group
 * controls under a caption.
 */
package com.callebex.np.gui.panedesign;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * 带有标题的pane，通常用于对控件进行分组！
 */
public class Titleborderpane extends JPanel {
	public Titleborderpane(String title){
		this.title = title;
		this.setPreferredSize(new Dimension(320, 240));
		Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
		this.setBorder(BorderFactory.createTitledBorder(etched, title));
	}

	String title = null;


	public String getTitle() {
		return title;
	}

	/**
	 * Only the field changes here; the border keeps the title it was given in the constructor.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
}
