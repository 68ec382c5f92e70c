package com.callebex.npserver.rptcenter.pivottable.model;

/** 过滤器 */
public interface PivotcolFilter {

	/** 该值是否通过过滤 */
	public boolean filter(String value);
}
