/*
 * Prints a Pivottable as pages cut vertically from its body. sendPrinter sizes the pages for A4 to
 * get a page count, shows a PrintsetupDialog, picks the named printer, then resizes for the chosen
 * paper and hands itself to a PrinterJob as both Pageable and Printable. getPagecount must run
 * before printing because it sets pageWidth, pageRowHeight and pageCount, which print and
 * getNumberOfPages read.
 */
package com.callebex.npserver.rptcenter.pivottable;

import com.callebex.np.print.printer.PrintsetupDialog;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.PageRanges;

public class PivotetablePrinter implements Pageable, Printable {

	Pivottable table = null;
	PageFormat pageFormat = null;

	int marginLeft = 10;
	int marginTop = 10;

	/**
	 * 页数
	 */
	int pageCount = 0;

	/**
	 * 每英寸的打印单位数(Java打印单位是1/72英寸)
	 */
	Integer dpi;

	/**
	 * Body height per page in print units, a whole number of table rows; set by getPagecount.
	 */
	private int pageRowHeight;

	private int pageWidth;

	private int pageHeight;

	int headerHeight=30;

	public PivotetablePrinter(Pivottable pivottable) {
		table = pivottable;
		dpi = 72;
	}

	@Override
	public int getNumberOfPages() {
		return pageCount;
	}

	@Override
	public PageFormat getPageFormat(int pageIndex)
			throws IndexOutOfBoundsException {
		// Every page uses the one format held in pageFormat.
		return pageFormat;
	}

	@Override
	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
		return this;
	}

	/**
	 * Page i draws the body from startY = pageRowHeight * i; with 750-unit pages, page 2 starts at
	 * 1500. Always returns PAGE_EXISTS and leaves the page limit to getNumberOfPages.
	 */
	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
			throws PrinterException {

		int startY = pageRowHeight * (pageIndex);
		table.print(graphics, startY,pageWidth,pageRowHeight);
		return PAGE_EXISTS;
	}

	public void sendPrinter() throws Exception {
		PrinterJob printerJob = PrinterJob.getPrinterJob();
		PageFormat pf = printerJob.defaultPage();
		pageFormat = pf;
		// First pass with A4 in millimetres gives the dialog a page count; with no body rows no
		// dialog opens.
		int pagecount = getPagecount(210.0, (double) 297);
		if (pagecount <= 0) {
			throw new Exception("错误:没有查询到打印的数据");
		}
		PrintsetupDialog printsetupDlg = new PrintsetupDialog((Frame) null, printerJob,
				"打印数据分析", pagecount);
		printsetupDlg.pack();
		printsetupDlg.setVisible(true);
		if (printsetupDlg.getOk() == false)
			return;
		String printername = printsetupDlg.getPrintername();
		PrintService ps = null;
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(
				null, null);
		// The service whose name equals the chosen one is set on the job; if none matches, the job
		// keeps its default printer.
		for (int n = 0; n < printServices.length; n++) {
			if (printServices[n].getName().equals(printername)) {
				ps = printServices[n];
				try {
					printerJob.setPrintService(ps);
				} catch (PrinterException e1) {
					e1.printStackTrace();
				}
				break;
			}
		}

		HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();

		double paperwidth = printsetupDlg.getPaperwidth();
		double paperheight = printsetupDlg.getPaperheight();
		pf = pageFormat;
		// Second pass with the chosen paper, so the fields read by print match the real page size.
		getPagecount(paperwidth, paperheight);

		pageFormat = pf;
		double xleft;
		double ytop;
		double effectWidth;
		double effectHeight;
		// The imageable area covers the whole sheet from 0,0, with no margin.
		Paper paper = new Paper();
		xleft = 0;
		ytop = 0;
		// Millimetres to print units (1/72 inch): 210 / 25.4 * 72 ≈ 595.
		effectWidth = paperwidth / 25.4D * dpi;
		effectHeight = paperheight / 25.4D * dpi;
		paper.setImageableArea(xleft, ytop, effectWidth, effectHeight);
		paper.setSize(effectWidth, effectHeight);
		 pageFormat.setPaper(paper);

		int pagenomode = printsetupDlg.getPagenomode();
		// Range mode prints from start to end page; otherwise the getPagenums text is passed to
		// PageRanges, which parses lists such as "1,3-5".
		if (pagenomode == PrintsetupDialog.PAGENOMODE_RANGE) {
			PageRanges pages = new PageRanges(
					printsetupDlg.getStartpage(),printsetupDlg.getEndpage());
			attr.add(pages);
		} else {
			PageRanges pages = new PageRanges(
					printsetupDlg.getPagenums());
			attr.add(pages);
		}

		int copymode = printsetupDlg.getCopymode();
		int copies = 1;
		int copies1 =0;
		int copies2=0;
		// The copy count stays 1 unless copy mode 0 supplies one.
		if (copymode == 0)
			copies=printsetupDlg.getCopies();
	    else {
	    	copies1 =printsetupDlg.getCopies1();
	    	copies2=printsetupDlg.getCopies2();
	    }
		attr.add(new Copies(copies));

		printerJob.setPrintable(this);
		// setPageable comes last, so the job takes pages, formats and count from this object.
		printerJob.setPageable(this);
		printerJob.print(attr);
		 
	}

	public int getPagecount(double paperwidthmm, double paperheightmm) {
		int paddingHeight= table.rect00.height;
		int bodyHeight = table.creator.getRootrow().rectheight;
		pageWidth =(int) (paperwidthmm / 25.4D * dpi);
		pageHeight =(int) (paperheightmm / 25.4D * dpi);
		// The usable body height is the page minus rect00 height and the 30 unit header. If the
		// page is shorter than one row, the result is 0 and the division below throws
		// ArithmeticException.
		pageRowHeight = pageHeight-paddingHeight-headerHeight;
		int rowheight = table.getTablerowheight();
		// Rounds down to whole rows so no row is split. 297 mm gives 841; with padding 40 that
		// leaves 771, and rows of 25 give 750 (30 rows).
		pageRowHeight = (pageRowHeight/rowheight)*rowheight;
		// Rounds up so a partial last page is printed: a body of 1600 with 750-unit pages gives 2
		// remainder 100, so 3 pages. An empty body gives 0, which sendPrinter reports as no data.
		pageCount = bodyHeight/pageRowHeight;
		if ( bodyHeight % pageRowHeight != 0 ){
			pageCount ++ ;
		}
		return pageCount;
	}

}
