/*
 * Defines the call-service action: createSetuppane builds its property form and onconfirm copies
 * the form's names back into the action. The form's parameter dialog writes the service name and
 * call parameters directly.
 */
package com.callebex.npserver.databridge.actions;

import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import javax.swing.JComponent;

public class LtranCallserviceaction extends LTranActionBase {
	public LtranCallserviceaction() {
		super("调用服务", "调用JAVA服务");
	}

	/**
	 * Null until createSetuppane runs, so onconfirm must come after it; transient leaves the form
	 * out of serialized state.
	 */
	private transient LtranActionpropSetuppane setuppane;

	@Override
	public JComponent createSetuppane(Databridgewrap databridge,
			Logictablewrap srclogictable, Ltranwrap ltranbackward) {
		setuppane = new LtranCallserviceactionpropSetuppane(databridge,
				srclogictable, ltranbackward, this);
		return setuppane;
	}

	@Override
	public void onconfirm() {
		// 设置对象属性
		this.actionname = setuppane.textActionname.getText().trim();
		this.sourcetarget = setuppane.textSourcetarget.getText();
		this.logictablename = setuppane.textLogictablename.getText();
		this.dbtablename = setuppane.textDbtablename.getText();
		this.callservicename = setuppane.textcallservicename.getText().trim();

	}

}
