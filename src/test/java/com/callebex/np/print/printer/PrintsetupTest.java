/*
 * Tests PrintsetupDialog's onOk checks through Setup, which collects error messages instead of
 * showing them. It then tests BatchselectnoDlg's page list, built from the selected table rows,
 * and PrinterplanBinder keeping a plan-to-printer map in a text file. Each dialog case starts from
 * a fresh Setup for a 5-page document, so earlier field edits don't carry over.
 */
package com.callebex.np.print.printer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** The print setup dialog's checks, the page picker and the plan-to-printer file. */
class PrintsetupTest {

	static class Setup extends PrintsetupDialog {
		Vector<String> errors = new Vector<String>();

		/**
		 * pagecount, 5 in every case, is the upper bound the page checks use.
		 */
		Setup(int pagecount) {
			super(null, null, "打印设置", pagecount);
		}

		public void errorMessage(String title, String msg) {
			errors.add(msg);
		}
	}

	@Test
	void okChecksPagesAndCopies() {
		Setup d = new Setup(5);
		d.startField.setText("2");
		d.endField.setText("4");
		d.onOk();
		assertTrue(d.getOk());
		// Filling start and end selects range mode; 2 to 4 lies within 1 to 5 and is accepted.
		assertEquals(PrintsetupDialog.PAGENOMODE_RANGE, d.getPagenomode());
		assertEquals(2, d.getStartpage());
		assertEquals(4, d.getEndpage());
		assertEquals(210.0, d.getPaperwidth());

		d = new Setup(5);
		// End page 6 is past the 5 pages, so onOk refuses, getOk stays false and the range message
		// is recorded.
		d.endField.setText("6");
		d.onOk();
		assertFalse(d.getOk());
		assertEquals("页号范围要在1到5之间", d.errors.get(0));

		d = new Setup(5);
		// In page-list mode the start and end pages span the whole document, 1 to 5, whatever the
		// list holds.
		d.numsRadio.setSelected(true);
		d.numsField.setText("1,3,5");
		d.copyrangeRadio.setSelected(true);
		d.copies2Field.setText("2");
		d.onOk();
		assertTrue(d.getOk());
		assertEquals("1,3,5", d.getPagenums());
		assertEquals(1, d.getStartpage());
		assertEquals(5, d.getEndpage());
		// With the copy-range radio selected, copy mode is 1, copies1 keeps its default of 1 and
		// copies2 takes 2.
		assertEquals(1, d.getCopymode());
		assertEquals(1, d.getCopies1());
		assertEquals(2, d.getCopies2());

		d = new Setup(5);
		d.numsRadio.setSelected(true);
		// The empty entry between the commas is not a number, so onOk refuses with a message
		// asking for digits.
		d.numsField.setText("1,,3");
		d.onOk();
		assertFalse(d.getOk());
		assertTrue(d.errors.get(0).startsWith("请输入数字"));

		d = new Setup(5);
		// A copy count of 0 is refused with the copies message.
		d.copiesField.setText("0");
		d.onOk();
		assertFalse(d.getOk());
		assertEquals("份数或联次不对", d.errors.get(0));
	}

	@Test
	void pickedPagesAsList() {
		BatchselectnoDlg dlg = new BatchselectnoDlg(null, 3);
		// The page table is the view of the scroll pane that is the first content component; it
		// has one row per page, 3 here.
		JTable table = (JTable) ((JScrollPane) dlg.getContentPane().getComponent(0)).getViewport().getView();
		assertEquals(3, table.getRowCount());
		table.addRowSelectionInterval(0, 0);
		table.addRowSelectionInterval(2, 2);
		// Rows are zero-based and pages one-based, so rows 0 and 2 give "1,3".
		assertEquals("1,3", dlg.getSelectpages());
		dlg.dispose();
	}

	@Test
	void planPrinterKeptInFile() throws Exception {
		PrinterplanBinder binder = PrinterplanBinder.getInstance();
		File f = File.createTempFile("printerplan", ".txt");
		// The shared singleton is pointed at a temp file before anything is saved through it.
		binder.planFile = f;
		binder.putPlanprinter("销售总单", "PDF");
		binder.save();
		// Each saved line is the plan name, the ‖ separator, then the printer name, written in the
		// default charset.
		assertEquals("销售总单‖PDF", Files.readAllLines(f.toPath(), java.nio.charset.Charset.defaultCharset()).get(0));
		// Removal changes only the in-memory map; load rereads the file, and the mapping comes
		// back.
		binder.removePlanprinter("销售总单");
		binder.load();
		assertEquals("PDF", binder.getPrintername("销售总单"));
	}
}
