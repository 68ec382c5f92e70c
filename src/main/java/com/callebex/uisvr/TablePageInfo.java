/*
 * Plain holder for table paging state: the current page, the page size and the total count, read
 * and set through accessors.
 */
package com.callebex.uisvr;

public class TablePageInfo {
	int currentPage;
	int pageSize;
	int total;
	public int getCurrentPage() {
		return currentPage;
	}
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
}
