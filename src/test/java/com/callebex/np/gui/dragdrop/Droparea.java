/*
 * Provides test helpers for drop areas: an assertion that a table fills its scroll pane's viewport
 * down to the bottom, and a search for scroll panes.
 */
package com.callebex.np.gui.dragdrop;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Component;
import java.awt.Container;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/** Tests of drop targets: a table in a scroll pane takes a drop below its rows (an empty table has no height of its own). */
public class Droparea {
	/** A point near the bottom of the table's viewport is the table itself. */
	public static void assertTakesDropBelowItsRows(JTable t) {
		// The parent of a table inside a scroll pane is its viewport.
		Container vp = t.getParent();
		// A point 10 pixels in from the left and 10 above the bottom. If the table were shorter
		// than the viewport, the deepest component there would be the viewport instead of the
		// table.
		assertSame(t, SwingUtilities.getDeepestComponentAt(vp, 10, vp.getHeight() - 10));
	}

	/** The scroll panes inside c, nested ones too, in layout order. */
	public static Vector<JScrollPane> scrollpanes(Container c) {
		Vector<JScrollPane> found = new Vector<JScrollPane>();
		for (Component comp : c.getComponents()) {
			if (comp instanceof JScrollPane)
				found.add((JScrollPane) comp);
			// A JScrollPane is a Container as well, so panes nested inside one are found too.
			if (comp instanceof Container)
				found.addAll(scrollpanes((Container) comp));
		}
		return found;
	}
}
