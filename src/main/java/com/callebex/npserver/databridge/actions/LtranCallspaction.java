/*
 * Defines the stored-procedure call action: createSetuppane builds an
 * LtranCallspactionpropSetuppane, which is not given the Databridgewrap, and onconfirm copies the
 * form's values back, trimming the action and procedure names.
 */
package com.callebex.npserver.databridge.actions;

import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import javax.swing.JComponent;

public class LtranCallspaction extends LTranActionBase {
	public LtranCallspaction() {
		super("调用存储", "调用存储过程");
	}

	/**
	 * Null until createSetuppane runs; onconfirm depends on it being set first.
	 */
	private transient LtranActionpropSetuppane setuppane;

	@Override
	public JComponent createSetuppane(Databridgewrap databridge,
			Logictablewrap srclogictable, Ltranwrap ltranbackward) {
		setuppane = new LtranCallspactionpropSetuppane(srclogictable, ltranbackward, this);
		return setuppane;
	}

	@Override
	public void onconfirm() {
		// 设置对象属性
		this.actionname = setuppane.textActionname.getText().trim();
		this.sourcetarget = setuppane.textSourcetarget.getText();
		this.logictablename = setuppane.textLogictablename.getText();
		this.dbtablename = setuppane.textDbtablename.getText();
		this.callspname = setuppane.textcallspname.getText().trim();

	}
}
