/*
 * Spells a decimal amount string as Chinese capital-number money text. The value is rounded half
 * up to two places and a leading 负 marks a negative. The integer digits are then walked left to
 * right, each taking a unit from UNITS by its place within a group of four, with a GROUPS marker
 * after every non-empty group. 角 and 分 follow from the two decimals.
 */
package com.callebex.np.anyprint.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额转中文大写, e.g. "1234.56" -> "壹仟贰佰叁拾肆元伍角陆分", "100" -> "壹佰元整".
 */
public class Tocnmoney {
	static final String NUMS = "零壹贰叁肆伍陆柒捌玖";
	static final String[] UNITS = { "", "拾", "佰", "仟" };
	static final String[] GROUPS = { "", "万", "亿", "兆" };

	/**
	 * Rounds to fen. A blank value gives "", a value that is not a number throws
	 * NumberFormatException.
	 */
	public static String toChinese(String value) {
		if (value == null || value.trim().length() == 0)
			return "";
		BigDecimal d = new BigDecimal(value.trim()).setScale(2, RoundingMode.HALF_UP);
		StringBuffer sb = new StringBuffer();
		if (d.signum() < 0) {
			sb.append("负");
			d = d.negate();
		}
		String s = d.toPlainString();
		// setScale(2) makes the plain string always end in a dot and two digits, so for "0.05" ip
		// is "0", jiao is 0 and fen is 5.
		String ip = s.substring(0, s.length() - 3);
		int jiao = s.charAt(s.length() - 2) - '0';
		int fen = s.charAt(s.length() - 1) - '0';
		boolean started = false, zero = false;
		for (int i = 0; i < ip.length(); i++) {
			int n = ip.charAt(i) - '0';
			int p = ip.length() - 1 - i;
			if (n == 0) {
				// A zero only leaves a pending 零 once a non-zero digit has been written, so "1005"
				// gives 壹仟零伍元整 while leading zeros add nothing.
				zero = started;
			} else {
				if (zero)
					sb.append('零');
				zero = false;
				started = true;
				sb.append(NUMS.charAt(n)).append(UNITS[p % 4]);
			}
			// 万/亿 after a group that has a non-zero digit
			if (p % 4 == 0 && p > 0 && Integer.parseInt(ip.substring(Math.max(0, i - 3), i + 1)) > 0)
				sb.append(GROUPS[(p / 4) % GROUPS.length]);
		}
		if (started)
			sb.append("元");
		if (jiao == 0 && fen == 0)
			return sb.append(started ? "整" : "零元整").toString();
		if (jiao > 0)
			sb.append(NUMS.charAt(jiao)).append("角");
		else if (started)
			sb.append("零");
		if (fen > 0)
			sb.append(NUMS.charAt(fen)).append("分");
		else
			sb.append("整");
		return sb.toString();
	}
}
