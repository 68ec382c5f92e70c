/*
 * Checks query templates in three ways. A template set saved for an op and user loads back with
 * its name and default flag. An op and user with nothing saved load an empty set. The query
 * template dialog turns a template's condition lines into a where clause, and this test logs in
 * through Testlogin before it builds the screen that supplies the created query condition.
 */
package com.callebex.np.gui.control;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.server.Testlogin;
import com.callebex.npclient.util.Npservice_ste;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** A user's query templates of an op are saved, opened again and give their where clause. */
class QuerytemplatesTest {

	@Test
	void savedTemplatesLoadBack() {
		Querytemplates temps = new Querytemplates();
		Querytemplate t = new Querytemplate();
		t.setOpid("op1");
		t.setTemplatename("本月");
		t.setDefaulttemp(true);
		temps.getQuerytemps().add(t);
		// The load below reads it back with the same op id and user id; the empty-set test uses a
		// pair that nothing saved.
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

	/**
	 * Builds a varchar line that compares with 匹配 against the value x; only the column, the logic
	 * operator and the two parenthesis strings vary between lines.
	 */
	static Querytempcondline cond(String colname, String logicop, String p1, String p2) {
		Querytempcondline l = new Querytempcondline();
		l.setColname(colname);
		l.setColtype("varchar");
		l.setOpvalue("匹配");
		l.setValue("x");
		l.setLogicop(logicop);
		l.setParentheses1(p1);
		l.setParentheses2(p2);
		return l;
	}

	@Test
	void firstRowsParenthesisComesBeforeItsCondition() throws Exception {
		Testlogin.login();
		Querytemplate t = new Querytemplate();
		t.setTemplatename("缺省");
		t.setDefaulttemp(true);
		t.getCondlines().add(cond("command", "and", "(", ""));
		t.getCondlines().add(cond("prodname", "or", "", ")"));
		Vector<Querytemplate> temps = new Vector<Querytemplate>();
		temps.add(t);
		CQuerytemplateDlg dlg = new CQuerytemplateDlg(null, "test", new Npservice_ste(null).getCreatedquerycond(), temps, null);
		try {
			// Each 匹配 line becomes like 'x%'. The first line's and is not written, the second
			// line's or comes before its condition after a CRLF, and the parentheses wrap the
			// pair.
			assertEquals("(command like 'x%'\r\nor prodname like 'x%')", dlg.getWheres("m"));
		} finally {
			// Disposed in finally so the window goes even when the assertion fails.
			dlg.dispose();
		}
	}
}
