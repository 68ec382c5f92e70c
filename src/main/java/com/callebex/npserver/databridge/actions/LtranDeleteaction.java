/*
 * Defines the delete-by-condition action, which uses the base LtranActionpropSetuppane form
 * directly; onconfirm copies the names and the trimmed where condition from textWheres back into
 * the action.
 */
package com.callebex.npserver.databridge.actions;

import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import javax.swing.JComponent;

public class LtranDeleteaction extends LTranActionBase {
	public LtranDeleteaction() {
		super("删除", "按条件删除记录");
	}

	/**
	 * Set by createSetuppane; onconfirm needs it to be set first.
	 */
	private transient LtranActionpropSetuppane setuppane;

	@Override
	public JComponent createSetuppane(Databridgewrap databridge,Logictablewrap srclogictable, Ltranwrap ltranbackward) {
		setuppane=new LtranActionpropSetuppane(srclogictable, ltranbackward, this);
		return setuppane;
	}

	@Override
	public void onconfirm() {
		//设置对象属性
		this.actionname=setuppane.textActionname.getText().trim();
		this.sourcetarget=setuppane.textSourcetarget.getText();
		this.logictablename=setuppane.textLogictablename.getText();
		this.dbtablename=setuppane.textDbtablename.getText();
		this.wheres=setuppane.textWheres.getText().trim();
		
	}
}
