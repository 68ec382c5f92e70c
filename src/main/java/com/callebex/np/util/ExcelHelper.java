package com.callebex.np.util;

import com.callebex.np.gui.control.CTable;

import java.io.File;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 
 * 写Excel帮助类(ExcelHelper.java)
 */
public class ExcelHelper {
	//Excel97扩展名
	public static final String EXCEL97_EXTENSION = ".xls";
	//Excel2007扩展名
	public static final String EXCEL2007_EXTENSION = ".xlsx";
	
	/**
	 * 保存EXCEL文件
	 * @param outf 文件对象
	 * @param sheetname 工作表名称
	 * @param table 对应的TABLE组件
	 * @throws Exception
	 */
	public static void writeExcel(File outf,String sheetname,CTable table) throws Exception {
		// The match is case-sensitive, so a name like "DATA.XLS" or any other extension writes
		// nothing and raises no error.
		if (outf.getName().endsWith(EXCEL97_EXTENSION)) {
			Excel97Helper.writeExcel97(outf, sheetname, table);
		} else if (outf.getName().endsWith(EXCEL2007_EXTENSION)) {
			Excel2007Helper.writeExcel2007(outf, sheetname, table);
		}
	}
	
	/**
	 * 向Excel表中填充数据(2003)
	 * 
	 * @param workbook Excel文件对象
	 * @param sheet 工作表
	 * @param table 要输出的对象
	 * @param startrow 开始行
	 * @param endrow 结束行
	 */
	public static void bindData97(HSSFWorkbook workbook,HSSFSheet sheet,
			CTable table,int startrow,int endrow){
		Excel97Helper.bindData97(workbook,sheet,table,startrow,endrow);
	}
	
	/**
	 * 向Excel表中填充数据（2007）
	 * 
	 * @param workbook Excel文件对象
	 * @param sheet 工作表
	 * @param table 要输出的对象
	 * @param startrow 开始行
	 * @param endrow 结束行
	 */
	public static void bindData2007(SXSSFWorkbook workbook,SXSSFSheet sheet,
			CTable table,int startrow,int endrow){
		// SXSSF is the streaming 2007 workbook, so rows already written to disk may no longer be
		// reachable from the sheet.
		Excel2007Helper.bindData2007(workbook,sheet,table,startrow,endrow);
	}
}
