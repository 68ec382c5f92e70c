/*
 * Checks that an uploaded print plan is stored under the app folder's WEB-INF/printplan by its own
 * file name. Also checks that MoneyBox writes the drawer's bytes to a printer given as a writable
 * file path. Every name or path that cannot be opened gives -1.
 */
package com.callebex.np.anyprint;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.server.Testlogin;
import org.junit.jupiter.api.Test;

import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.io.File;
import java.nio.file.Files;

/** Plan upload to the server, and the cash drawer's bytes through the spooler stand-in. */
class PrintingTest {

	@Test
	void planFileIsKeptOnTheServerByItsName() throws Exception {
		Testlogin.login();
		File plan = new File(Files.createTempDirectory("plan").toFile(), "销售单.printplan");
		Files.write(plan.toPath(), "{\"title\":\"销售单\"}".getBytes("UTF-8"));
		Printplan.uploadPrintplan(plan);
		// The stored copy's path is built from the app directory and the plan's file name, and its
		// bytes must match the upload.
		File kept = new File(CurrentappHelper.guessAppdir(), "WEB-INF/printplan/销售单.printplan");
		assertArrayEquals(Files.readAllBytes(plan.toPath()), Files.readAllBytes(kept.toPath()));
	}

	@Test
	void drawerBytesReachThePrinter() throws Exception {
		File printer = File.createTempFile("drawer", ".raw");
		MoneyBox box = new MoneyBox();
		// The spool library is loaded before openBox is used.
		box.loadSpoolLibrary();
		// 0 on success, with exactly this byte sequence in the file.
		assertEquals(0, box.openBox(printer.getAbsolutePath()));
		assertArrayEquals(new byte[] { 0x1b, 0x70, 0x00, 0x3c, (byte) 0xff }, Files.readAllBytes(printer.toPath()));
		// An empty name and a name of no existing queue both give -1.
		assertEquals(-1, box.openBox(""));
		assertEquals(-1, box.openBox("NoSuchQueue"));
		// a path that cannot be opened for writing: a missing folder, a folder
		assertEquals(-1, box.openBox(new File(printer.getParentFile(), "nosuchdir/drawer.bin").getPath()));
		assertEquals(-1, box.openBox(printer.getParent()));
	}
}
