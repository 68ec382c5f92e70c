/*
 * A JNA mapping of the ANSI DOC_INFO_1 structure that is passed to the Windows print spooler.
 */
package com.callebex.np.anyprint;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * winspool的DOC_INFO_1(ANSI)：文档名、输出文件、数据类型。
 * 数据类型RAW，让StartDocPrinterA之后WritePrinter写的字节原样送到打印机(如钱箱指令)。
 */
@FieldOrder({ "pDocName", "pOutputFile", "pDatatype" })
public class DOC_INFO extends Structure {
	// The document name that the spooler shows for the job.
	public String pDocName = "MoneyBox";
	public String pOutputFile = null;
	public String pDatatype = "RAW";
}
