/*
 * Checks the setup panes of the report model and of the SQL helper. Each private list, read by
 * reflection, must start empty and still take a drop below its rows once packed in a frame. A
 * saved physical table must appear in Logictablesqlsetuppane's grid. The parameter layout must
 * ignore a drag begun away from the parameter panes, and its arrow-key action must keep working
 * after the parameters are laid out again with none left. Each GUI test logs in first, before the
 * panes are built.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.dragdrop.Droparea;
import com.callebex.np.server.Testlogin;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptparamWrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.rptcenter.setup.DragableDesignPane;

/**
 * The report model's sort list and the SQL helper's table, return-column and condition lists start
 * empty: a column is dropped anywhere in them, so there the area is its table.
 */
class RptsetupDropTest {
	@Test
	void emptyListsTakeTheDrop() throws Exception {
		Testlogin.login();
		// A fresh model has no sorts, so the sort list is empty.
		assertFilled(new RptsortsetupPane(new DatabridgerptdatamodelWrap()), "sortTable");
		// An empty logic table leaves both the return-column list and the condition list empty.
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
		// dbtablesTable is private, so it is read by reflection with access forced.
		Field field = Logictablesqlsetuppane.class.getDeclaredField("dbtablesTable");
		field.setAccessible(true);
		// The pane fills its grid as it is built; no frame or packing is needed to read the row.
		JTable grid = (JTable) field.get(new Logictablesqlsetuppane(new Datasourcewrap(), lt));
		assertEquals(1, grid.getRowCount());
		assertEquals("np_op", ((DBTableModel) grid.getModel()).getItemValue(0, "tablename"));
	}

	/** 参数布局: a drag begun off the panes moves none, and an arrow key after the params are laid again throws nothing. */
	@Test
	void paramLayoutStrayDragMovesNothing() throws Exception {
		DatabridgerptdatamodelWrap dm = new DatabridgerptdatamodelWrap();
		RptparamWrap p = new RptparamWrap();
		p.paramname = "opid";
		p.paramtype = "varchar";
		dm.params.add(p);
		DragableDesignPane pane = new DragableDesignPane();
		// Design mode must be on before placing, so the panes are laid out for dragging.
		pane.setDesignmodel(true);
		dm.paramsplaceonDesignform(pane);
		// Component 1 of the design pane is taken as the grid the parameter panes sit on.
		JComponent grid = (JComponent) pane.getComponent(1);
		mouse(grid, MouseEvent.MOUSE_PRESSED, 50, 20);
		// The second press, away from the panes at (400,400), starts the drag that follows. The
		// single parameter must then keep its laid-out x of 5.
		mouse(grid, MouseEvent.MOUSE_PRESSED, 400, 400);
		mouse(grid, MouseEvent.MOUSE_DRAGGED, 450, 450);
		assertEquals(5, dm.paramposmap.get("opid").rect.x);
		dm.params.clear();
		// Laying out again with no params leaves the grid with nothing to move. The "vkdown"
		// action, called with a null event, must not throw.
		dm.paramsplaceonDesignform(pane);
		grid.getActionMap().get("vkdown").actionPerformed(null);
	}

	/**
	 * Dispatches a synthetic BUTTON1 event with a click count of 1 straight to the component, so
	 * it is handled at once on the calling thread.
	 */
	static void mouse(JComponent c, int id, int x, int y) {
		c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/**
	 * Packing in a frame gives each table and its scroll pane real sizes, which the drop check
	 * needs. Each named table must be empty, and the message on failure is the field name. The
	 * frame is disposed afterwards.
	 */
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
