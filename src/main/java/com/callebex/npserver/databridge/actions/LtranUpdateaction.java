/*
 * Defines the record update action. createSetuppane builds an LtranActionpropSetuppane for the
 * source logic table, and onconfirm copies the action name, source target, logic table name,
 * database table name and where clause from it into the inherited fields.
 */
package com.callebex.npserver.databridge.actions;

import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import javax.swing.JComponent;

public class LtranUpdateaction extends LTranActionBase {
	public LtranUpdateaction() {
	    super("更新","更新记录");
	}

	private transient LtranActionpropSetuppane setupPane;

	public JComponent createSetuppane( Databridgewrap databridgewrap,Logictablewrap srclogictable, Ltranwrap ltranbackward) {
		setupPane = new LtranActionpropSetuppane(srclogictable,ltranbackward,this,true,false);
		return setupPane;
	}

	public void onconfirm() {
		// Returns without changes when no setup pane was ever created, leaving the previous
		// settings intact.
		if (setupPane == null){
			return;
		}
		actionname=setupPane.textActionname.getText().trim();
		sourcetarget = setupPane.textSourcetarget.getText();
		logictablename = setupPane.textLogictablename.getText();
		dbtablename = setupPane.textDbtablename.getText();
		wheres = setupPane.textWheres.getText().trim();
	}
}
