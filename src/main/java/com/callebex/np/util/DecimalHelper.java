/*
 * Parses number strings through toDec, which every method shares, so a null or blank operand acts
 * as 0. add, sub and multi compute the exact result and then round it half up to the given scale.
 * divide rounds during the division. All of them return plain notation with no exponent.
 * comparaDecimal falls back to text order, and trimZero works on the text alone.
 */
package com.callebex.np.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal maths on number strings. A null or blank string counts as 0.
 */
public class DecimalHelper {

	/**
	 * The value of s; null or blank gives 0. Text that is not a number throws
	 * NumberFormatException.
	 */
	public static BigDecimal toDec(String s) {
		if (s == null || s.trim().length() == 0)
			return BigDecimal.ZERO;
		return new BigDecimal(s.trim());
	}

	/**
	 * Compares a and b as numbers (&lt;0, 0, &gt;0). When either is not a number they are compared
	 * as text.
	 */
	public static int comparaDecimal(String a, String b) {
		try {
			// compareTo ignores scale, so "1.0" and "1.00" compare as equal.
			return toDec(a).compareTo(toDec(b));
		} catch (NumberFormatException e) {
			// This path is reached only when a non-blank operand is not a number; a null operand
			// here is compared as the text "null".
			return String.valueOf(a).compareTo(String.valueOf(b));
		}
	}

	public static String add(String a, String b, int scale) {
		// Example: add("1.005", "0", 2) gives "1.01", because HALF_UP rounds the trailing 5
		// upward.
		return toDec(a).add(toDec(b)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}

	public static String sub(String a, String b, int scale) {
		return toDec(a).subtract(toDec(b)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}

	public static String multi(String a, String b, int scale) {
		return toDec(a).multiply(toDec(b)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}

	public static String divide(String a, String b, int scale) {
		// A zero or blank b throws ArithmeticException; divide("1", "3", 2) gives "0.33".
		return toDec(a).divide(toDec(b), scale, RoundingMode.HALF_UP).toPlainString();
	}

	/** The negated value: "-3" gives "3". */
	public static String toNego(String s) {
		return toDec(s).negate().toPlainString();
	}

	/** Drops trailing zeros of the fraction: "1.500" gives "1.5", "2.00" gives "2". */
	public static String trimZero(String s) {
		// Text without a dot is returned as is, so "100" keeps its zeros.
		if (s == null || s.indexOf('.') < 0)
			return s;
		int end = s.length();
		while (s.charAt(end - 1) == '0')
			end--;
		// A dot left at the end is removed too, so "2.00" becomes "2" rather than "2.".
		if (s.charAt(end - 1) == '.')
			end--;
		return s.substring(0, end);
	}
}
