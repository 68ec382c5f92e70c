/*
 * Formats byte counts as short text in steps of 1024: values under 1024 stay whole with "B", and
 * larger ones get two decimals and K, M or G. The BigDecimal, long2string and speed variants all
 * end in the long formatter.
 */
package com.callebex.np.util;

import java.math.BigDecimal;

/**
 * Sizes and speeds as short text: 512 gives "512B", 1536 gives "1.50K".
 */
public class StringUtil {

	public static String bytes2string(long size) {
		if (size < 1024)
			return size + "B";
		if (size < 1024L * 1024)
			return String.format("%.2fK", size / 1024.0);
		if (size < 1024L * 1024 * 1024)
			return String.format("%.2fM", size / (1024.0 * 1024));
		return String.format("%.2fG", size / (1024.0 * 1024 * 1024));
	}

	public static String bytes2string(BigDecimal size) {
		return bytes2string(size.longValue());
	}

	public static String long2string(long size) {
		return bytes2string(size);
	}

	/** Speed of size bytes in usetimems ms, per second: "1.50K/s". */
	public static String bytespeed2string(long size, long usetimems) {
		if (usetimems <= 0)
			return "-";
		// The count is scaled to one second before it is formatted. For example, 3072 bytes in
		// 2000 ms gives 3072*1000/2000 = 1536, shown as "1.50K/s".
		return bytes2string(size * 1000 / usetimems) + "/s";
	}
}
