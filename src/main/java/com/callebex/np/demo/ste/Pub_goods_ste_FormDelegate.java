/*
 * Receives the column display infos when a CSteModel form is created and walks through them one at
 * a time, casting each to DBColumnDisplayInfo without changing the vector.
 */
package com.callebex.np.demo.ste;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.ste.CSteModel;

import java.util.Enumeration;
import java.util.Vector;

public class Pub_goods_ste_FormDelegate extends CSteModel.FormDelegate 
{
	@Override
	public void on_createForm(Vector<DBColumnDisplayInfo> formcolumndisplayinfos) 
	{
		// The raw Enumeration needs the explicit cast below; an empty vector skips the loop.
		Enumeration enumeration = formcolumndisplayinfos.elements();
		while (enumeration.hasMoreElements())
		{
			DBColumnDisplayInfo info = (DBColumnDisplayInfo) enumeration.nextElement();
		}

	}
}
