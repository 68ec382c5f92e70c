package com.callebex.npserver.databridge.rptdatamodel.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.dragdrop.Droparea;
import com.callebex.np.server.Testlogin;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;

/**
 * The report model's sort list and the SQL helper's table, return-column and condition lists start
 * empty: a column is dropped anywhere in them, so there the area is its table.
 */
class RptsetupDropTest {
	@Test
	void emptyListsTakeTheDrop() throws Exception {
		Testlogin.login();
		assertFilled(new RptsortsetupPane(new DatabridgerptdatamodelWrap()), "sortTable");
		assertFilled(new RptcolumnsqlPane(new Logictablewrap()), "selectedTable", "whereTable");
		assertFilled(new Logictablesqlsetuppane(new Datasourcewrap(), new Logictablewrap()), "dbtablesTable");
	}

	@Test
	void savedTablesFillTheTableGrid() throws Exception {
		Testlogin.login();
		Logictablewrap lt = new Logictablewrap();
		Dbtablewrap t = new Dbtablewrap();
		t.tablename = "np_op";
		lt.dbtables.add(t);
		Field field = Logictablesqlsetuppane.class.getDeclaredField("dbtablesTable");
		field.setAccessible(true);
		JTable grid = (JTable) field.get(new Logictablesqlsetuppane(new Datasourcewrap(), lt));
		assertEquals(1, grid.getRowCount());
		assertEquals("np_op", ((DBTableModel) grid.getModel()).getItemValue(0, "tablename"));
	}

	static void assertFilled(JPanel pane, String... tables) throws Exception {
		JFrame f = new JFrame();
		f.getContentPane().add(pane);
		f.pack();
		for (String name : tables) {
			Field field = pane.getClass().getDeclaredField(name);
			field.setAccessible(true);
			JTable t = (JTable) field.get(pane);
			assertEquals(0, t.getRowCount(), name);
			Droparea.assertTakesDropBelowItsRows(t);
		}
		f.dispose();
	}
}
