/*
 * Tests drag and drop in the data bridge setup screens. Each list that takes drops is reached by
 * reflection or by scroll pane, checked to be empty, and must take a drop below its rows once
 * packed in a frame. The monitor config screen is built under a temporary nphome that is restored
 * afterwards. A copy of the logic table's physical-table grid must leave both the grid and the
 * wrapped dbtables unchanged.
 */
package com.callebex.npserver.databridge.setup;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.datatransfer.Clipboard;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;

import com.callebex.np.gui.dragdrop.Droparea;
import com.callebex.np.server.Testlogin;
import com.callebex.npserver.databridge.setup.menutreenodes.LogictablesetupPane;
import com.callebex.npserver.databridge.setup.menutreenodes.LtranbackwardQueryseqPane;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranbackwardwrap;
import com.callebex.npserver.databridge.wrapper.QueryseqnodeWrap;

/** Lists that take drops reach down their whole scroll pane, so a drop lands on them while they are empty. */
class DragdropTest {

	@Test
	void emptyListsTakeTheDrop() throws Exception {
		// the backward transfer's only logic table is already in the query tree: the list left to query is empty
		Databridgewrap b = new Databridgewrap();
		// The source logic table is named SRC; the backward transfer offers REL as its only other
		// table.
		b.srclogictable = new Logictablewrap();
		b.srclogictable.logictablename = "SRC";
		Ltranbackwardwrap lt = new Ltranbackwardwrap();
		Logictablewrap rel = new Logictablewrap();
		rel.logictablename = "REL";
		lt.backwardlogictables.add(rel);
		QueryseqnodeWrap q = new QueryseqnodeWrap();
		q.logictablename = "REL";
		// REL is already a child of the query tree, so nothing is left to list.
		lt.queryseqnode.children.add(q);
		LtranbackwardQueryseqPane pane = new LtranbackwardQueryseqPane(b, b.srclogictable, lt);
		JFrame f = new JFrame();
		f.getContentPane().add(pane);
		f.pack();
		// tableList is the private list of tables not yet queried.
		JTable list = (JTable) field(pane, "tableList");
		assertEquals(0, list.getRowCount());
		Droparea.assertTakesDropBelowItsRows(list);
		f.dispose();

		// monitor config: the monitor list and the plan list (no plans here; a search can empty it too)
		String oldhome = System.getProperty("nphome");
		System.setProperty("nphome", Files.createTempDirectory("npdnd").toFile().getPath());
		try {
			Testlogin.login();
			DatabridgemonitorcfgFrm frm = new DatabridgemonitorcfgFrm();
			f = new JFrame();
			f.getContentPane().add((JSplitPane) field(frm, "searchSplit"));
			f.pack();
			// The search split must hold exactly two scroll panes, the monitor list and the plan
			// list, and each view must take a drop below its rows.
			Vector<JScrollPane> sps = Droparea.scrollpanes(f.getContentPane());
			assertEquals(2, sps.size());
			for (JScrollPane sp : sps)
				Droparea.assertTakesDropBelowItsRows((JTable) sp.getViewport().getView());
			f.dispose();
			// Both the test frame and the monitor screen are disposed, since the split was moved
			// out of the screen.
			frm.dispose();
		} finally {
			if (oldhome == null)
				System.clearProperty("nphome");
			else
				System.setProperty("nphome", oldhome);
		}
	}

	/** 逻辑表: a transfer of a physical table that ends without a drop leaves the table in the logic table. */
	@Test
	void aTransferWithoutDropKeepsThePhysicalTable() throws Exception {
		Testlogin.login();
		Logictablewrap lt = new Logictablewrap();
		Dbtablewrap t = new Dbtablewrap();
		t.tablename = "NP_OP";
		t.pkcolnames = new String[] { "OPID" };
		lt.dbtables.add(t);
		// A listener that does nothing and a null last argument: this test only needs the grid.
		LogictablesetupPane pane = new LogictablesetupPane(new Databridgewrap(), new Datasourcewrap(), lt, e -> {
		}, null);
		JTable grid = (JTable) field(pane, "dbTableGrid");
		// a copy (ctrl+C) of the grid, which only moves, ends as no transfer, as a cancelled drag does
		grid.getTransferHandler().exportToClipboard(grid, new Clipboard("t"), TransferHandler.COPY);
		assertEquals(1, grid.getRowCount());
		assertEquals(1, lt.dbtables.size());
	}

	/**
	 * Reads a private field by name through reflection. getDeclaredField looks only at the
	 * object's own class, so a field declared in a superclass throws NoSuchFieldException.
	 */
	static Object field(Object o, String name) throws Exception {
		Field fd = o.getClass().getDeclaredField(name);
		fd.setAccessible(true);
		return fd.get(o);
	}
}
