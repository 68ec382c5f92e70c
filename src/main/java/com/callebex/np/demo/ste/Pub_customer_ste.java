/*
 * Describes the customer table to CSteModel: the table name, and the save command string that
 * Pub_customer_dbprocess's class comment names.
 */
package com.callebex.np.demo.ste;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.ste.CSteModel;

import java.awt.HeadlessException;

/**
 * 客户单表(pub_customer: customid, customopcode, customname)，客户分类(op 1004)用它的查询条件选客户
 */
public class Pub_customer_ste extends CSteModel {
	public Pub_customer_ste(CFrame frame) throws HeadlessException {
		super(frame, "客户");
	}

	public String getTablename() {
		return "pub_customer";
	}

	public String getSaveCommandString() {
		// Must stay equal to the command handled by Pub_customer_dbprocess, or saves will not
		// reach it.
		return "pub_customer.保存";
	}
}
