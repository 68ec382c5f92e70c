/*
 * Tree node for the source logic-table extension service: bind stores the bridge and an Ltranwrap,
 * and each getSetuppane call builds a fresh LogictableextSetuppane over them.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import javax.swing.JComponent;

public class SrclogictableextNode extends Menutreenode{

	Databridgewrap databridge;
	Ltranwrap ltran;
	
	public SrclogictableextNode(NodeactionListener actionlistener) {
		super(actionlistener);
	}
	
	public void bind(Databridgewrap databridge,Ltranwrap ltran) {
		this.databridge = databridge;
		this.ltran = ltran;
	}
	
	public JComponent getSetuppane() {
		return new LogictableextSetuppane(databridge,ltran);
	}
	
	/**
	 * Confirming adds nothing here and defers entirely to Menutreenode.
	 */
	public int onconfirm() {
		return super.onconfirm();
	}
	
	public String toString() {
		return "源逻辑表扩展服务";
	}
}
