/*
 * Adapts Printparts to the Java print API. A PrinterJob asks it for the page count, one shared
 * PageFormat and the Printable, and each print call draws one job page by splitting its index into
 * a vertical and a horizontal page.
 */
package com.callebex.np.anyprint.impl;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

/**
 * Pages of a print job over Printparts: every page from top to bottom times its horizontal pages
 * (job page = page * horizontal pages + horizontal page), up to the end page when one is set; all pages in one format.
 */
public class Partsprinter implements Pageable, Printable {
	protected Printparts parts;
	protected PageFormat pageformat;

	public Partsprinter(Printparts parts, PageFormat pageformat) {
		this.parts = parts;
		this.pageformat = pageformat;
	}

	public int getNumberOfPages() {
		int pages = parts.getPagecount() * parts.getHorizontalPagecount();
		// The end page is a count starting at 1, so it also caps the 0-based indices. Example: 10
		// pages with an end page of 4 prints indices 0 to 3, while 0 or anything from 10 up prints
		// all 10.
		return parts.getEndpage() > 0 && parts.getEndpage() < pages ? parts.getEndpage() : pages;
	}

	public PageFormat getPageFormat(int pageIndex) {
		return pageformat;
	}

	public Printable getPrintable(int pageIndex) {
		// The same object serves every page, since print() works out everything from the page
		// index.
		return this;
	}

	public int print(Graphics g, PageFormat pf, int pageIndex) {
		// Indices past the reported count end the job, whatever the print system asks for.
		if (pageIndex >= getNumberOfPages())
			return NO_SUCH_PAGE;
		int hcount = parts.getHorizontalPagecount();
		// The page is drawn at the format's full width and height in points. The index divides by
		// the horizontal count, so with 2 horizontal pages, index 5 is vertical page 2 and
		// horizontal page 1.
		parts.printPage((Graphics2D) g, (int) pf.getWidth(), (int) pf.getHeight(), pageIndex / hcount, pageIndex % hcount);
		return PAGE_EXISTS;
	}
}
