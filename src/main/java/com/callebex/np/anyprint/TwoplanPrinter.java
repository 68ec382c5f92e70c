/*
 * Prints two print plans as one job: a header plan and a detail plan are read from files, filled
 * with data for one parameter, and each page draws both onto the same graphics. The detail plan
 * alone sets the page count and page format, while the header plan is drawn with indexes 0, 0 on
 * every page. load must run before sendPrinter, and the inner sendPrinter builds the two
 * Partsprinter objects that getNumberOfPages, getPageFormat and print rely on.
 */
package com.callebex.np.anyprint;

import com.callebex.np.anyprint.impl.Partsprinter;
import com.callebex.np.print.printer.PrintsetupDialog;
import com.callebex.np.util.DefaultNPParam;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;

import org.apache.log4j.Category;

import sun.print.PeekGraphics;

/**
 * 一个组合打印器
 */
public class TwoplanPrinter implements Pageable, Printable {
	/**
	 * plan1 gives the content drawn unchanged on each page; plan2 gives the paged detail that
	 * drives the page count.
	 */
	protected Printplan plan1 = null;
	protected Printplan plan2 = null;

	private Partsprinter firstPartsprinter;

	private Partsprinter secondPartsprinter;

	public TwoplanPrinter() {
	}

	/**
	 * 加载总单和细单两个打印方案
	 * 
	 * @throws Exception
	 */
	public void load() throws Exception {
		// Paths are relative to the working directory, so the program must start from the folder
		// that holds conf.
		File zjtmplfile = new File("conf/销售总单.printplan");
		plan1 = new Printplan("", "");
		plan1.read(zjtmplfile);

		File mxtmplfile = new File("conf/销售细单.printplan");
		plan2 = new Printplan("", "");
		plan2.read(mxtmplfile);
	}

	/**
	 * 核心执行打印的方法
	 * 
	 * @param paramid
	 * @throws Exception
	 */
	public void sendPrinter(String paramid) throws Exception {
		plan1.setInputparam(paramid); // 方案设置打印头取数的附加参数
		plan2.setInputparam(paramid); // 方案设置打印体取数的附加参数
		plan1.getParts().prepareData(); // 取主业务数据
		plan2.getParts().prepareData(); // 取明细业务数据

		String title = "合并打印方案";
		PrinterJob pjob = PrinterJob.getPrinterJob();
		int pagecount = plan2.getParts().getPagecount(); // 细单的页数
		// Only the detail plan's page count is checked; an empty header plan does not stop
		// printing.
		if (pagecount <= 0) {
			throw new Exception("错误:没有查询到打印的数据");
		}

		plan2.getParts().calcHorizontalpage();
		// The total is vertical pages times horizontal pages, e.g. 3 pages each split into 2
		// strips gives 6 in the dialog; a horizontal count of 0 keeps the vertical count.
		if (plan2.getParts().getHorizontalPagecount() > 0) {
			pagecount = plan2.getParts().getPagecount()
					* plan2.getParts().getHorizontalPagecount();
		}
		PrintsetupDialog psetupdlg = new PrintsetupDialog((Frame) null, pjob,
				title, pagecount);
		psetupdlg.pack();
		psetupdlg.setVisible(true);
		// Cancelling the dialog returns without printing anything.
		if (!psetupdlg.getOk()) {
			return;
		}

		// 按打印机名称在系统中查找对应的PrintService
		String printername = psetupdlg.getPrintername();
		// 获取打印流 printserv
		Object printserv = null;
		PrintService[] servs = PrintServiceLookup
				.lookupPrintServices(null, null);
		// Names must match exactly; with no match the job keeps its default printer.
		for (int pk = 0; pk < servs.length; pk++) {
			if (!servs[pk].getName().equals(printername)) {
				continue;
			}
			try {
				printserv = servs[pk];
				pjob.setPrintService((PrintService) printserv);
			} catch (PrinterException e) {
				e.printStackTrace();
			}
			break;
		}

		HashPrintRequestAttributeSet prats = new HashPrintRequestAttributeSet();
		Integer dpi = new Integer(72);
		double paperwidth = psetupdlg.getPaperwidth();
		double paperheight = psetupdlg.getPaperheight();
		double paperleft = 0.0;
		double papertop = 0.0;
		double pagewidth = 0.0;
		double pageheight = 0.0;
		// Millimetres become points at 72 per inch, e.g. 210 mm / 25.4 * 72 ≈ 595.3; the imageable
		// area is the whole sheet with no margin.
		pagewidth = paperwidth / 25.4 * dpi.intValue();
		pageheight = paperheight / 25.4 * dpi.intValue();

		Paper curpaper = new Paper();
		curpaper.setImageableArea(paperleft, papertop, pagewidth, pageheight);
		curpaper.setSize(pagewidth, pageheight);

		PageFormat curpageformat = pjob.defaultPage();
		curpageformat.setPaper(curpaper);
		if (psetupdlg.getPagenomode() == PrintsetupDialog.PAGENOMODE_RANGE) {
			prats.add(new PageRanges(psetupdlg.getStartpage(), psetupdlg
					.getEndpage()));
		} else {
			prats.add(new PageRanges(psetupdlg.getPagenums())); // 处理非连续页打印的情况
		}

		// The dialog's end page goes to the detail parts in either page mode.
		plan2.parts.setEndpage(psetupdlg.getEndpage());

		int printstartcopy = 0;
		int printendcopy = 0;
		// Mode 0 prints copies 1 to getCopies; otherwise copies1 to copies2, e.g. 2 and 4 print
		// copies numbered 2, 3 and 4.
		if (psetupdlg.getCopymode() == 0) {
			printstartcopy = 1;
			printendcopy = psetupdlg.getCopies();
		} else {
			printstartcopy = psetupdlg.getCopies1();
			printendcopy = psetupdlg.getCopies2();
		}

		this.sendPrinter(pjob, curpageformat, prats, printstartcopy,
				printendcopy); // 综合所有参数送打
	}

	/**
	 * 按照抽象的打印纸模型送打印机打印
	 * 
	 * @param pjob
	 * @param curpageformat
	 * @param prats
	 * @param printstartcopy
	 * @param printendcopy
	 * @throws Exception
	 */
	public void sendPrinter(PrinterJob pjob, PageFormat curpageformat,
			HashPrintRequestAttributeSet prats, int printstartcopy,
			int printendcopy) throws Exception {
		pjob.setPrintable(this);
		pjob.setPageable(this);

		// Each copy is a separate print call, and new Partsprinter objects are built after the
		// copy number is set, so each copy is paged with its own number.
		for (int l = printstartcopy; l <= printendcopy; l++) {
			plan2.getParts().setPrintcopys(printendcopy);
			plan2.getParts().setPrintcopy(l);
			firstPartsprinter = new Partsprinter(plan1.getParts(),
					curpageformat);
			secondPartsprinter = new Partsprinter(plan2.getParts(),
					curpageformat);
			pjob.print(prats);
		}
	}

	/**
	 * @see java.awt.print.Pageable#getNumberOfPages()
	 */
	public int getNumberOfPages() {
		// The page count and page format both come from the detail plan's Partsprinter.
		return secondPartsprinter.getNumberOfPages();
	}

	public PageFormat getPageFormat(int pageIndex)
			throws IndexOutOfBoundsException {
		return secondPartsprinter.getPageFormat(pageIndex);
	}

	public Printable getPrintable(int pageIndex)
			throws IndexOutOfBoundsException {
		// Every page is drawn by this object's print method.
		return this;
	}

	// gp必须是Graphics2D
	public int print(Graphics gp, PageFormat pf, int pageIndex)
			throws PrinterException {
		// Device DPI is the transform scale times 72, e.g. a scale of 8.33 gives 600; it is only
		// logged.
		double dpix = ((Graphics2D) gp).getTransform().getScaleX() * 72; // 缩放
		Category m = Category.getInstance(Partsprinter.class);
		m.info("打印机DPI=" + (int) dpix);
		// With 2 horizontal pages, index 5 gives 5 / 2 = 2 for the first index and 5 % 2 = 1 for
		// the second; a horizontal count of 0 throws ArithmeticException.
		int horizontalindex = pageIndex
				/ plan2.parts.getHorizontalPagecount();
		int verticalindex = pageIndex
				% plan2.parts.getHorizontalPagecount();
		Paper paper = pf.getPaper();
		// The flag is true only when gp is a PeekGraphics instance.
		plan2.parts.setIsprinting(gp instanceof PeekGraphics);
		plan1.parts.printPage((Graphics2D) gp, (int) paper.getWidth(),
				(int) paper.getHeight(), 0, 0);
		plan2.parts.printPage((Graphics2D) gp, (int) paper.getWidth(),
				(int) paper.getHeight(), horizontalindex, verticalindex);

		gp.setFont(new Font("宋体", Font.PLAIN, 20));
		gp.drawString("这是合并的字符串，需要程序编写", 10, 300);

		// Every index is reported as existing; the page ranges and getNumberOfPages bound the job.
		return Printable.PAGE_EXISTS;
	}

	/**
	 * Sets debug parameters, then loads both plans and prints for one fixed parameter; exceptions
	 * are only printed.
	 */
	public static void main(String[] args) {
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;

		DefaultNPParam.debugdbsid = "orcl";
		DefaultNPParam.debugdbip = "203.0.113.10";
		DefaultNPParam.debugdbusrname = "<db-user>";
		DefaultNPParam.debugdbpasswd = "<db-password>";
		DefaultNPParam.prodcontext = "npserver";

		TwoplanPrinter tmstprint = new TwoplanPrinter();
		try {
			tmstprint.load();
			tmstprint.sendPrinter("1074");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
}
