/*
 * Saves bridge A to a temporary file and opens it through DatabridgesetupPane, with a file chooser
 * that returns a preset file without showing. After A's file is deleted, it opens a missing file;
 * a watcher thread records the title of the refusal dialog and closes it. The save that follows
 * must recreate A's own file and must not create the missing one.
 */
package com.callebex.npserver.databridge.setup;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.callebex.np.server.Testlogin;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;

/** After 打开数据桥 of a missing name is refused, 保存数据桥 writes the open bridge to its own file. */
class OpenfailTest {

	@Test
	void saveAfterAFailedOpenGoesToTheBridgesFile(@TempDir File dir) throws Exception {
		Testlogin.login();
		File a = new File(dir, "A.model"), missing = new File(dir, "missing.model");
		Databridgewrap b = new Databridgewrap();
		b.databridgename = "A";
		b.srcds = new Datasourcewrap();
		b.srclogictable = new Logictablewrap();
		b.writeFile(a);

		// A one-element array, so the anonymous chooser reads whichever file the test sets next.
		File[] pick = { a };
		DatabridgesetupPane pane = new DatabridgesetupPane();
		pane.fileChooser = new JFileChooser() {
			public int showDialog(Component parent, String approveButtonText) {
				setSelectedFile(pick[0]);
				return APPROVE_OPTION;
			}
		};
		pane.openDatabridge();
		// Deleting A's file makes the final check prove the save wrote it again.
		assertTrue(a.delete());
		pick[0] = missing;
		String[] refused = { null };
		// Polls the windows every 50 ms. It records the first showing dialog's title and disposes
		// it, which lets the modal open call return; an interrupt ends it.
		Thread closer = new Thread(() -> {
			while (refused[0] == null) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing()) {
						refused[0] = ((JDialog) w).getTitle();
						w.dispose();
					}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.start();
		pane.openDatabridge();
		// Waits at most 10 s; if no dialog appeared, refused stays null and the assertion fails.
		closer.join(10000);
		assertEquals("错误", refused[0]);

		pane.saveDatabridge();
		assertFalse(missing.exists());
		assertEquals("A", Databridgewrap.create(a).databridgename);
	}
}
