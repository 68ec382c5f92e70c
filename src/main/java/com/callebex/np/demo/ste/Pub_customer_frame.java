/*
 * The customer window, titled 客户. Steframe obtains its model from getStemodel, which builds a
 * Pub_customer_ste owned by this frame.
 */
package com.callebex.np.demo.ste;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

import java.awt.HeadlessException;

/**
 * The customer screen (Pub_customer_ste): the entity op 1004 whose query the customer
 * classification (npclient.classx.PubcustomclassFrame) runs to pick customers.
 */
public class Pub_customer_frame extends Steframe {

	public Pub_customer_frame() throws HeadlessException {
		super("客户");
	}

	@Override
	protected CSteModel getStemodel() {
		// Each call builds a new model with this frame as its owner.
		return new Pub_customer_ste(this);
	}
}
