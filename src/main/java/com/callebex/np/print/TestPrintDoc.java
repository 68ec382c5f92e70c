/*
 * A one-page document that acts as its own Pageable and Printable. Every page index gets a new
 * TestPage format and this same object as renderer. print draws a diagonal line and a label on
 * page 0.
 */
package com.callebex.np.print;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

public class TestPrintDoc implements Pageable, Printable{

	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex)
			throws PrinterException {
		// Any index above 0 returns NO_SUCH_PAGE, which matches the single page reported by
		// getNumberOfPages.
		if(pageIndex>0) return Printable.NO_SUCH_PAGE;
		Graphics2D g2d = (Graphics2D)g;
		g2d.translate(0, 0);
		g2d.drawLine(0, 0, 200, 200);
		g2d.drawString("测试打印",100, 100);
		return Printable.PAGE_EXISTS;
	}

	@Override
	public int getNumberOfPages() {
		return 1;
	}

	@Override
	public PageFormat getPageFormat(int pageIndex)
			throws IndexOutOfBoundsException {
		System.out.println("TestPrintDoc getPageFormat");
		return new TestPage();
	}

	@Override
	public Printable getPrintable(int pageIndex)
			throws IndexOutOfBoundsException {
		return this;
	}

}
