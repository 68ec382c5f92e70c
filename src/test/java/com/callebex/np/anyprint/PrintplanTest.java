/*
 * Reads the sample plans of op 1013 and prints them over document 1074 into images and into a
 * PostScript stream. It checks page counts and which pages exist, and counts the pages the
 * two-plan printer writes. It also draws a QR code and reads it back with ZXing. The plans are
 * first copied from the checkout's conf folder into the working directory.
 */
package com.callebex.np.anyprint;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.callebex.np.anyprint.impl.Partsprinter;
import com.callebex.np.server.Testlogin;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Plans of an op over the sample document 1074 (45 detail rows): the rows of the document only,
 * its pages, the two-plan printer's chosen pages and copies; the QR code.
 */
@Timeout(120)
public class PrintplanTest {

	/**
	 * The sample plans of the checkout's conf/ into the working directory of the test run.
	 */
	static void copyPlans() throws Exception {
		// The checkout is given by the basedir property, else the current directory. Subfolders
		// are kept and existing copies replaced, so reruns work.
		Path from = Paths.get(System.getProperty("basedir", "."), "conf");
		try (Stream<Path> files = Files.walk(from)) {
			// The stream's iterator is cast to Iterable so a plain for-each can copy each file and
			// create its folders.
			for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".printplan"))::iterator) {
				Path to = Paths.get("conf").resolve(from.relativize(f).toString());
				Files.createDirectories(to.getParent());
				Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	@BeforeAll
	public static void login() throws Exception {
		// The plans must be in place before login.
		copyPlans();
		Testlogin.login();
	}

	@Test
	void planOfAnOpPrintsOnlyItsDocument() throws Exception {
		assertEquals("[销售总单, 销售细单]", Printplan.listPlannames("1013").toString());
		Printplan plan = new Printplan("1013", "销售细单");
		plan.read();
		// 1074 is the document whose 45 detail rows fill three pages.
		plan.setInputparam("1074");
		plan.getParts().prepareData();
		assertEquals(3, plan.getParts().getPagecount());
		Partsprinter printer = new Partsprinter(plan.getParts(), new PageFormat());
		Graphics2D g = new BufferedImage(600, 850, BufferedImage.TYPE_INT_RGB).createGraphics();
		// Page indexes start at 0, so index 2 is the last of the three pages and index 3 does not
		// exist.
		assertEquals(Printable.PAGE_EXISTS, printer.print(g, new PageFormat(), 2));
		assertEquals(Printable.NO_SUCH_PAGE, printer.print(g, new PageFormat(), 3));
		// Document -1 has no rows, so no pages.
		plan.setInputparam("-1");
		plan.getParts().prepareData();
		assertEquals(0, plan.getParts().getPagecount());
	}

	@Test
	void twoPlansPrintChosenPagesAndCopies() throws Exception {
		TwoplanPrinter tp = new TwoplanPrinter();
		tp.load();
		tp.plan1.setInputparam("1074");
		tp.plan2.setInputparam("1074");
		tp.plan1.getParts().prepareData();
		tp.plan2.getParts().prepareData();
		// Only plan2's parts get their horizontal pages worked out.
		tp.plan2.getParts().calcHorizontalpage();
		File ps = File.createTempFile("twoplan", ".ps");
		try (FileOutputStream out = new FileOutputStream(ps)) {
			PrinterJob pj = PrinterJob.getPrinterJob();
			// The first PostScript stream service writes into the file instead of a real printer.
			pj.setPrintService(StreamPrintServiceFactory.lookupStreamPrintServiceFactories(null, "application/postscript")[0]
					.getPrintService(out));
			HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
			// Pages 1 and 3 are chosen, with plan2's end page set to 3.
			attr.add(new PageRanges("1,3"));
			tp.plan2.getParts().setEndpage(3);
			tp.sendPrinter(pj, pj.defaultPage(), attr, 1, 2);
		}
		// ISO-8859-1 maps every byte to one character, so the page markers are found in any
		// output.
		String text = new String(Files.readAllBytes(ps.toPath()), "ISO-8859-1");
		// With limit -1 split keeps trailing empty parts, so length minus 1 is the number of
		// "%%Page: " markers; the test expects 4.
		assertEquals(4, text.split("%%Page: ", -1).length - 1);
	}

	@Test
	void qrCodeReadsBack() throws Exception {
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		// The code is drawn to fill a 200 by 200 image, and its pixels are decoded back to the
		// same text.
		BarcodeCreator.drawQRcodeNew(img.createGraphics(), new Rectangle(0, 0, 200, 200), "http://localhost:8083/登录");
		int[] px = img.getRGB(0, 0, 200, 200, null, 0, 200);
		BinaryBitmap bm = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, px)));
		assertEquals("http://localhost:8083/登录", new QRCodeReader().decode(bm).getText());
	}
}
