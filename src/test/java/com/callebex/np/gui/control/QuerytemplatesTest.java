/*
 * Saves one query template for an op and user and loads it back with the same keys. Loading keys
 * that were never saved gives an empty list rather than null.
 */
package com.callebex.np.gui.control;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** A user's query templates of an op are saved and opened again. */
class QuerytemplatesTest {

	@Test
	void savedTemplatesLoadBack() {
		Querytemplates temps = new Querytemplates();
		Querytemplate t = new Querytemplate();
		t.setOpid("op1");
		t.setTemplatename("本月");
		t.setDefaulttemp(true);
		temps.getQuerytemps().add(t);
		// Templates are stored under the op and the employee, and load uses the same pair.
		temps.save("op1", "emp1");

		Querytemplates loaded = Querytemplates.load("op1", "emp1");
		assertEquals(1, loaded.getQuerytemps().size());
		assertEquals("本月", loaded.getQuerytemps().get(0).getTemplatename());
		assertTrue(loaded.getQuerytemps().get(0).isDefaulttemp());
	}

	@Test
	void missingTemplatesGiveAnEmptySet() {
		assertTrue(Querytemplates.load("noop", "nobody").getQuerytemps().isEmpty());
	}
}
