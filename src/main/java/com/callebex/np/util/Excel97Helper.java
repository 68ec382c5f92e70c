/*
 * Exports the rows of a Swing table's DBTableModel into an .xls workbook using POI's HSSF classes.
 * writeExcel97 builds the whole sheet in memory through bindData97 before opening the output file,
 * so a failure while binding opens no file. bindData97 writes the header row in on-screen column
 * order, skipping "行号" columns, then fills the body one column at a time. It fetches each sheet
 * row through getOrCreateRow, so later columns add cells to rows created by earlier ones. Each
 * cell becomes text, a date or a number according to the column's declared type.
 */
package com.callebex.np.util;

import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class Excel97Helper {
	/**
	 * 写入excel
	 * @param outf 输出的文件
	 * @param sheetname	输出的SHeet名称
	 * @param table		CTable
	 * @throws Exception
	 */
	public static void writeExcel97(File outf,String sheetname,CTable table) throws Exception {
		HSSFWorkbook book=new HSSFWorkbook();
		HSSFSheet sheet=book.createSheet(sheetname);
		// endrow is inclusive. With zero rows only the header is written.
		bindData97(book,sheet,table,0,table.getRowCount()-1);
		FileOutputStream out=null;
		try{
			out=new FileOutputStream(outf);
			book.write(out);
		}finally{
			if(out!=null)
				out.close();
		}
		
	}
	public static void bindData97(HSSFWorkbook book,HSSFSheet sheet,CTable table,int startrow,int endrow) {
		DBTableModel tablemodel=(DBTableModel) table.getModel();
		//设置拦头的字体样式
		HSSFFont headfont=book.createFont();
		headfont.setFontName("宋体");
		headfont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		HSSFCellStyle headStyle=book.createCellStyle();
		headStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		HSSFCellStyle rightalignStyle=book.createCellStyle();
		rightalignStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
		HSSFCellStyle dateStyle=book.createCellStyle();
		dateStyle.setDataFormat((short) 22);
		// Header cells use this centered bold style.
		HSSFCellStyle deftBodyStyle=book.createCellStyle();
		deftBodyStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		deftBodyStyle.setFont(headfont);
		
		//写入表头
		HSSFRow headrow=sheet.createRow(0);
		int col=0;
		List vall=new ArrayList();
		
		TableColumnModel tc=table.getColumnModel();
		Vector dis=tablemodel.getDisplaycolumninfos();
		// Walks columns in view order and looks each one up by model index, so moved columns
		// export in their on-screen position.
		for(int i=0;i<tc.getColumnCount();i++){
			TableColumn t=tc.getColumn(i);
			DBColumnDisplayInfo c=(DBColumnDisplayInfo) dis.elementAt(t.getModelIndex());
			if(c.getColtype().equals("行号")){
				;
			}else{
				// col counts only exported columns, keeping header cells contiguous where a "行号"
				// column was skipped.
				HSSFCell clabel=headrow.createCell(col++);
				clabel.setCellStyle(deftBodyStyle);
				clabel.setCellValue(new HSSFRichTextString(c.getTitle()));
				vall.add(c);
			}
		}
		
		DBColumnDisplayInfo[] columns=new DBColumnDisplayInfo[vall.size()];
		vall.toArray(columns);
		
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat format2=new SimpleDateFormat("yyyy-MM-dd");
		Calendar c=Calendar.getInstance();
		// Fills column by column. Position i in columns is also the sheet column, so data lines up
		// under the header written above.
		for(int i=0;i<columns.length;i++){
			// Reset for every column so each one starts at sheet row 1 under the header; model row
			// startrow maps to sheet row 1.
			int item=1;
			// The model column is found by name through getColumnindex, not by the view's model
			// index.
			int index=tablemodel.getColumnindex(columns[i].getColname());
			if(columns[i].getColtype().equalsIgnoreCase("varchar")){
				for(int i1=startrow;i1<=endrow;i1++){
					// Calling createRow again for an index that already exists would replace the
					// row and drop the cells earlier columns put there.
					HSSFRow row=getOrCreateRow(sheet, item++);
					String value=tablemodel.getItemValue(i1, index);
					//判断是否是下拉框,
					if(columns[i].getEditcomptype().equals("combobox")){
						String displayvalue=columns[i].getComboboxValue(value);
						if(displayvalue!=null){
							HSSFCell cell=row.createCell(i);
							cell.setCellValue(displayvalue);
						}else{
							HSSFCell cell=row.createCell(i);
							cell.setCellValue(new HSSFRichTextString(value));
						}
					}else{
						HSSFCell cell=row.createCell(i);
						cell.setCellValue(new HSSFRichTextString(value));
					}
				}
			}else if(columns[i].getColtype().equalsIgnoreCase("date"))
			{
				for(int i1=startrow;i1<=endrow;i1++)
				{
					HSSFRow row=getOrCreateRow(sheet, item++);
					String s=tablemodel.getItemValue(i1, index);
					// The row is still fetched or created and item still advances, so an empty
					// date leaves only this cell absent.
					if(s==null || s.length()==0) continue;
					// A 10-character value matches "yyyy-MM-dd". Anything else uses the date-time
					// pattern, and a parse failure is swallowed, leaving no cell.
					if(s.length()==10){
						try{
							c.setTime((Date) format2.parseObject(s));
							HSSFCell cell=row.createCell(i);
							cell.setCellValue(c);
							cell.setCellStyle(dateStyle);
						}catch(Exception e)
						{
							
						}
					}else{
						try{
							c.setTime((Date) format.parseObject(s));
							HSSFCell cell=row.createCell(i);
							cell.setCellValue(c);
							cell.setCellStyle(dateStyle);
						}catch(Exception e)
						{
							
						}
					}
				}
			}else{
				for(int i1=startrow;i1<=endrow;i1++)
				{
					HSSFRow row=getOrCreateRow(sheet, item++);
					String value=tablemodel.getItemValue(i1, index);
					//判断是否是下拉框,
					if(columns[i].getEditcomptype().equals("combobox")){
						String displayvalue=columns[i].getComboboxValue(value);
						if(displayvalue!=null){
							HSSFCell cell=row.createCell(i);
							cell.setCellValue(new HSSFRichTextString(displayvalue));
							continue;
						}
					}
					//try to convert the value to double
					double d=0d;
					// A null value throws and is swallowed, leaving the cell absent. A non-numeric
					// value is written as text.
					try{
						d=Double.parseDouble(value);
						HSSFCell cell=row.createCell(i);
						cell.setCellValue(d);
						cell.setCellStyle(rightalignStyle);
					}catch(Exception e)
					{
						if(value!=null){
							HSSFCell cell=row.createCell(i);
							cell.setCellValue(new HSSFRichTextString(value));
						}
						
					}
				}
			}
		
		}
		
	}
	/**
	 * Returns the existing row at that index, or creates one if none exists.
	 */
	private static HSSFRow getOrCreateRow(HSSFSheet sheet,int row)
	{
		if(sheet.getRow(row)!=null)
			return sheet.getRow(row);
		else
			return sheet.createRow(row++);
	}
			
}
