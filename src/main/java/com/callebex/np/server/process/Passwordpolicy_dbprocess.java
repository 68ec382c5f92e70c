/*
 * Connects the password policy screen to SteProcessor's save path, writing rows to
 * np_password_policy.
 */
package com.callebex.np.server.process;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.npclient.system.Passwordpolicy_ste;

/**
 * Save of the password policy screen ("npclient.保存密码策略", np_password_policy).
 */
public class Passwordpolicy_dbprocess extends SteProcessor {
	protected CSteModel getSteModel() {
		return new Passwordpolicy_ste(null);
	}

	protected String getTablename() {
		return "np_password_policy";
	}
}
