/*
 * Exports the rows of a Swing table backed by a DBTableModel into an .xlsx file using POI's
 * streaming workbook. writeExcel2007 creates the workbook and sheet, passes the whole row range to
 * bindData2007, then writes the file and disposes the workbook's temporary files. bindData2007
 * writes a header row in on-screen column order, skipping columns of type "行号", then writes one
 * sheet row per model row. Each cell becomes text, a date or a number according to its column
 * type. Number styles are cached by format string, so each distinct format gets one cell style per
 * call.
 */
package com.callebex.np.util;

import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class Excel2007Helper {

	/**
	 * 使用POI快速写入模式,适合大数据导出
	 * @param table
	 * @param sheetname
	 * @param outf
	 * @throws Exception
	 */
	public static void writeExcel2007(File outf,String sheetname,CTable table) throws Exception
	{
		//默认100行写入一次文件
		SXSSFWorkbook book=new SXSSFWorkbook();
		// Declared outside the try so the finally block can close the stream, but only if it was
		// actually opened.
		FileOutputStream out=null;
		try{
			SXSSFSheet sheet=book.createSheet(sheetname);
			// endrow is inclusive, hence getRowCount()-1; with zero rows the body loop never runs
			// and only the header row is written.
			bindData2007(book,sheet,table,0,table.getRowCount()-1);
			out=new FileOutputStream(outf);
			book.write(out);
		}finally{
			// Runs even when binding or writing throws, so the temporary files that hold flushed
			// rows are removed in every case.
			book.dispose();
			if(out!=null)
				out.close();
		}
	}
	public static void bindData2007(SXSSFWorkbook book,SXSSFSheet sheet,CTable table,int startrow,int endrow) {
		// Maps a number format string to its CellStyle for this call, so that columns sharing a
		// format such as "0.00" reuse one style.
		final HashMap styles=new HashMap();
		DBTableModel tablemodel=(DBTableModel) table.getModel();
		//设置拦头的字体样式
		Font headfont=book.createFont();
		headfont.setFontName("宋体");
		headfont.setBoldweight(Font.BOLDWEIGHT_BOLD);
		CellStyle headStyle=book.createCellStyle();
		headStyle.setAlignment(CellStyle.ALIGN_CENTER);
		CellStyle rightalignStyle=book.createCellStyle();
		rightalignStyle.setAlignment(CellStyle.ALIGN_RIGHT);
		CellStyle dateStyle=book.createCellStyle();
		dateStyle.setDataFormat((short) 22);
		// Header cells use this centered bold style.
		CellStyle deftBodyStyle=book.createCellStyle();
		deftBodyStyle.setAlignment(CellStyle.ALIGN_CENTER);
		deftBodyStyle.setFont(headfont);
		
		//写入表头
		Row headrow=sheet.createRow(0);
		int col=0;
		List vall=new ArrayList();
		
		TableColumnModel tc=table.getColumnModel();
		// The display infos are indexed by model index while tc lists columns in view order, so
		// the header follows the on-screen order after the user moves columns.
		Vector dis=tablemodel.getDisplaycolumninfos();
		// Holds the model index of each exported column, parallel to vall, so columns[i] and
		// index.get(i) describe the same column.
		Vector index=new Vector();
		for(int i=0;i<tc.getColumnCount();i++){
			TableColumn t=tc.getColumn(i);
			DBColumnDisplayInfo c=(DBColumnDisplayInfo) dis.elementAt(t.getModelIndex());
			// Row-number columns are skipped, so they get neither a header nor any data.
			if(c.getColtype().equals("行号")){
				;
			}else{
				// col counts only exported columns, so header cells stay contiguous with no gap
				// where a column was skipped.
				Cell clabel=headrow.createCell(col++);
				clabel.setCellStyle(deftBodyStyle);
				clabel.setCellValue(new XSSFRichTextString(c.getTitle()));
				vall.add(c);
				index.add(t.getModelIndex());
			}
		}
		
		DBColumnDisplayInfo[] columns=new DBColumnDisplayInfo[vall.size()];
		vall.toArray(columns);
		
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat format2=new SimpleDateFormat("yyyy-MM-dd");
		Calendar c=Calendar.getInstance();
		// Starts at 1 because sheet row 0 holds the header; for example, with startrow 5 model row
		// 5 lands on sheet row 1.
		int item=1;//已写入的行数
		for(int i1=startrow;i1<=endrow;i1++)
		{
			Row row=sheet.createRow(item++);
			for(int i=0;i<columns.length;i++)
			{
				int index2=(Integer) index.get(i);
				DBColumnDisplayInfo dinfo=columns[i];
				//数值变量 的小数点位数问题
				String numberformat=dinfo.getNumberDisplayformat();
				if(numberformat==null) numberformat="";
				int scale=dinfo.getNumberscale();
				// Default for numeric cells: right-aligned with no number format.
				CellStyle currstyle=rightalignStyle;
				// An explicit display format wins over the scale. With no format, scale 2 builds
				// "0.00" and scale 1 builds "0.0".
				if(numberformat.length()==0 && scale>0)
				{
					//表明没有数值格式,但有数值精度
					StringBuffer sb=new StringBuffer();
					sb.append("0.");
					for(int ii=0;ii<scale;ii++)
						sb.append("0");
					numberformat=sb.toString();
				}
				if(numberformat.length()>0)
				{
					CellStyle st=(CellStyle) styles.get(numberformat);
					if(st==null)
					{
						Integer stindex=createDataFormatIndex(book, numberformat);
						st=book.createCellStyle();
						st.setAlignment(CellStyle.ALIGN_RIGHT);
						st.setDataFormat(stindex.shortValue());
						styles.put(numberformat, st);
					}
					currstyle=st;
				}
				// Text columns: a combobox column shows its display value when getComboboxValue
				// finds one, otherwise the raw stored value.
				if(dinfo.getColtype().equalsIgnoreCase("varchar"))
				{
					String value=tablemodel.getItemValue(i1, index2);
					//判断是否是下拉框,
					if(dinfo.getEditcomptype().equals("combobox"))
					{
						String displayvalue=dinfo.getComboboxValue(value);
						if(displayvalue!=null){
							Cell cell=row.createCell(i);
							cell.setCellValue(displayvalue);
						}else{
							Cell cell=row.createCell(i);
							cell.setCellValue(new XSSFRichTextString(value));
						}
					}else{
						Cell cell=row.createCell(i);
						cell.setCellValue(new XSSFRichTextString(value));
					}
				}else if(dinfo.getColtype().equalsIgnoreCase("date"))
				{
					String s=tablemodel.getItemValue(i1, index2);
					// An empty date leaves the cell absent while the row itself is still created.
					if(s==null || s.length()==0)
						continue;
					// A 10-character value matches "yyyy-MM-dd" and is parsed as a date only.
					// Anything else is parsed as a full date-time, and a parse failure is
					// swallowed, leaving no cell.
					if(s.length()==10)
					{
						try{
							c.setTime((Date) format2.parseObject(s));
							Cell cell=row.createCell(i);
							cell.setCellValue(c);
							cell.setCellStyle(dateStyle);
						}catch(Exception e1)
						{
							
						}
					}else{
						try{
							c.setTime((Date) format.parseObject(s));
							Cell cell=row.createCell(i);
							cell.setCellValue(c);
							cell.setCellStyle(dateStyle);
						}catch(Exception e1)
						{
							
						}
					}
				}else{
					// All other column types: a combobox display value is written as text, and
					// continue skips the numeric parse.
					String value=tablemodel.getItemValue(i1, index2);
					//判断是否是下拉框,
					if(dinfo.getEditcomptype().equals("combobox"))
					{
						String displayvalue=dinfo.getComboboxValue(value);
						if(displayvalue!=null){
							Cell cell=row.createCell(i);
							cell.setCellValue(new XSSFRichTextString(displayvalue));
							continue;
						}
					}
					//try to convert the value to double
					double d=0d;
					// Non-numeric text, and null (which makes parseDouble throw), leave the cell
					// absent.
					try{
						d=Double.parseDouble(value);
						Cell cell=row.createCell(i);
						cell.setCellValue(d);
						// Either the cached number-format style or the plain right-aligned style.
						cell.setCellStyle(currstyle);
					}catch(Exception e1){
						
					}
				}
			}
			// item has already been incremented, so this fires after every 100 sheet rows counting
			// the header, and flushRows moves those rows out of memory. A flush failure is only
			// printed and the export continues.
			if(item%100==0)
				try {
					sheet.flushRows();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Create a new number format or return index of existing number format
	 * @param nformat String e.g. 0.00  or 0,000.00  etc
	 * @return Integer
	 */
	private static Integer createDataFormatIndex(SXSSFWorkbook wb,String nformat)
	{
		// getFormat returns the index of an existing format or registers a new one on the
		// underlying XSSFWorkbook, so repeated calls with the same string give the same index.
		DataFormat ffff=wb.getXSSFWorkbook().createDataFormat();
		short outindex=ffff.getFormat(nformat);
		System.out.println(outindex);
		return (int) outindex;
	}

	/**
	 * Writes debug.xlsx in the working directory from a two-row model. qty sets neither format nor
	 * scale, price uses "0.000" so 1.23456789 displays as 1.235, and total_line has scale 1,
	 * giving "0.0", so 5.678 displays as 5.7.
	 */
	public static void main(String[] args) {
		Vector v=new Vector();
		v.add(new DBColumnDisplayInfo("qty","number"));
		DBColumnDisplayInfo scaledisplay=new DBColumnDisplayInfo("price","number");
		scaledisplay.setNumberDisplayformat("0.000");
		v.add(scaledisplay);
		
		DBColumnDisplayInfo scaledisplay2=new DBColumnDisplayInfo("total_line","number");
		scaledisplay2.setNumberscale(1);
		v.add(scaledisplay2);
		
		DBTableModel m=new DBTableModel(v);
		m.appendRow();
		m.setItemValue(0, "qty", "1.23");
		m.setItemValue(0, "price", "1.23456789");
		m.setItemValue(0, "total_line", "5.678");
		m.appendRow();
		m.setItemValue(1, "qty", "10.23");
		m.setItemValue(1, "price", "10.23456789");
		m.setItemValue(1, "total_line", "50.678");
		CTable t=new CTable(m);
		File outfile=new File("debug.xlsx");
		System.out.println(outfile.getAbsolutePath());
		try {
			Excel2007Helper.writeExcel2007(outfile, "testsheet", t);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
