/*
 * Checks that Steform places fields from a saved .form layout. saveTaborder stores the order
 * modulename, command under the form name of an Npservice_ste screen, and a new Steform reads it
 * into a designed panel. Once the file is deleted, a new Steform builds no such panel.
 */
package com.callebex.np.gui.ste;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.io.File;

import org.junit.jupiter.api.Test;

import com.callebex.np.gui.panedesign.DpanestoreHelper;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.util.Npservice_ste;

/** A form's field order saved as its designed layout (.form) is read back by the screen's form. */
class SteformDesignTest {

	/**
	 * Searches only the direct children and returns the first with that name, or null. A missing
	 * field then fails the test with a NullPointerException on getY or getX.
	 */
	static Component named(java.awt.Container c, String name) {
		for (Component x : c.getComponents())
			if (name.equals(x.getName()))
				return x;
		return null;
	}

	@Test
	void savedLayoutIsReadBack() {
		DefaultNPParam.debug = 1;
		Npservice_ste ste = new Npservice_ste(null);
		// The test deletes this file afterward; it is the form name plus .form, relative to the
		// working directory.
		File f = new File(Steform.getFormname(ste) + ".form");
		// The saved layout places modulename before command, the reverse of the screen's column
		// order.
		DpanestoreHelper.saveTaborder(Steform.getFormname(ste), "modulename,command");
		try {
			Steform form = new Steform(ste);
			assertNotNull(form.getDpanel());
			assertEquals("modulename,command", form.getDpanel().getTaborder());
			assertEquals(0, named(form.getDpanel(), "modulename").getY());
			assertEquals(28, named(form.getDpanel(), "command").getY());
			assertEquals(104, named(form.getDpanel(), "command").getX());
			// fields the layout does not place come after it
			assertTrue(named(form.getDpanel(), "classname").getY() > 28);
		} finally {
			// Deleting in finally keeps the layout from reaching later Steforms and later runs;
			// the check after it relies on that.
			f.delete();
		}
		assertNull(new Steform(ste).getDpanel(), "without a .form the form flows");
	}
}
