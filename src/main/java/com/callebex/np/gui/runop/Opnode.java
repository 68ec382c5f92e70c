/*
 * Describes one op of the op tree and tracks the window it runs in; toString returns the op name,
 * so tree views show it.
 */
package com.callebex.np.gui.runop;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.ste.COpframe;

/**
 * One op (function) of the op tree: id, name, class and the product/module jar it comes from,
 * plus its window while it runs.
 */
public class Opnode {
	private String opid;
	private String opname;
	/**
	 * Class, product and module default to empty strings, not null.
	 */
	private String classname = "";
	private String prodname = "";
	private String modulename = "";
	/**
	 * Null while the op has no open window; the getter returns it typed as a CFrame.
	 */
	private COpframe runningframe = null;

	public Opnode(String opid, String opname) {
		this.opid = opid;
		this.opname = opname;
	}

	public String getOpid() {
		return opid;
	}

	public String getOpname() {
		return opname;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public String getProdname() {
		return prodname;
	}

	public void setProdname(String prodname) {
		this.prodname = prodname;
	}

	public String getModulename() {
		return modulename;
	}

	public void setModulename(String modulename) {
		this.modulename = modulename;
	}

	public CFrame getRunningframe() {
		return runningframe;
	}

	public void setRunningframe(COpframe runningframe) {
		this.runningframe = runningframe;
	}

	public String toString() {
		return opname;
	}
}
