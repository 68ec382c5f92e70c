/*
 * Factory for DecimalFormat instances that round half up instead of using the default half-even
 * rule, so 2.5 formatted with pattern "0" gives 3 rather than 2.
 */
package com.callebex.nfn.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * 创建使用四舍五入(HALF_UP)的DecimalFormat
 */
public class DecimalFormatHelper {

	public static DecimalFormat create(String format) {
		DecimalFormat df=new DecimalFormat(format);
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df;
	}
	
	public static DecimalFormat create() {
		DecimalFormat df=new DecimalFormat();
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df;
	}

}
