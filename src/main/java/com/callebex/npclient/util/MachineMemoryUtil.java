/*
 * Builds a one-line summary of the running JVM's heap from Runtime. It gives used memory (total
 * minus free), the currently reserved total and the maximum the heap may grow to, each formatted
 * by StringUtil.bytes2string. Each call builds a new buffer.
 */
package com.callebex.npclient.util;

import com.callebex.np.util.StringUtil;

import java.math.BigDecimal;

public class MachineMemoryUtil {

	public MachineMemoryUtil(){}

	public static StringBuffer showMemoryInfo() {
		// Get max,total,used memory of current machine.
		BigDecimal maxM = new BigDecimal(Runtime.getRuntime().maxMemory());
		BigDecimal totalM = new BigDecimal(Runtime.getRuntime().totalMemory());
		BigDecimal freeM = new BigDecimal(Runtime.getRuntime().freeMemory());
		BigDecimal usedM = totalM.subtract(freeM);
		//Formatting the numbers.
		StringBuffer infos = new StringBuffer();
		infos.append("使用内存:").append(StringUtil.bytes2string(usedM)).append(",总内存:").append(StringUtil.bytes2string(totalM)).append(",最大内存:").append(StringUtil.bytes2string(maxM));
		 return infos;
}
}
