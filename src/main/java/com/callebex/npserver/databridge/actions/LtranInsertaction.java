/*
 * Defines the insert action: createSetuppane builds an LtranInsertActionpropSetuppane and
 * onconfirm copies the action, logic table and database table names back.
 */
package com.callebex.npserver.databridge.actions;

import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import javax.swing.JComponent;

public class LtranInsertaction extends LTranActionBase {
	public LtranInsertaction() {
		super("新增", "在表中插入记录");
	}

	private transient LtranActionpropSetuppane setuppane;

	@Override
	public JComponent createSetuppane(Databridgewrap databridge,
			Logictablewrap srclogictable, Ltranwrap ltranbackward) {
		setuppane = new LtranInsertActionpropSetuppane(srclogictable, ltranbackward, this);
		return setuppane;
	}

	/**
	 * The insert table and columns are not copied here; the form's dialog has already written them
	 * to this action.
	 */
	@Override
	public void onconfirm() {
		// 设置对象属性
		this.actionname = setuppane.textActionname.getText().trim();
		this.sourcetarget = setuppane.textSourcetarget.getText();
		this.logictablename = setuppane.textLogictablename.getText();
		this.dbtablename = setuppane.textDbtablename.getText();

	}
}
