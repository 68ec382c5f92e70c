/*
 * Exports a Swing table backed by a DBTableModel to an Excel workbook with Apache POI, choosing
 * the legacy .xls (HSSF) or the .xlsx (XSSF) format from the output file name. exportExcel picks a
 * File-based wrapper, which builds a workbook, fills one sheet through export or export2007, and
 * then writes it out. Each filler first writes the header, either one title row or, for a
 * CMultilevelTableheader, one row per header level with group titles drawn recursively by
 * drawMergetitle or drawMergetitle2007. It then creates one sheet row per table row and fills the
 * cells column by column by column type. The HSSF and XSSF paths mirror each other step for step.
 */
package com.callebex.npclient.dataparse;

import com.callebex.np.gui.control.CMultilevelTableheader;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.ColumnTreeMergeInfo;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.TreeLevelMerger;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.table.JTableHeader;

import org.apache.log4j.Category;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Mheadtable2Excel {

	/**
	 * Parse and auto-size failures are sent here and swallowed, so an export still completes when
	 * single values go wrong.
	 */
	Category logger = Category.getInstance(Mheadtable2Excel.class);

	/**
	 * The check is case-sensitive and covers only names ending exactly in ".xls" or ".xlsx";
	 * "report.XLSX" or any other extension returns without writing a file.
	 */
	public void exportExcel(File outf, com.callebex.np.gui.control.CTable table, String tips) throws Exception {
		if (outf.getName().endsWith(".xls")) {
			export97(outf, table, tips);
		} else if (outf.getName().endsWith(".xlsx")) {
			export2007(outf, table, tips);
		}
	}

	/**
	 * Fills a new sheet named tips in the given workbook and returns the model's column count; the
	 * caller owns the workbook and writes it. Header cells are placed by view index and data cells
	 * by turning each model column into its view position, so the sheet follows the on-screen
	 * column order.
	 */
	protected int export2007(CTable table, String tips, XSSFWorkbook osheet2007) {
		DBTableModel tablemodel = (DBTableModel) table.getModel();
		int colnum = tablemodel.getColumnCount();
		int rownum = tablemodel.getRowCount();
		XSSFCreationHelper createHelper = osheet2007.getCreationHelper();
		XSSFSheet osheet07 = osheet2007.createSheet(tips);
		XSSFRow row = null;
		XSSFCellStyle cellStyle = osheet2007.createCellStyle();
		cellStyle.setDataFormat(osheet2007.createDataFormat().getFormat("yyyy-mm-dd"));
		Date date = null;
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
		XSSFCell cell97 = null;
		// startrow is the first data row: the number of header levels for a multilevel header,
		// otherwise 1.
		int startrow = 0;
		JTableHeader header = table.getTableHeader();
		// headstyle (bold 11-point 宋体, centred) is for header titles; cellstyle2, with the bold
		// 9-point font2, is for the 合计 label and for rows whose sum flag is set.
		XSSFCellStyle headstyle = osheet2007.createCellStyle();
		XSSFFont font = osheet2007.createFont();
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		font.setFontName("宋体");
		font.setFontHeightInPoints((short) 11);
		headstyle.setFont(font);
		// 水平居中
		headstyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		XSSFFont font2 = osheet2007.createFont();
		font2.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		font2.setFontHeightInPoints((short) 9);
		XSSFCellStyle cellstyle2 = osheet2007.createCellStyle();
		cellstyle2.setFont(font2);
		if (header instanceof CMultilevelTableheader) {
			CMultilevelTableheader multiheader = (CMultilevelTableheader) header;
			TreeLevelMerger levelmerger = multiheader.getLevelmerger();
			int levelcount = levelmerger.getLevelcount();
			startrow = levelcount;
			// All header rows are created up front because drawMergetitle2007 fetches them with
			// getRow, and a row that does not exist yet would come back null.
			for (int i = 0; i < levelcount; i++) {
				osheet07.createRow(i);
			}
			row = osheet07.getRow(0);
			// Leaf titles go into row 0 by view index; merge columns are skipped here because
			// their cells belong to the group titles drawn below.
			for (int i = 0; i < colnum; i++) {
				int modelindex = table.convertColumnIndexToModel(i);
				DBColumnDisplayInfo colinfo = tablemodel.getDisplaycolumninfos().get(modelindex);
				String colname = colinfo.getColname();
				String thisaxistitle = colinfo.getTitle();
				if (levelmerger.isMergecol(colname))
					continue;
				cell97 = row.createCell(i);
				cell97.setCellType(XSSFCell.CELL_TYPE_STRING);
				cell97.setCellValue(thisaxistitle);
			}
			// The raw Vector cast gives the merge-info list its element type; each top-level node
			// is drawn at level 0, and its children fill the rows beneath it.
			for (ColumnTreeMergeInfo mi : (Vector<ColumnTreeMergeInfo>) (Vector) levelmerger.getMergeinfos()) {
				drawMergetitle2007(mi, 0, tablemodel, table, osheet07, headstyle, levelcount);
			}
		} else {
			startrow = 1;
			row = osheet07.createRow(0);
			for (int i = 0; i < colnum; i++) {
				int modelindex = table.convertColumnIndexToModel(i);
				DBColumnDisplayInfo thiscolinfo = tablemodel.getDisplaycolumninfos().get(
						modelindex);
				String thisaxistitle = thiscolinfo.getTitle();
				// 写入第一行名称
				cell97 = row.createCell(i);
				cell97.setCellType(XSSFCell.CELL_TYPE_STRING);
				cell97.setCellValue(new XSSFRichTextString(thisaxistitle));
				cell97.setCellStyle(headstyle);
			}
		}
		// Every data row is created before the column loop, so each per-column pass below can
		// fetch its rows with getRow.
		for (int i = 0; i < rownum; i++) {
			osheet07.createRow(i + startrow);
		}
		CellStyle style = osheet2007.createCellStyle();
		style.setDataFormat((short) 22);
		// Loops over model columns: getItemValue reads by model index i, and
		// convertColumnIndexToView maps i to the sheet column. Columns of any type other than the
		// four handled below keep empty cells.
		for (int i = 0; i < colnum; i++) {
			DBColumnDisplayInfo dbcolinfo = tablemodel.getDisplaycolumninfos().get(i);
			int column = table.convertColumnIndexToView(i);
			// A 行号 column is numbered 1 to rownum-1, and its last row is labelled 合计 in bold; with
			// 4 rows the cells read 1, 2, 3, 合计. With no rows nothing is written.
			if (dbcolinfo.getColtype().equals("行号")) {
				for (int j = 0; j < rownum; j++) {
					if (j < rownum - 1) {
						XSSFRow therow = osheet07.getRow(j + startrow);
						cell97 = therow.createCell(column);
						cell97.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
						cell97.setCellValue(j + 1);
					} else {

						XSSFRow therow = osheet07.getRow(j + startrow);
						cell97 = therow.createCell(column);
						cell97.setCellType(HSSFCell.CELL_TYPE_STRING);
						cell97.setCellValue(new XSSFRichTextString("合计"));
						cell97.setCellStyle(cellstyle2);
					}
				}
			} else if (dbcolinfo.getColtype().equals("varchar")) {
				// Values are written as plain strings; the bold style is applied only when the
				// record's sum flag is non-zero.
				for (int j = 0; j < rownum; j++) {
					XSSFRow therow = osheet07.getRow(j + startrow);
					String cellstrvalue = tablemodel.getItemValue(j, i);
					cell97 = therow.createCell(column);
					cell97.setCellType(HSSFCell.CELL_TYPE_STRING);
					cell97.setCellValue(new XSSFRichTextString(cellstrvalue));
					if (tablemodel.getRecordThunk(j).getSumflag() != 0) {
						cell97.setCellStyle(cellstyle2);
					}
				}
			} else if (dbcolinfo.getColtype().equals("number")) {
				// An empty display format leaves numstyle null, so the numbers keep the default
				// format; otherwise one shared style serves the whole column.
				String whichformat = dbcolinfo.getNumberDisplayformat();
				XSSFCellStyle numstyle = null;
				if (whichformat.length() > 0) {
					numstyle = osheet2007.createCellStyle();
					numstyle.setDataFormat(createHelper.createDataFormat().getFormat(whichformat));
				}
				for (int j = 0; j < rownum; j++) {
					XSSFRow therow = osheet07.getRow(j + startrow);
					String cellstrvalue = tablemodel.getItemValue(j, i);
					// Null or empty values are skipped, so the cell is left absent rather than
					// written as zero.
					if (isNull(cellstrvalue))
						continue;
					cell97 = therow.createCell(column);
					cell97.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
					// Grouping commas are stripped before conversion, so "1,234.5" becomes 1234.5;
					// a value that fails isNumber is stored as text instead.
					if (isNumber(cellstrvalue)) {
						cell97.setCellValue(Double.valueOf(cellstrvalue.replaceAll(",", "")));
						if (numstyle != null) {
							cell97.setCellStyle(numstyle);
						}
					} else {
						cell97.setCellValue(new XSSFRichTextString(cellstrvalue));
					}
					// Sum rows get a fresh style that combines the bold font2 with the column's
					// number format, and it takes the place of numstyle on that cell.
					if (tablemodel.getRecordThunk(j).getSumflag() != 0) {

						XSSFCellStyle newstyle = osheet2007.createCellStyle();
						newstyle.setFont(font2);
						if (whichformat.length() > 0) {
							newstyle.setDataFormat(createHelper.createDataFormat().getFormat(whichformat));
						}
						cell97.setCellStyle(newstyle);
					}
				}
			} else if (dbcolinfo.getColtype().equals("date")) {
				// Values are parsed as yyyy-MM-dd and stored as Excel date values, displayed
				// through the yyyy-mm-dd format in cellStyle; a value that fails to parse is
				// logged.
				for (int j = 0; j < rownum; j++) {
					XSSFRow therow = osheet07.getRow(j + startrow);
					String cellstrvalue = tablemodel.getItemValue(j, i);
					// Excel中，日期也以数字形式处理，并结合excel的display属性
					if (isNull(cellstrvalue))
						continue;
					cell97 = therow.createCell(column);
					cell97.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
					if (null == cellstrvalue || "".equals(cellstrvalue)) {
						cell97.setCellValue(new XSSFRichTextString(cellstrvalue));
					} else {
						cell97.setCellStyle(cellStyle);
						try {
							date = dateformat.parse(cellstrvalue);
						} catch (ParseException e) {
							e.printStackTrace();
							logger.error("error", e);
						}
						cell97.setCellValue(date);
					}

					if (tablemodel.getRecordThunk(j).getSumflag() != 0) {
						cell97.setCellStyle(cellstyle2);
					}
				}
			}
			// Auto-sizing is wrapped so that a failure is only logged and the remaining columns
			// are still filled.
			try {
				osheet07.autoSizeColumn((short) i);
			} catch (Exception ex) {
				logger.error("Error", ex);
			}
		}
		return colnum;
	}

	/**
	 * Builds an XSSF workbook, fills it and writes it to outf. The stream is closed in finally
	 * even when writing fails, and any exception reaches the caller.
	 */
	protected void export2007(File outf, CTable table, String tips) throws Exception {
		XSSFWorkbook osheet2007 = new XSSFWorkbook();
		export2007(table, tips, osheet2007);
		FileOutputStream ostream = null;
		try {
			ostream = (new FileOutputStream(outf));
			osheet2007.write(ostream);
		} finally {
			if (ostream != null) {
				ostream.close();
			}
		}

	}

	/**
	 * The .xls counterpart of the 2007 wrapper: it fills an HSSFWorkbook through export, then
	 * writes and closes the stream the same way.
	 */
	protected void export97(File outf, com.callebex.np.gui.control.CTable table, String tips) throws Exception {
		HSSFWorkbook osheet97 = new HSSFWorkbook();
		export(table, tips, osheet97);
		FileOutputStream ostream = null;
		try {
			ostream = (new FileOutputStream(outf));
			osheet97.write(ostream);
		} finally {
			if (ostream != null) {
				ostream.close();
			}
		}
	}

	/**
	 * HSSF filler with the same header layout, startrow rule, column types and sum-flag styling as
	 * export2007. It writes into a new sheet named tips and returns the model's column count.
	 */
	protected int export(com.callebex.np.gui.control.CTable table, String tips, HSSFWorkbook heetbook) {
		DBTableModel tablemodel = (DBTableModel) table.getModel();
		int colnum = tablemodel.getColumnCount();
		int rownum = tablemodel.getRowCount();
		HSSFSheet osheet97 = heetbook.createSheet(tips);
		HSSFRow row = null;
		HSSFCellStyle cellStyle = heetbook.createCellStyle();
		cellStyle.setDataFormat(heetbook.createDataFormat().getFormat("yyyy-mm-dd"));
		Date date = null;
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
		HSSFCell cell97 = null;
		int startrow = 0;
		JTableHeader header = table.getTableHeader();
		HSSFCellStyle headstyle = heetbook.createCellStyle();
		HSSFFont font = heetbook.createFont();
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		font.setFontName("宋体");
		font.setFontHeightInPoints((short) 11);
		headstyle.setFont(font);
		HSSFFont font2 = heetbook.createFont();
		font2.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		font2.setFontHeightInPoints((short) 9);
		HSSFCellStyle cellstyle2 = heetbook.createCellStyle();
		cellstyle2.setFont(font2);
		// With levelcount header rows, data starts at row levelcount; a header with levelcount 2
		// fills rows 0 and 1, and the first record goes in row 2.
		if (header instanceof CMultilevelTableheader) {
			CMultilevelTableheader multiheader = (CMultilevelTableheader) header;
			TreeLevelMerger levelmerger = multiheader.getLevelmerger();
			int levelcount = levelmerger.getLevelcount();
			startrow = levelcount;
			for (int i = 0; i < levelcount; i++) {
				osheet97.createRow(i);
			}
			row = osheet97.getRow(0);
			for (int i = 0; i < colnum; i++) {
				int modelindex = table.convertColumnIndexToModel(i);
				DBColumnDisplayInfo colinfo = tablemodel.getDisplaycolumninfos().get(modelindex);
				String colname = colinfo.getColname();
				String thisaxistitle = colinfo.getTitle();
				if (levelmerger.isMergecol(colname))
					continue;
				cell97 = row.createCell(i);
				cell97.setCellType(HSSFCell.CELL_TYPE_STRING);
				cell97.setCellValue(new HSSFRichTextString(thisaxistitle));
				cell97.setCellStyle(headstyle);
			}
			for (ColumnTreeMergeInfo mi : (Vector<ColumnTreeMergeInfo>) (Vector) levelmerger.getMergeinfos()) {
				drawMergetitle(mi, 0, tablemodel, table, osheet97, headstyle, levelcount);
			}
		} else {
			startrow = 1;
			row = osheet97.createRow(0);
			for (int i = 0; i < colnum; i++) {
				int modelindex = table.convertColumnIndexToModel(i);
				DBColumnDisplayInfo thiscolinfo = tablemodel.getDisplaycolumninfos().get(
						modelindex);
				String thisaxistitle = thiscolinfo.getTitle();
				// 写入第一行名称
				cell97 = row.createCell(i);
				cell97.setCellType(HSSFCell.CELL_TYPE_STRING);
				cell97.setCellValue(new HSSFRichTextString(thisaxistitle));
				cell97.setCellStyle(headstyle);
			}
		}
		for (int i = 0; i < rownum; i++) {
			osheet97.createRow(i + startrow);
		}

		for (int i = 0; i < colnum; i++) {
			DBColumnDisplayInfo dbcolinfo = tablemodel.getDisplaycolumninfos().get(i);
			int column = table.convertColumnIndexToView(i);
			// Same numbering as the 2007 path: rows 1 to rownum-1 are numbered and the last row is
			// labelled 合计.
			if (dbcolinfo.getColtype().equals("行号")) {
				for (int j = 0; j < rownum; j++) {
					if (j < rownum - 1) {
						HSSFRow therow = osheet97.getRow(j + startrow);
						cell97 = therow.createCell(column);
						cell97.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
						cell97.setCellValue(j + 1);
					} else {
						HSSFRow therow = osheet97.getRow(j + startrow);
						cell97 = therow.createCell(column);
						cell97.setCellType(HSSFCell.CELL_TYPE_STRING);
						cell97.setCellValue(new HSSFRichTextString("合计"));
						cell97.setCellStyle(cellstyle2);
					}
				}
			} else if (dbcolinfo.getColtype().equals("varchar")) {
				for (int j = 0; j < rownum; j++) {
					HSSFRow therow = osheet97.getRow(j + startrow);
					String cellstrvalue = tablemodel.getItemValue(j, i);
					cell97 = therow.createCell(column);
					cell97.setCellType(HSSFCell.CELL_TYPE_STRING);
					cell97.setCellValue(new HSSFRichTextString(cellstrvalue));
					if (tablemodel.getRecordThunk(j).getSumflag() != 0) {
						cell97.setCellStyle(cellstyle2);
					}
				}
			} else if (dbcolinfo.getColtype().equals("number")) {
				String whichformat = dbcolinfo.getNumberDisplayformat();
				HSSFCellStyle numstyle = null;
				if (whichformat.length() > 0) {
					numstyle = heetbook.createCellStyle();
					// Here the format string is registered with the workbook, as the 2007 path
					// does.
					numstyle.setDataFormat(heetbook.createDataFormat().getFormat(whichformat));
				}
				for (int j = 0; j < rownum; j++) {
					HSSFRow therow = osheet97.getRow(j + startrow);
					String cellstrvalue = tablemodel.getItemValue(j, i);
					if (isNull(cellstrvalue))
						continue;
					cell97 = therow.createCell(column);
					cell97.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
					if (isNumber(cellstrvalue)) {
						cell97.setCellValue(Double.valueOf(cellstrvalue.replaceAll(",", "")));
						if (numstyle != null) {
							cell97.setCellStyle(numstyle);
						}
					} else {
						cell97.setCellValue(new HSSFRichTextString(cellstrvalue));
					}
					// Sum rows get a new style per cell that joins the bold font with the column's
					// number format.
					if (tablemodel.getRecordThunk(j).getSumflag() != 0) {
						HSSFCellStyle newstyle = heetbook.createCellStyle();
						newstyle.setFont(font2);
						if (whichformat.length() > 0) {
							newstyle.setDataFormat(heetbook.createDataFormat().getFormat(whichformat));
						}
						cell97.setCellStyle(newstyle);
					}
				}
			} else if (dbcolinfo.getColtype().equals("date")) {
				for (int j = 0; j < rownum; j++) {
					HSSFRow therow = osheet97.getRow(j + startrow);
					String cellstrvalue = tablemodel.getItemValue(j, i);
					// Excel中，日期也以数字形式处理，并结合excel的display属性
					if (isNull(cellstrvalue))
						continue;
					cell97 = therow.createCell(column);
					cell97.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
					if (null == cellstrvalue || "".equals(cellstrvalue)) {
						cell97.setCellValue(new HSSFRichTextString(cellstrvalue));
					} else {
						cell97.setCellStyle(cellStyle);
						try {
							date = dateformat.parse(cellstrvalue);
						} catch (ParseException e) {
							e.printStackTrace();
							logger.error("error", e);
						}
						cell97.setCellValue(date);
					}

					if (tablemodel.getRecordThunk(j).getSumflag() != 0) {
						cell97.setCellStyle(cellstyle2);
					}
				}
			}
			try {
				osheet97.autoSizeColumn((short) i);
			} catch (Exception ex) {
				logger.error("Error", ex);
			}
		}
		return colnum;
	}

	/**
	 * True only for null or the empty string; a string of spaces counts as content.
	 */
	protected boolean isNull(String checkstring) {
		return (checkstring == null) || (checkstring.length() == 0);
	}

	/**
	 * Strips commas and tries a BigDecimal parse, so "1,2,3" passes as 123, while "abc" or null
	 * (treated as "") makes the parse throw and the method return false.
	 */
	public Boolean isNumber(String res) {
		try {
			String tmpres = res;
			if (tmpres == null)
				tmpres = "";
			tmpres = tmpres.replaceAll(",", "");
			BigDecimal testBigDecimal = new BigDecimal(tmpres);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Writes one header node and recurses into its children one row lower. The node's start and
	 * end column names are turned into model indices and then into view positions, so the span
	 * follows the current column order. Recursion stops at maxlevelcount, so nodes deeper than the
	 * created header rows are not drawn.
	 */
	protected void drawMergetitle(ColumnTreeMergeInfo mi, int level, DBTableModel temodel,
			com.callebex.np.gui.control.CTable table, HSSFSheet osheet97, HSSFCellStyle headerstyle, int maxlevelcount) {
		if (level >= maxlevelcount)
			return;
		int startmodelindex = temodel.getColumnindex(mi.getStartcolname());
		int endmodelindex = temodel.getColumnindex(mi.getEndcolname());
		int startviewindex = table.convertColumnIndexToView(startmodelindex);
		int endviewindex = table.convertColumnIndexToView(endmodelindex);
		// CellRangeAddress takes (rowFrom, rowTo, colFrom, colTo). A node spanning view columns 2–4 on level
		// 0 merges row 0, columns 2..4. A one-column node is not merged (a region needs 2 cells).
		if (endviewindex > startviewindex)
			osheet97.addMergedRegion(new CellRangeAddress(level, level, startviewindex, endviewindex));
		// The title goes in the leftmost cell of the span, which is the cell whose value a merged
		// region shows.
		HSSFRow row = osheet97.getRow(level);
		HSSFCell cell = row.createCell(startviewindex);
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue(new HSSFRichTextString(mi.getTitle()));
		cell.setCellStyle(headerstyle);
		// 处理子结点
		for (int i = 0; i < mi.getChildcount(); i++) {
			drawMergetitle(mi.getChild(i), level + 1, temodel, table, osheet97, headerstyle, maxlevelcount);
		}
	}

	/**
	 * XSSF version of drawMergetitle, with the same column mapping, merge rule and stopping depth.
	 */
	protected void drawMergetitle2007(ColumnTreeMergeInfo mi, int level, DBTableModel temodel,
			com.callebex.np.gui.control.CTable table, XSSFSheet osheet97, XSSFCellStyle headerstyle, int maxlevelcount) {
		if (level >= maxlevelcount)
			return;
		int startmodelindex = temodel.getColumnindex(mi.getStartcolname());
		int endmodelindex = temodel.getColumnindex(mi.getEndcolname());
		int startviewindex = table.convertColumnIndexToView(startmodelindex);
		int endviewindex = table.convertColumnIndexToView(endmodelindex);
		// CellRangeAddress takes (firstRow, lastRow, firstCol, lastCol). A one-column node is not merged.
		if (endviewindex > startviewindex)
			osheet97.addMergedRegion(new CellRangeAddress(level, level, (short) startviewindex, endviewindex));
		// As in the HSSF version, the title is written to the first cell of the span on the row
		// for this level.
		XSSFRow row = osheet97.getRow(level);
		XSSFCell cell = row.createCell(startviewindex);
		cell.setCellType(XSSFCell.CELL_TYPE_STRING);
		cell.setCellValue(new XSSFRichTextString(mi.getTitle()));
		cell.setCellStyle(headerstyle);
		// 处理子结点
		for (int i = 0; i < mi.getChildcount(); i++) {
			drawMergetitle2007(mi.getChild(i), level + 1, temodel, table, osheet97, headerstyle, maxlevelcount);
		}
	}

	public static void main(String[] args) {
	}
}
