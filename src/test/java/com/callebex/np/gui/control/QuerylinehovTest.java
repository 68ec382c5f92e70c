/*
 * Gives a number column an employee lookup and a listener standing in for the form's column, then
 * wraps it in a query line. A helper thread waits for the lookup dialog, searches "ADM" and closes
 * it, while showHovDialog blocks until the dialog is gone. The picked value must reach the query
 * line's own column, and the form's listener must never be called.
 */
package com.callebex.np.gui.control;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.gui.ste.Hovdefine;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.np.server.Testlogin;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * F12 on a query dialog line (op 904, employeeid): the line's copy of the form's column gets the
 * picked row, and the employee lookup's search finds the lower-case opcode admin from any case.
 */
class QuerylinehovTest {

	@Test
	@Timeout(60)
	void pickReachesTheQueryLine() throws Exception {
		Testlogin.login();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("employeeid", "number", "employeeid");
		Hovdefine hd = new Hovdefine("com.callebex.npclient.updatelog.Emphov", "employeeid");
		// The lookup's employeeid column is copied into the column of the same name.
		hd.getColpairmap().put("employeeid", "employeeid");
		col.setHovdefine(hd);
		// An array lets the anonymous listener record the call.
		final boolean[] toform = { false };
		// as Steform sets it on the form's column
		col.setHovlistener(new HovListener() {
			public void on_hov(DBColumnDisplayInfo dispinfo, DBTableModel result) {
				toform[0] = true;
			}
			public void gainFocus(DBColumnDisplayInfo dispinfo) {
			}
			public void lostFocus(DBColumnDisplayInfo dispinfo) {
			}
		});
		final Querycondline ql = new Querycondline(null, col);
		final CHovBase h = ql.getDbcolumndisplayinfo().getHov();
		// showHovDialog blocks inside invokeAndWait, so driving the dialog has to come from
		// another thread. The thread polls every 50 ms until the dialog is visible and has its
		// search field.
		new Thread(() -> {
			try {
				while (!h.isVisible() || h.searchfield == null)
					Thread.sleep(50);
				// invokeAndWait lets the query finish before the hide is queued behind it.
				SwingUtilities.invokeAndWait(() -> {
					h.searchfield.setText("ADM");
					// one row: the lookup returns it at once
					h.doQuery();
				});
				// no row found: the dialog is closed without a pick
				SwingUtilities.invokeLater(h::hide);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		SwingUtilities.invokeAndWait(() -> ql.getDbcolumndisplayinfo().showHovDialog());
		// "0" is the employeeid of the found row, now held by the line.
		assertEquals("0", ql.getValue());
		// The pick went to the line's copy only; the form's listener was never called.
		assertFalse(toform[0]);
	}
}
