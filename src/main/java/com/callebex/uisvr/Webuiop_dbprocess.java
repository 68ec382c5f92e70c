/*
 * Server-side save for np_op, using a Webuiop_ste built with a null frame as its table model.
 */
package com.callebex.uisvr;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;

/**
 * Saves the rows of op 200's functions list ("np_op.保存").
 */
public class Webuiop_dbprocess extends SteProcessor {
	protected CSteModel getSteModel() {
		return new Webuiop_ste(null);
	}

	protected String getTablename() {
		return "np_op";
	}
}
