/*
 * Defines an action that throws an exception so the database work is rolled back; its only setting
 * is an action name. createSetuppane builds an ActionnamePane, whose constructor creates
 * textActionname and fills it from actionname, and onconfirm copies the trimmed text back.
 */
package com.callebex.npserver.databridge.actions;

import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LtranThroweaction extends LTranActionBase {
	public LtranThroweaction() {
	    super("扔出异常","扔出异常，数据库回滚");
	    // errormessage starts as an empty string rather than null.
	    errormessage = "";
	}


	transient CPlainTextField textActionname;
	transient ActionnamePane panel;

	public JComponent createSetuppane(Databridgewrap databridgewrap,Logictablewrap srclogictable, Ltranwrap ltranbackward) {
		panel = new ActionnamePane();
		return panel;
	}

	/**
	 * textActionname exists only after createSetuppane has built the pane, so this call must come
	 * after it.
	 */
	public void onconfirm() {
		actionname=textActionname.getText().trim();
	}

	/**
	 * This is an inner class, so its constructor writes the outer textActionname field that
	 * onconfirm later reads.
	 */
	class ActionnamePane extends JPanel {
		ActionnamePane(){
			this.setLayout(new CFormlayout(2,2));
			add(new JLabel("动作名"));
			textActionname = new CPlainTextField();
			textActionname.setPreferredSize(new Dimension(400,30));
			add(textActionname,new CFormlineBreak());
			textActionname.setText(actionname);
		}
	}	
}
