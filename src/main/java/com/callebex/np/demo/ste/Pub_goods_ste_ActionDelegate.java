/*
 * Prints each action command that CSteModel hands over, then returns -1 for every command.
 */
package com.callebex.np.demo.ste;

import com.callebex.np.gui.ste.CSteModel;

public class Pub_goods_ste_ActionDelegate extends CSteModel.ActionDelegate 
{
	@Override
	public int on_actionPerformed(CSteModel stemodel, String command) {
		System.out.println("Pub_goods_model_ActionDelegate 收到command="+command);
		
		return -1;
	}
}
