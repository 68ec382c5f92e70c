/*
 * Connects the screen-rule editor Oprule_ste to SteProcessor's save path, writing to np_op_rule.
 */
package com.callebex.np.server.process;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.rule.enginee.Oprule_ste;

/**
 * Save of a screen's rules (np_op_rule, Oprule_ste).
 */
public class Oprule_dbprocess extends SteProcessor {
	protected CSteModel getSteModel() {
		return new Oprule_ste(null);
	}

	protected String getTablename() {
		return "np_op_rule";
	}
}
