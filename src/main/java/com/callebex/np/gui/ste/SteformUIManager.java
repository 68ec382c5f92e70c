/*
 * Both answers come from the model's current form: the designed panel is that form's DPanel, null
 * when there is no form or no design was read.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.gui.panedesign.DPanel;

/**
 * Tells whether the form of a ste uses a designed panel (DPanel) and gives it.
 */
public class SteformUIManager {
	protected CSteModel stemodel;

	public SteformUIManager(CSteModel stemodel) {
		this.stemodel = stemodel;
	}

	public boolean isUseformUI() {
		return getDPanel() != null;
	}

	public DPanel getDPanel() {
		Steform form = stemodel.getForm();
		return form == null ? null : form.getDpanel();
	}
}
