/*
 * Checks that CompmethodDefine.queryAll runs a component's query and then selects its first row.
 * The component appends one row after its query, so one row results; the row starts at -1, so row
 * 0 afterwards comes from queryAll, which returns 0.
 */
package com.callebex.npclient.splitpage.method;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npclient.splitpage.comp.Compbase;
import com.callebex.npclient.splitpage.comp.SpcompManager;

/** A method's queryAll runs the component's query and selects the first row it loaded. */
class CompmethodDefineTest {

	@Test
	void queryAllLoadsTheRowsOfTheComponentsQuery() {
		Compbase comp = new Compbase() {
			{
				dbmodel = new DBTableModel();
			}

			@Override
			protected void afterDbquery() {
				dbmodel.appendRow();
			}
		};
		comp.setRow(-1);
		CompmethodDefine method = new CompmethodDefine("queryAll");
		method.installMethod(new SpcompManager(null));
		assertEquals(0, method.queryAll(comp));
		assertEquals(1, comp.getRowcount());
		assertEquals(0, comp.getRow());
	}
}
