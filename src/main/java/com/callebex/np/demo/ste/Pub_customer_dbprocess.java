/*
 * Save processor for the customer table. It gives SteProcessor a Pub_customer_ste model with no
 * frame, and the table name pub_customer.
 */
package com.callebex.np.demo.ste;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;

/**
 * 保存客户单表(Pub_customer_ste,命令"pub_customer.保存")
 */
public class Pub_customer_dbprocess extends SteProcessor {
	protected CSteModel getSteModel() {
		// The model is built with a null frame because no window is involved here.
		return new Pub_customer_ste(null);
	}

	protected String getTablename() {
		return "pub_customer";
	}
}
