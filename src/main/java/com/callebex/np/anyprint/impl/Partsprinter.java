package com.callebex.np.anyprint.impl;

import java.awt.print.PageFormat;

/**
 * Pages of a print job over Printparts: every page from top to bottom times its horizontal pages
 * (job page = page * horizontal pages + horizontal page), up to the end page when one is set; all pages in one format.
 */
public class Partsprinter {
	protected Printparts parts;
	protected PageFormat pageformat;

	public Partsprinter(Printparts parts, PageFormat pageformat) {
		this.parts = parts;
		this.pageformat = pageformat;
	}

	public int getNumberOfPages() {
		int pages = parts.getPagecount() * parts.getHorizontalPagecount();
		return parts.getEndpage() > 0 && parts.getEndpage() < pages ? parts.getEndpage() : pages;
	}

	public PageFormat getPageFormat(int pageIndex) {
		return pageformat;
	}
}
