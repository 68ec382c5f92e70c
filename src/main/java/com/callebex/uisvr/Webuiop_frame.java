/*
 * Window titled 功能清单 whose table model is a Webuiop_ste bound to this frame, under the same title.
 */
package com.callebex.uisvr;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

import java.awt.HeadlessException;

/**
 * Op 200: the functions list that the web UI server serves to its page npwebui/200/index.html.
 */
public class Webuiop_frame extends Steframe {
	public Webuiop_frame() throws HeadlessException {
		super("功能清单");
	}

	protected CSteModel getStemodel() {
		return new Webuiop_ste(this);
	}
}
